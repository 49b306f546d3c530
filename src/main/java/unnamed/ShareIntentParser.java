/*
 * Turns an incoming share intent into a list of file items. getSharedFiles accepts only the SEND
 * and SEND_MULTIPLE actions; it reads URIs from the intent's ClipData through parseClipData and
 * falls back to the single EXTRA_STREAM URI when that yields nothing. A file: URI gives its path
 * directly; other URIs go through UriPathResolver, and as a last step the content provider is
 * queried for its DATA column. Every path is checked with isInAppDataDir, so files under this
 * app's own data directory are never listed.
 */
package unnamed;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmevia.shareit.bean.FileListItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareIntentParser {
    /**
     * The intent given at construction; if it is null, getSharedFiles returns null.
     */
    private Intent intent;

    public ShareIntentParser(Intent intent) {
        this.intent = intent;
    }

    /**
     * Returns null for a null intent or another action. For a share it returns parseClipData's
     * result, which can be null, unless the EXTRA_STREAM fallback replaces it.
     */
    public ArrayList<Item> getSharedFiles(Context context) {
        if (this.intent == null) {
            return null;
        }
        if ("android.intent.action.SEND".equals(this.intent.getAction()) || "android.intent.action.SEND_MULTIPLE".equals(this.intent.getAction())) {
            ClipData clipData = this.intent.getClipData();
            ArrayList<Item> items = parseClipData(clipData, context);
            // The fallback runs only when ClipData gave no items. If its URI resolves to no path,
            // or to a path inside the app's data dir, items is returned as it was, null or empty.
            if ((items == null || items.isEmpty()) && this.intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = this.intent.getParcelableExtra(Intent.EXTRA_STREAM);
                String path = UriPathResolver.resolve(context, uri);
                if (path != null && !isInAppDataDir(context, path)) {
                    FileListItem item = new FileListItem();
                    item.file = new File(path);
                    item.meta = new FileListItem.FileMeta();
                    // The MIME type is derived from the path by MimeTypes and stored in meta.path,
                    // as the loaders do with provider MIME types.
                    item.meta.path = MimeTypes.getMimeType(path);
                    items = new ArrayList<>();
                    items.add(item);
                }
            }
            return items;
        }
        return null;
    }

    private ArrayList<Item> parseClipData(ClipData clipData, Context context) {
        // Returns null, not an empty list, when either argument is null.
        if (context == null || clipData == null) {
            return null;
        }
        ArrayList<Item> result = new ArrayList<>();
        int count = clipData.getItemCount();
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        for (int i = 0; i < count; ++i) {
            ClipData.Item clipItem = clipData.getItemAt(i);
            Uri uri = clipItem.getUri();
            if (uri == null) {
                continue;
            }
            // A file: URI already carries the path, so it skips both the resolver and the provider
            // query.
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                if (isInAppDataDir(context, uri.getPath())) {
                    continue;
                }
                FileListItem item = new FileListItem();
                item.file = new File(uri.getPath());
                item.meta = new FileListItem.FileMeta();
                item.meta.path = MimeTypes.getMimeType(uri.getPath());
                result.add(item);
                continue;
            }

            // Other URIs go to UriPathResolver first; the provider is queried only when it returns
            // null.
            String path = UriPathResolver.resolve(context, uri);
            if (path != null) {
                if (isInAppDataDir(context, path)) {
                    continue;
                }
                FileListItem item = new FileListItem();
                item.file = new File(path);
                item.meta = new FileListItem.FileMeta();
                item.meta.path = MimeTypes.getMimeType(path);
                result.add(item);
                continue;
            }

            // Fall back to querying the content provider for the file path
            String[] cursor_cols = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE};
            Cursor cursor;
            try {
                cursor = contentResolver.query(uri, cursor_cols, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                // A throwing query ends the whole method with null, dropping items already
                // collected from earlier clip entries.
                return null;
            }
            while (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                // A cursor without a DATA column gives index -1, and every row is then skipped.
                if (index == -1) {
                    continue;
                }
                String filePath = cursor.getString(index);
                if (filePath == null || isInAppDataDir(context, filePath)) {
                    continue;
                }
                FileListItem item = new FileListItem();
                item.file = new File(filePath);
                index = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                // MIME_TYPE is optional; when the column is absent, meta is not assigned for that
                // item.
                if (index >= 0) {
                    String mimeType = cursor.getString(index);
                    item.meta = new FileListItem.FileMeta();
                    item.meta.path = mimeType;
                }
                result.add(item);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Decides whether a path lies in this app's private data; each path-producing branch above
     * calls it before adding an item. Both sides are canonicalized, which resolves "." and ".."
     * and symbolic links, so "/sdcard/../data/data/app/f" is compared in its real form.
     */
    private static boolean isInAppDataDir(Context context, String path) {
        try {
            String target = new File(path).getCanonicalPath();
            // Both the application data dir and the parent of getFilesDir are checked, and a null
            // entry is skipped.
            String[] dirs = {context.getApplicationInfo().dataDir, context.getFilesDir().getParent()};
            for (String dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String base = new File(dir).getCanonicalPath();
                // Appending the separator stops a sibling such as "/data/data/app2/f" from
                // matching the base "/data/data/app"; the base itself also counts as inside.
                if (target.equals(base) || target.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // If canonicalization fails, the path is treated as inside the data dir and is left
            // out of the results.
            return true;
        }
    }
}
