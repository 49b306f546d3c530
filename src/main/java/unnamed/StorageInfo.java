/*
 * Finds storage volume paths and their free and total space. getStorageVolumes lists volumes by
 * reflection on StorageManager and StorageVolume, filtered by removability. The external and
 * internal path helpers take the first entry of that list. getAvailableSpace picks whichever of
 * those two roots the given path contains and asks StatFs about it. The failures each method
 * catches yield an empty list, null or 0.
 */
package unnamed;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.AppContext;

public final class StorageInfo {
    public static List<String> getStorageVolumes(boolean removable) {
        List<String> volumes = new ArrayList<>();

        StorageManager storageManager = (StorageManager) AppContext.getContext().getSystemService(Context.STORAGE_SERVICE);

        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            // The volume list comes back as an array of unknown static type, so it is read with
            // Array.getLength and Array.get rather than a cast.
            Object result = getVolumeList.invoke(storageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                final boolean storageRemovable = (Boolean) isRemovable.invoke(storageVolumeElement);
                // Only volumes whose removability equals the argument are kept, in the order the
                // system returns them.
                if (removable == storageRemovable) {
                    volumes.add(path);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return volumes;
    }

    public static String getExternalStoragePath() {
        List<String> volumes = getStorageVolumes(true);
        if (volumes != null && volumes.size() > 0) {
            String path = volumes.get(0);
            File file = new File(path);
            // The first removable volume is returned only if its path exists and File.length
            // reports more than zero. Otherwise the result is null, even when later removable
            // volumes exist.
            if (file.exists() && file.length() > 0) {
                return path;
            }
        }
        return null;
    }

    public static String getInternalStoragePath() {
        List<String> volumes = getStorageVolumes(false);
        if (volumes != null && volumes.size() > 0) {
            return volumes.get(0);
        }
        return null;
    }

    public static long getAvailableSpace(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        String externalPath = getExternalStoragePath();
        String internalPath = getInternalStoragePath();
        String targetPath = null;
        // Matching is by substring and the external root is tried first, so a path under both
        // roots counts against the external one.
        if (externalPath != null && filePath.contains(externalPath)) {
            targetPath = externalPath;
        } else if (internalPath != null && filePath.contains(internalPath)) {
            targetPath = internalPath;
        }

        if(targetPath == null) {
            return 0;
        }

        StatFs statFs;
        try {
            statFs = new StatFs(targetPath);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks  = statFs.getAvailableBlocksLong();

        // Free bytes are available blocks times block size, both longs. For example, 1,000 blocks
        // of 4,096 bytes give 4,096,000.
        long availableSpace = availableBlocks * blockSize;
        return availableSpace;
    }

    /**
     * The size in bytes of the volume that holds path, or 0 when it cannot be read.
     */
    public static long getTotalSpace(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
