/*
 * Finds APK files on external storage in the background and hands them to a ResultCallback on the
 * main thread. load runs queryApkFiles off the main thread, separates the items for which
 * ApkFileFilter.isInstalled returns true, sorts each group and delivers the others first. A failed
 * query yields an empty list rather than no delivery.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;

public class ApkFileLoader implements Loader<FileListItem> {
    ApkFileLoader() {}

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileListItem> files = queryApkFiles();

                // queryApkFiles returns null only when the MediaStore query throws; an empty list
                // is still posted so the caller gets a delivery instead of waiting.
                if (files == null) {
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.deliver(new ArrayList<FileListItem>(), ApkFileLoader.this);
                            }
                        }
                    });
                    return;
                }
                ArrayList<FileListItem> unInstalledApkList = new ArrayList<>();
                ArrayList<FileListItem> installedApkList = new ArrayList<>();
                for (FileListItem fileListItem : files) {
                    if (ApkFileFilter.isInstalled(fileListItem.getKey())) {
                        installedApkList.add(fileListItem);

                    }
                }
                // After this removal files holds only the not-installed items; the result is
                // sorted not-installed items followed by sorted installed ones, e.g. [a.apk
                // (installed), b.apk] becomes [b.apk, a.apk].
                files.removeAll(installedApkList);
                FileTypeUtils.sortFiles(2, files);
                unInstalledApkList.addAll(files);
                FileTypeUtils.sortFiles(2, installedApkList);
                unInstalledApkList.addAll(installedApkList);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check runs on the main thread, so a null callback drops the
                        // result after all the work is done.
                        if (callback != null) {
                            callback.deliver(unInstalledApkList, ApkFileLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns existing, non-empty files whose MediaStore DATA path matches the pattern and that
     * parse as a package archive, or null when the query itself throws.
     */
    private static ArrayList<FileListItem> queryApkFiles() {
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        Cursor cursor;
        String[] selectColumns = new String[]{MediaStore.Files.FileColumns.DATA};
        // The % is the SQL LIKE wildcard, so this matches any path ending in .apk.
        String apkFileFormat = "%.apk";
        String[] selectArgs = new String[]{apkFileFormat};
        try {
            cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), selectColumns, MediaStore.Files.FileColumns.DATA + " like ?", selectArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ArrayList<FileListItem> fileListItems = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            if (filePath == null) {
                continue;
            }
            File file = new File(filePath);
            PackageManager pm = App.getInstance().getPackageManager();
            try {
                // A file is skipped when parsing its archive throws or fails.
                if (pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES) == null) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // MediaStore rows can point at deleted or empty files, so only files that exist with a
            // length above zero are kept.
            if (file.exists() && file.length() != 0) {
                FileListItem fileListItem = new FileListItem();
                fileListItem.file = file;
                fileListItems.add(fileListItem);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileListItems;
    }

}
