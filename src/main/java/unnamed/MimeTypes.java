package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class MimeTypes {

    /**
     * Searched before MimeTypeMap, so an entry here takes precedence over the platform mapping for
     * the same extension.
     */
    private static final String[][] MIME_TABLE = {
            {"txt", "text/plain"},
            {"html", "text/html"},
            {"pdf", "application/pdf"},
            {"doc", "application/msword"},
            {"apk", "application/vnd.android.package-archive"},

            {"jar", "application/java-archive"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"tar", "application/x-tar"},
            {"xls", "application/vnd.ms-excel"},
            {"zip", "application/zip"}

    };

    /**
     * Linear scan that ignores case, e.g. "PDF" gives application/pdf. An empty extension or one
     * not listed, such as "rar", gives null, and getMimeType then falls through to MimeTypeMap.
     */
    private static String lookupTableMime(String ext) {
        if (!TextUtils.isEmpty(ext)) {
            for (String[] pair : MIME_TABLE) {
                if (pair[0].equalsIgnoreCase(ext)) {
                    return pair[1];
                }
            }
        }

        return null;
    }

    public static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) return "*/*";

        if (MediaTypes.isVideo(path)) return "video/*";
        if (MediaTypes.isAudio(path)) return "audio/*";
        if (MediaTypes.isImage(path)) return "image/*";

        String ext = FileUtils.getFileExtension(path);
        // mime type table first
        String mimeType = lookupTableMime(ext);
        if (mimeType != null) { return mimeType;}

        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) return "*/*";
        return mimeType;
    }
}
