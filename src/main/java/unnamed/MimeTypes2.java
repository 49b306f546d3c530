package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypes2 {
    /**
     * Pairs of extension and type. They are matched case-insensitively and checked before
     * MimeTypeMap, so an entry here overrides the platform's answer.
     */
    private static final String[][] mimeTable = {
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
     * Returns null for an empty extension or one not in the table, which lets getMimeType fall
     * through to MimeTypeMap.
     */
    private static String lookupMimeType(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        for (String[] raw : mimeTable) {
            if (raw[0].equalsIgnoreCase(type)) {
                return raw[1];
            }
        }
        return null;
    }

    public static String getMimeType(String url) {
        if (TextUtils.isEmpty(url)) {
            return "*/*";
        }
        if (FileTypeUtils.isVideo(url)) {
            return "video/*";
        }
        if (FileTypeUtils.isAudio(url)) {
            return "audio/*";
        }
        if (FileTypeUtils.isImage(url)) {
            return "image/*";
        }
        String ext = FileUtils.getFileExtension(url);
        String type = lookupMimeType(ext);
        if (type != null) {
            return type;
        }
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }

    public static String getMimeType(File f) {
        return f == null ? "*/*" : getMimeType(f.getAbsolutePath());
    }
}
