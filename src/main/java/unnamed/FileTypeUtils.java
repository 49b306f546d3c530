/*
 * Sorts files into type categories by extension, groups file items under their parent folders,
 * sums folder sizes and sorts item lists in place. Each is* check takes the extension from
 * FileUtils, lower-cases it and looks it up in one of the static sets. isOtherFile returns true
 * only when none of the five checks matches. groupFilesByFolder builds FolderListItem objects
 * whose files and names lists getTotalSize later sums, and sortFiles picks one of the three nested
 * comparators by a numeric code.
 */
package unnamed;

import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileTypeUtils {
    /**
     * The extension sets hold lower-case names without the dot and are filled once in the static
     * block. Callers lower-case before the lookup, so "MP4" and "mp4" both match.
     */
    private static final Set<String> videoExtensions = new HashSet();
    private static final Set<String> audioExtensions = new HashSet();
    private static final Set<String> imageExtensions = new HashSet();
    private static final Set<String> docExtensions = new HashSet();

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
        docExtensions.add("pdf");
        docExtensions.add("txt");
        docExtensions.add("xls");
        docExtensions.add("xlsx");
        docExtensions.add("doc");
        docExtensions.add("docx");
        docExtensions.add("ppt");
        docExtensions.add("pptx");
        // The archives zip and rar count as documents here, so isOtherFile returns false for them.
        docExtensions.add("zip");
        docExtensions.add("rar");
    }

    public static String getAlbumArtUri(int paramAlbumId) {
        return "content://media/external/audio/media/"
                + paramAlbumId + "/albumart";
    }

    public static boolean isVideo(String filePath) {
        String extension = FileUtils.getFileExtension(filePath);
        // A null extension counts as not a video rather than throwing.
        return extension == null ? false : videoExtensions.contains(extension.toLowerCase());
    }

    public static boolean isAudio(String filePath) {
        String extension = FileUtils.getFileExtension(filePath);
        return extension == null ? false : audioExtensions.contains(extension.toLowerCase());
    }

    public static boolean isImage(String filePath) {
        String extension = FileUtils.getFileExtension(filePath);
        return extension == null ? false : imageExtensions.contains(extension.toLowerCase());
    }

    public static boolean isApk(String filePath) {
        boolean isApk = false;
        String extension = FileUtils.getFileExtension(filePath);
        if (extension != null) {
            // The comparison is made after lower-casing, so an extension of "APK" also counts.
            isApk = extension.toLowerCase().equals("apk");
        }
        return isApk;
    }

    public static boolean isDocument(String filePath) {
        String extension = FileUtils.getFileExtension(filePath);
        return extension == null ? false : docExtensions.contains(extension.toLowerCase());
    }

    /**
     * A null path is not an "other" file. A path whose extension lookup gives null fails every
     * check below, so it counts as other.
     */
    public static boolean isOtherFile(String filePath) {
        if (filePath == null) {
            return false;
        } else if (isVideo(filePath))
            return false;

        if (isAudio(filePath))
            return false;

        if (isImage(filePath))
            return false;

        if (isApk(filePath))
            return false;

        if (isDocument(filePath)) {
            return false;
        }
        return true;
    }

    /**
     * Walks the items in order. Each item joins the existing folder whose folderPath equals its
     * parent directory, or else starts a new folder, so folders keep the order of their first
     * file. Example: a/x.mp3, b/y.jpg and a/z.mp3 give two folders, a holding x and z and b
     * holding y. Null input gives null, and an empty list gives an empty result.
     */
    public static List<FolderListItem> groupFilesByFolder(
            List<FileListItem> data) {
        if (data == null)
            return null;
        List<FolderListItem> folders = new ArrayList();
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            FileListItem file = (FileListItem) iterator.next();
            boolean proceeded = false;
            // Folder paths in the list are unique, because a folder is created only when no match
            // was found, so at most one folder takes the file.
            for (FolderListItem ext : folders) {
                if (file.file.getParent().equals(ext.folderPath)) {
                    ext.files.add(file);
                    ext.names.add(file.getKey());
                    proceeded = true;
                }
            }

            if (proceeded) {
                continue;
            }

            List<FileListItem> files = new ArrayList();
            files.add(file);
            List<String> names = new ArrayList();
            names.add(file.getKey());
            FolderListItem folder = new FolderListItem();
            folder.files = (files);
            folder.folderPath = file.file.getParent();
            folder.names = (names);
            // The folder takes its category code from its first file.
            folder.type = file.progress;

            folders.add(folder);
        }

        return folders;
    }

    /**
     * When files is non-null, its items' lengths are summed and names is ignored, even if files is
     * empty. Only when files is null are the names read as paths. Missing files add 0, because
     * File.length() returns 0 for them. Example: files of 10 and 20 bytes give 30.
     */
    public static long getTotalSize(FolderListItem folder) {
        long length = 0L;
        if (folder == null)
            return 0L;
        if (folder.files != null) {
            for (FileListItem file : folder.files) {
                length += file.file.length();
            }
            return length;
        }

        if (folder.names != null) {
            for (String name : folder.names) {
                File file = new File(name);

                length += file.length();

            }
        }
        return length;
    }

    /**
     * Sorts in place: 1 by time, 2 by name, 3 by size; any other type leaves the list untouched.
     * Exceptions thrown while sorting, for example from a read-only list, are printed and
     * swallowed.
     */
    public static void sortFiles(int sortType, List<? extends Item> files) {
        switch (sortType) {
            default:
                break;

            case 1:
                try {
                    Collections.sort(files, new SortByTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    Collections.sort(files, new SortByName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    Collections.sort(files, new SortBySize());
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Uses the same codes as the two-argument form. With inverse set to true the chosen comparator
     * is reversed, so 1 gives newest first, 2 gives Z to A and 3 gives largest first. Exceptions
     * are printed and swallowed, as in the other form.
     */
    public static void sortFiles(int sortType, List<? extends Item> files, boolean inverse) {
        switch (sortType) {
            default:
                break;

            case 1:
                try {
                    Collections.sort(files, inverse ? (new SortByTime()).reversed() : new SortByTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    Collections.sort(files, inverse ? (new SortByName()).reversed() : new SortByName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    Collections.sort(files, inverse ? (new SortBySize()).reversed() : new SortBySize());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A to Z by title, ignoring case.
     */
    static class SortByName implements Comparator<Item> {
        @Override
        public int compare(Item a, Item b) {
            return a.getTitle().toString().compareToIgnoreCase(b.getTitle().toString());
        }
    }

    /**
     * Smallest first, by the length of the file at the item's key.
     */
    static class SortBySize implements Comparator<Item> {
        @Override
        public int compare(Item a, Item b) {
            // A key with no file on disk has length 0 and sorts with the empty files.
            return Long.compare(new File(a.getKey()).length(), new File(b.getKey()).length());
        }
    }

    /**
     * Oldest first, by the last-modified time of the file at the item's key.
     */
    static class SortByTime implements Comparator<Item> {
        @Override
        public int compare(Item a, Item b) {
            // Missing files report 0 from lastModified(), so they come first.
            return Long.compare(new File(a.getKey()).lastModified(), new File(b.getKey()).lastModified());
        }
    }
}
