/*
 * Loads music tracks from the MediaStore audio table and delivers them to a ResultCallback on the
 * UI thread. queryAudio reads the rows and keeps only those flagged as music whose file exists and
 * is non-empty; it returns null if the query throws, and load turns that null into an empty list.
 * Otherwise load splits the tracks by ApkFileFilter on their titles and sorts each group with
 * FileTypeUtils.sortFiles mode 2. It then delivers the group ApkFileFilter did not accept,
 * followed by the accepted one.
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

public class AudioLoader implements Loader<FileListItem> {

    AudioLoader() {
    }

    @Override
    public void load(final ResultCallback<FileListItem> callback) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileListItem> files = queryAudio(App.getInstance());
                // A failed query delivers an empty list.
                if (files == null) {
                    // This branch delivers a fresh empty list and returns, so the callback still
                    // gets a non-null list.
                    App.getInstance().postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.deliver(new ArrayList<FileListItem>(), AudioLoader.this);
                            }
                        }
                    });
                    return;
                }
                ArrayList<FileListItem> csFiles = new ArrayList<>();
                for (FileListItem t : files) {
                    if (ApkFileFilter.accept(t.getTitle().toString())) {
                        csFiles.add(t);
                    }
                }
                // Items accepted by ApkFileFilter leave files here and are appended after the rest
                // once both groups are sorted.
                files.removeAll(csFiles);
                ArrayList<FileListItem> lists = new ArrayList<>();
                FileTypeUtils.sortFiles(2, files);
                lists.addAll(files);
                FileTypeUtils.sortFiles(2, csFiles);
                lists.addAll(csFiles);
                final ArrayList<FileListItem> result = lists;
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.deliver(result, AudioLoader.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Public and static, so it can be called without a loader; the context supplies only its
     * ContentResolver. Rows arrive ordered by TITLE_KEY, though load re-sorts them.
     */
    public static ArrayList<FileListItem> queryAudio(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] audio_cols = new String[]{MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.IS_MUSIC,
                BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.MIME_TYPE};
        Cursor cursor;
        try {
            // No selection is given, so every audio row is returned; the IS_MUSIC check below does
            // the filtering.
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio_cols, null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ArrayList<FileListItem> files = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
            if (path == null) {
                continue;
            }
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
            int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC));
            int type_id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE));
            File file = new File(path);
            // Rows with IS_MUSIC 0 are dropped, as are rows whose file is missing or empty. Unlike
            // the files-table loaders, there is no directory check.
            if (isMusic == 0 || !file.exists() || file.length() == 0) {
                continue;
            }

            FileListItem item = new FileListItem();
            item.file = file;
            item.meta = new FileListItem.FileMeta();
            item.meta.path = mimeType;
            // meta.type takes the MediaStore row _ID.
            item.meta.type = type_id;
            // meta.size holds the DURATION value rather than a byte count, and meta.md5 on the
            // next line holds the artist name.
            item.meta.size = duration;
            item.meta.md5 = artist;
            // progress is set to 4 for every audio item; ImageLoader uses 5.
            item.progress = 4;
            files.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return files;
    }
}
