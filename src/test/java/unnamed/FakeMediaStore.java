package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's media index for tests: a query on content://media answers the files listed in
 * {@link #files} (path, size, name) of the kind its table holds (images, video, audio; the files
 * table by the "like ?" patterns of the selection), or throws while {@link #failing} is set.
 */
public class FakeMediaStore extends ContentProvider {
    public static final List<File> files = new ArrayList<>();
    public static boolean failing;

    public static void install() {
        files.clear();
        failing = false;
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
    }

    /**
     * Runs the main looper until the condition holds: the loaders query on a pool thread and
     * deliver on the main thread.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (failing) {
            throw new IllegalStateException("media index unavailable");
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            if (!holds(uri, selection, selectionArgs, file.getAbsolutePath())) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_data":
                        row[i] = file.getAbsolutePath();
                        break;
                    case "_size":
                        row[i] = file.length();
                        break;
                    case "_display_name":
                        row[i] = file.getName();
                        break;
                    case "is_music":
                        row[i] = 1;
                        break;
                    default:
                        break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static boolean holds(Uri uri, String selection, String[] args, String path) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) {
            return FileTypeUtils.isImage(path);
        } else if (segments.contains("video")) {
            return FileTypeUtils.isVideo(path);
        } else if (segments.contains("audio")) {
            return FileTypeUtils.isAudio(path);
        } else if (selection == null || !selection.contains("like")) {
            return true;
        }
        for (String pattern : args) {
            if (path.toLowerCase().matches(pattern.toLowerCase().replace(".", "\\.").replace("%", ".*"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
