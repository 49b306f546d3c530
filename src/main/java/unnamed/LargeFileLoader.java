/*
 * Finds files of 50 MB or more through the MediaStore files table and delivers them to a
 * ResultCallback on the UI thread. queryLargeFiles runs on App's background runner with a
 * size-range selection ordered largest first, and load posts the list through App.postToUi
 * unchanged. Rows without a path, missing or empty files, and directories are dropped. Each kept
 * file becomes a FileListItem with the MIME type in meta.path.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;

public class LargeFileLoader implements Loader<FileListItem> {

    LargeFileLoader() {
    }

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileListItem> files = queryLargeFiles();
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deliver(files, LargeFileLoader.this);
                        }
                    }
                });
            }
        });
    }
    private static ArrayList<FileListItem> queryLargeFiles() {
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        String[] cursor_cols = {MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE};
        // Files of at least 50 MB
        String[] ext_cols = {50 * 1024 * 1024 + "", Long.MAX_VALUE + ""};
        Cursor cursor;
        try {
            // "between ? and ?" includes both ends. The lower bound is 50 * 1024 * 1024 = 52428800
            // bytes, so a file of exactly that size is included, and Long.MAX_VALUE leaves no
            // practical upper limit. Ordering by SIZE desc puts the largest file first.
            cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
                    cursor_cols, MediaStore.Files.FileColumns.SIZE + " between ? and ?",
                    ext_cols, MediaStore.Files.FileColumns.SIZE + " desc");
        } catch (Exception e) {
            e.printStackTrace();
            // If the query throws, an empty list is delivered.
            return new ArrayList<>();
        }
        ArrayList<FileListItem> files = new ArrayList<>();
        // A null cursor skips the loop and an empty list is returned.
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // The size filter uses the MediaStore value, so these on-disk checks drop rows whose
            // file is gone or now empty, and directories.
            if (!file.exists() || file.length() == 0 || file.isDirectory()) {
                continue;
            }

            int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            String mimeType = cursor.getString(index);
            FileListItem item = new FileListItem();
            item.file = file;
            item.meta = new FileListItem.FileMeta();
            // meta.path holds the MIME type, possibly null.
            item.meta.path = mimeType;
            files.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return files;
    }
}
