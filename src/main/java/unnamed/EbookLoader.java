/*
 * Finds e-book and text files (.txt, .pdf, .mobi, .epub, .umd, .ebk, .chm) through the MediaStore
 * files table and delivers them to a ResultCallback on the UI thread. queryEbooks runs on App's
 * background runner, and load posts its list through App.postToUi with no re-sorting, leaving the
 * newest-modified file first. Rows lacking a path are skipped, as are missing, empty or directory
 * paths. Each kept file becomes a FileListItem with the MIME type in meta.path.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;

public class EbookLoader implements Loader<FileListItem> {

    EbookLoader() {
    }

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileListItem> files = queryEbooks();
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deliver(files, EbookLoader.this);
                        }
                    }
                });
            }
        });
    }

    private static ArrayList<FileListItem> queryEbooks() {
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        String[] cursor_cols = {
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        String filter = "%.txt";
        String filter1 = "%.pdf";
        String filter2 = "%.mobi";
        String filter3 = "%.epub";
        String filter4 = "%.umd";
        String filter5 = "%.ebk";
        String filter6 = "%.chm";
        // Seven patterns are bound to seven "or"-joined "like ?" placeholders, one per extension,
        // so the counts must match. Each pattern matches only paths ending in that extension:
        // "%.txt" matches "/sdcard/notes.txt" but not "notes.txt.bak".
        String[] ext_cols =
                {filter, filter1,filter2,filter3,filter4,filter5,filter6};
        Cursor cursor;
        try {
            // Ordering by DATE_MODIFIED desc puts the most recently changed file first, and load
            // keeps that order.
            cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), cursor_cols,
                    MediaStore.Files.FileColumns.DATA + " like ?" + " or "
                            + MediaStore.Files.FileColumns.DATA + " like ?" +
                            " or " + MediaStore.Files.FileColumns.DATA + " like ?" +
                            " or " + MediaStore.Files.FileColumns.DATA + " like ?" +
                            " or " + MediaStore.Files.FileColumns.DATA + " like ?" +
                            " or " + MediaStore.Files.FileColumns.DATA + " like ?" +
                            " or " + MediaStore.Files.FileColumns.DATA + " like ?", ext_cols,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
        } catch (Exception e) {
            e.printStackTrace();
            // If the query throws, an empty list is delivered.
            return new ArrayList<>();
        }
        ArrayList<FileListItem> files = new ArrayList<>();
        // A null cursor ends the loop at once and yields an empty list.
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // Skips rows whose file is gone or empty, and directories whose names end in a matched
            // extension.
            if (!file.exists() || file.length() == 0 || file.isDirectory()) {
                continue;
            }
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
            FileListItem item = new FileListItem();
            item.file = file;
            item.meta = new FileListItem.FileMeta();
            // meta.path receives the MIME type, which may be null.
            item.meta.path = mimeType;
            files.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return files;
    }
}
