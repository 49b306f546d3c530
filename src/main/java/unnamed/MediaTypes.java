/*
 * Sorts a file path into a media category by its extension, with a MIME lookup as a second test
 * for video, audio and image. The extension sets are filled once in the static initializer. Each
 * isX predicate lowercases the extension returned by FileUtils and tests membership, returning
 * false when there is none. getFileType chains these tests in a fixed order and maps the first
 * match to a numeric code.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class MediaTypes {
    private static final Set<String> videoExtensions = new HashSet<>();
    private static final Set<String> audioExtensions = new HashSet<>();
    private static final Set<String> imageExtensions = new HashSet<>();
    private static final Set<String> documentExtensions = new HashSet<>();

    static {
        videoExtensions.add("mp4");
        videoExtensions.add("3gp");
        videoExtensions.add("flv");
        videoExtensions.add("rmvb");
        videoExtensions.add("mkv");
        videoExtensions.add("mov");
        videoExtensions.add("ts");
        videoExtensions.add("3gpp");
        videoExtensions.add("avi");
        videoExtensions.add("wmv");
        videoExtensions.add("rm");
        videoExtensions.add("webm");
        videoExtensions.add("asf");
        videoExtensions.add("mpg");
        videoExtensions.add("dat");
        videoExtensions.add("m4v");
        videoExtensions.add("vob");


        audioExtensions.add("ogg");
        audioExtensions.add("mp3");
        audioExtensions.add("flac");
        audioExtensions.add("aac");
        audioExtensions.add("ape");
        audioExtensions.add("mid");
        audioExtensions.add("wav");
        audioExtensions.add("m4a");
        audioExtensions.add("amr");
        audioExtensions.add("mp2");
        audioExtensions.add("wma");

        imageExtensions.add("png");
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("bmp");
        imageExtensions.add("gif");

        documentExtensions.add("pdf");
        documentExtensions.add("txt");
        documentExtensions.add("xls");
        documentExtensions.add("xlsx");
        documentExtensions.add("doc");
        documentExtensions.add("docx");
        documentExtensions.add("ppt");
        documentExtensions.add("pptx");
        // The archives zip and rar are grouped with documents, so they yield code 5.
        documentExtensions.add("zip");
        documentExtensions.add("rar");
    }

    public static boolean isVideo(String path) {
        String end = FileUtils.getFileExtension(path);
        return end != null && videoExtensions.contains(end.toLowerCase());
    }

    public static boolean isAudio(String path) {
        String end = FileUtils.getFileExtension(path);
        return end != null && audioExtensions.contains(end.toLowerCase());
    }

    public static boolean isImage(String path) {
        String end = FileUtils.getFileExtension(path);
        return end != null && imageExtensions.contains(end.toLowerCase());
    }

    public static boolean isApk(String path) {
        String end = FileUtils.getFileExtension(path);
        // Apk has no set and no MIME fallback, so only the literal extension matches, in any
        // letter case.
        return end != null && end.toLowerCase().equals("apk");
    }

    public static boolean isDocument(String path) {
        String end = FileUtils.getFileExtension(path);
        return end != null && documentExtensions.contains(end.toLowerCase());
    }

    // 1 video, 2 audio, 3 image, 4 apk, 5 document, 6 other
    public static int getFileType(String path) {
        if (TextUtils.isEmpty(path) || MimeTypes.getMimeType(path).equals("*/*")) {
            return 6;
        }
        // The order decides overlaps: a path that passes the video test and also has an audio MIME
        // type counts as video. For example, "Clip.MP4" lowercases to "mp4", is found in the video
        // set and returns 1.
        if (isVideo(path) || MimeTypes.getMimeType(path).startsWith("video")) {
            return 1;
        }
        if (isAudio(path) || MimeTypes.getMimeType(path).startsWith("audio")) {
            return 2;
        }
        if (isImage(path) || MimeTypes.getMimeType(path).startsWith("image")) {
            return 3;
        }
        if (isApk(path)) {
            return 4;
        }
        if (isDocument(path)) {
            return 5;
        }

        return 6;
    }
}
