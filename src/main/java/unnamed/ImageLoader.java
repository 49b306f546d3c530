/*
 * Loads images from the MediaStore images table and delivers them, sorted, to a ResultCallback on
 * the UI thread. load runs queryImages and FileTypeUtils.sortFiles on App's background runner,
 * then posts the same list through App.postToUi. queryImages keeps rows whose file exists and is
 * non-empty. It stores the MIME type in meta.path and tags each item with progress 5.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;

public class ImageLoader implements Loader<FileListItem> {

    ImageLoader() {
    }

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileListItem> files = queryImages(App.getInstance());
                // The list handed to sortFiles is the same object delivered below, so delivery
                // reflects whatever order sortFiles leaves in it, and that work stays off the UI
                // thread.
                FileTypeUtils.sortFiles(1, files, true);
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deliver(files, ImageLoader.this);
                        }
                    }
                });
            }
        });
    }
    /**
     * Returns a list that is empty when the query throws. The context is only
     * used for its ContentResolver.
     */
    public static ArrayList<FileListItem> queryImages(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] image_cols = new String[]{MediaStore.Images.ImageColumns.SIZE, BaseColumns._ID,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE};
        ArrayList<FileListItem> files;
        Cursor cursor;
        try {
            // With no selection, every image row is read; the BUCKET_DISPLAY_NAME order is only
            // the starting order before load sorts.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_cols, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        files = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (path == null) {
                continue;
            }
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
            File file = new File(path);
            // Only missing and zero-length files are skipped; there is no directory check here.
            if (!file.exists() || file.length() == 0) {
                continue;
            }

            FileListItem item = new FileListItem();
            item.file = file;
            item.meta = new FileListItem.FileMeta();
            item.meta.path = mimeType;
            // progress is set to 5 for image items; AudioLoader uses 4.
            item.progress = 5;
            files.add(item);

        }
        if (cursor != null) {
            cursor.close();
        }
        return files;
    }
}
