/*
 * Lays out and resolves the on-device folders for transferred files. initStorage() creates a
 * "shareitpro" root in shared storage, renaming an older "Transfer" folder into it when only the
 * old one exists, and adds one subfolder per media kind. selectStorage() picks internal or
 * removable storage by free space and saves the choice under the "storage" preference.
 * getStorageRoot() and the per-kind getters read that preference on every call, so a later
 * selectStorage() changes where they point.
 */
package unnamed;

import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

import share_files.com.sharesdk.AppContext;

public class StoragePaths {

    /**
     * Set only when initStorage() renames the legacy folder; otherwise it changes only through
     * setMigrated().
     */
    private static boolean migrated;

    /**
     * Builds everything under getInternalRoot() only, and does not check the results of mkdir.
     */
    static public void initStorage() {
        File shareitproRoot = new File(getInternalRoot());
        if (!shareitproRoot.exists()) {
            File transferRoot = new File(Environment.getExternalStorageDirectory(), "Transfer");
            if (transferRoot.exists()) {
                // If the rename fails, the legacy folder is left as it is and an empty root is
                // created further down.
                boolean ok = transferRoot.renameTo(shareitproRoot);
                if (ok) {
                    // Both the vanished old path and the new path are scanned, so the media index
                    // is told about each of them.
                    MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{transferRoot.getAbsolutePath()}, null, null);
                    MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{shareitproRoot.getAbsolutePath()}, null, null);
                    migrated = true;
                }
            }
        }

        // Also covers a failed rename and a first run with no legacy folder.
        if (!shareitproRoot.exists()) {
            shareitproRoot.mkdir();
        }

        File dir = new File(shareitproRoot, "video");
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(shareitproRoot, "audio");
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(shareitproRoot, "image");
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(shareitproRoot, "app");
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(shareitproRoot, "documents");
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(shareitproRoot, "files");
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    public static boolean isMigrated() {
        return migrated;
    }

    public static void setMigrated(boolean migrated) {
        StoragePaths.migrated = migrated;
    }

    /**
     * A preference value of 1 means external; any other value, including the default 0, means
     * internal. If external was chosen but findExternalRoot() finds nothing now, the internal root
     * is used instead.
     */
    public static String getStorageRoot() {
        int pos = PrefsUtils.loadInt("storage", 0);
        if (pos != 1) {
            // internal
            return getInternalRoot();
        } else {
            // external
            String path = findExternalRoot();
            return path == null ? getInternalRoot() : path;
        }
    }

    /**
     * Returns the app-specific files directory from getExternalFilesDirs that lies on the volume
     * StorageInfo reports as external. Returns null when StorageInfo reports no such volume or no
     * directory matches. Null entries in the array are skipped.
     */
    public static String findExternalRoot() {
        String primaryExternalStorage = StorageInfo.getExternalStoragePath();
        String sdRoot = null;
        if (primaryExternalStorage != null) {
            for (File ex : AppContext.getContext().getExternalFilesDirs(null)) {
                // Substring test: the first directory whose path contains the volume path wins.
                if (ex != null && ex.getAbsolutePath().contains(primaryExternalStorage)) {
                    sdRoot = ex.getAbsolutePath();
                    break;
                }
            }
        }

        return sdRoot;
    }

    /**
     * Prefers internal space and needs strictly more free space than totalSize. Example: 2 GB
     * needed with 3 GB free internally saves 0 and returns true. With 1 GB internal and 5 GB
     * external it saves 1. If neither location has enough, it returns false and leaves the
     * preference as it was.
     */
    public static boolean selectStorage(long totalSize) {
        long in = StorageInfo.getAvailableSpace(getInternalRoot());
        if (totalSize < in) {
            PrefsUtils.saveInt("storage", 0);
            return true;
        } else {
            String ex = findExternalRoot();
            if (ex != null) {
                long exa = StorageInfo.getAvailableSpace(ex);
                if (totalSize < exa) {
                    PrefsUtils.saveInt("storage", 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lies in primary shared storage; this is the root that initStorage() builds.
     */
    public static String getInternalRoot() {
        return new File(Environment.getExternalStorageDirectory(), "shareitpro").getAbsolutePath();
    }


    /**
     * The older folder name that initStorage() renames from.
     */
    public static String getLegacyRoot() {
        return new File(Environment.getExternalStorageDirectory(), "Transfer").getAbsolutePath();
    }


    /**
     * Each per-kind getter resolves against the root chosen at call time and does not create the
     * folder.
     */
    public static String getVideoDir() {
        return new File(StoragePaths.getStorageRoot(), "video").getAbsolutePath();
    }

    public static String getAudioDir() {
        return new File(StoragePaths.getStorageRoot(), "audio").getAbsolutePath();
    }

    public static String getImageDir() {
        return new File(StoragePaths.getStorageRoot(), "image").getAbsolutePath();
    }

    public static String getAppDir() {
        return new File(StoragePaths.getStorageRoot(), "app").getAbsolutePath();
    }

    public static String getDocumentsDir() {
        return new File(StoragePaths.getStorageRoot(), "documents").getAbsolutePath();
    }

    public static String getFilesDir() {
        return new File(StoragePaths.getStorageRoot(), "files").getAbsolutePath();
    }

    /**
     * True only when the file sits directly in one of the two roots. Example: <root>/a.mp4
     * matches, but <root>/video/a.mp4 does not.
     */
    public static boolean isInStorageRoot(String path) {
        File f = new File(path);

        File parent = f.getParentFile();
        if (parent.getAbsolutePath().equals(findExternalRoot())) {
            return true;
        }

        if (parent.getAbsolutePath().equals(getInternalRoot())) {
            return true;
        }

        return false;
    }

    /**
     * Exact string comparison of absolute paths against four known screenshot folders, so a
     * trailing slash or different case in parent does not match.
     */
    public static boolean isScreenshotPath(String parent) {
        String externalPath = StorageInfo.getExternalStoragePath();
        // File resolves a child beginning with "/" under the parent, so the leading slash does not
        // make it an absolute path.
        File parentFile = new File(externalPath, "/DCIM/Screenshots");
        if (parentFile.getAbsolutePath().equals(parent)) return true;

        String internalPath = StorageInfo.getInternalStoragePath();
        parentFile = new File(internalPath, "/DCIM/Screenshots");
        if (parentFile.getAbsolutePath().equals(parent)) return true;

        parentFile = new File(internalPath, "Screenshots");
        if (parentFile.getAbsolutePath().equals(parent)) return true;

        parentFile = new File(internalPath, "/Pictures/Screenshots");
        if (parentFile.getAbsolutePath().equals(parent)) return true;

        return false;
    }
}
