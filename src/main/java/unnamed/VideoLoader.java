/*
 * Loads the device's video list from MediaStore off the main thread and hands it back on the main
 * thread. load runs scanVideos in the background, sorts the result and posts delivery. scanVideos
 * can also be called directly for a synchronous scan.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频加载器 异步
 */
public class VideoLoader implements Loader<FileListItem> {

    /**
     * Package-private, so instances come from code in this package.
     */
    VideoLoader() {
    }

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        // A null callback still costs a full scan and sort; the result is then dropped.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileListItem> list = scanVideos(App.getInstance());
                FileTypeUtils.sortFiles(1, list, true);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deliver(list, VideoLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns a list, which is empty when the MediaStore query throws or the cursor is null. Only rows whose _data path exists on disk with a non-zero length are
     * kept, so stale MediaStore entries are dropped.
     */
    public static ArrayList<FileListItem> scanVideos(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Nine columns are requested, but only _data, _size and mime_type are read below.
        String projection[] = new String[9];
        projection[0] = "duration";
        projection[1] = "_size";
        projection[2] = "resolution";
        projection[3] = "width";
        projection[4] = "height";
        projection[5] = "_id";
        projection[6] = "_data";
        projection[7] = "mime_type";
        projection[8] = "date_modified";
        Cursor cursor;
        try {
            // Direct callers get rows in title order; load re-sorts them afterwards with
            // sortFiles.
            cursor = cr.query(uri, projection, null, null, "title");
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        ArrayList<FileListItem> list = new ArrayList<>();
        if (cursor != null) {//数据存在
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex("_data"));
                if (url == null) {
                    continue;
                }
                // The size comes from MediaStore's _size column, not from file.length(), so it can
                // differ from the file on disk.
                long size = cursor.getLong(cursor.getColumnIndex("_size"));
                String type = cursor.getString(cursor.getColumnIndex("mime_type"));
                File file = new File(url);
                if (file.exists() && file.length() != 0L) {
                    FileListItem item = new FileListItem();
                    item.file = file;
                    item.meta = new FileListItem.FileMeta();
                    // meta.path receives the mime_type value and stays unset when that column is
                    // null.
                    if (type != null)
                        item.meta.path = type;
                    item.meta.size = size;
                    item.progress = 3;
                    list.add(item);
                }
            }
            cursor.close();
        }
        return list;
    }
}
