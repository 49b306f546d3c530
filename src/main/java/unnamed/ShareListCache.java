/*
 * Caches six lists of share items, one per category (video, audio, image, document, app, other),
 * in static fields that live for the whole process. Setters replace a list's contents in place.
 * Getters return a copy, or null when there is nothing. clearAll empties every list and drops it.
 */
package unnamed;

import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;

import java.util.ArrayList;
import java.util.List;

public class ShareListCache {
    /**
     * Each field starts as an empty list and becomes null only in clearAll; the null checks below
     * depend on that.
     */
    private static List<FileListItem> videoItems = new ArrayList<>();
    private static List<FileListItem> audioItems = new ArrayList<>();
    private static List<FileListItem> imageItems = new ArrayList<>();
    private static List<FileListItem> documentItems = new ArrayList<>();
    private static List<AppListItem> appItems = new ArrayList<>();
    private static List<FileListItem> otherItems = new ArrayList<>();


    /**
     * Clears first, then copies, so the stored list matches items exactly. A null argument throws
     * NullPointerException from addAll after the old contents are already gone.
     */
    public static void setVideoItems(List<FileListItem> items) {
        if (videoItems != null) {
            videoItems.clear();
            videoItems.addAll(items);
        }
    }

    public static void setAudioItems(List<FileListItem> items) {
        if (audioItems != null) {
            audioItems.clear();
            audioItems.addAll(items);
        }
    }

    public static void setImageItems(List<FileListItem> items) {
        if (imageItems != null) {
            imageItems.clear();
            imageItems.addAll(items);
        }
    }

    public static void setDocumentItems(List<FileListItem> items) {
        if (documentItems != null) {
            documentItems.clear();
            documentItems.addAll(items);
        }
    }

    public static void setAppItems(List<AppListItem> items) {
        if (appItems != null) {
            appItems.clear();
            appItems.addAll(items);
        }
    }

    public static void setOtherItems(List<FileListItem> items) {
        if (otherItems != null) {
            otherItems.clear();
            otherItems.addAll(items);
        }
    }

    /**
     * Returns null rather than an empty list when nothing is cached, so callers must check for
     * null.
     */
    public static List<FileListItem> getVideoItems() {
        if (videoItems == null || videoItems.isEmpty()) {
            return null;
        }
        // Copying keeps the cached list private: sorting or removing from the result does not
        // change what the next call returns.
        List<FileListItem> items = new ArrayList<>();
        items.addAll(videoItems);
        return items;
    }

    public static List<FileListItem> getAudioItems() {
        if (audioItems == null || audioItems.isEmpty()) {
            return null;
        }
        List<FileListItem> items = new ArrayList<>();
        items.addAll(audioItems);
        return items;
    }

    public static List<FileListItem> getImageItems() {
        if (imageItems == null || imageItems.isEmpty()) {
            return null;
        }
        List<FileListItem> items = new ArrayList<>();
        items.addAll(imageItems);
        return items;
    }

    public static List<FileListItem> getDocumentItems() {
        if (documentItems == null || documentItems.isEmpty()) {
            return null;
        }
        List<FileListItem> items = new ArrayList<>();
        items.addAll(documentItems);
        return items;
    }

    public static List<AppListItem> getAppItems() {
        if (appItems == null || appItems.isEmpty()) {
            return null;
        }
        List<AppListItem> items = new ArrayList<>();
        items.addAll(appItems);
        return items;
    }

    public static List<FileListItem> getOtherItems() {
        if (otherItems == null || otherItems.isEmpty()) {
            return null;
        }
        List<FileListItem> items = new ArrayList<>();
        items.addAll(otherItems);
        return items;
    }

    /**
     * The fields are never recreated anywhere in this class, so after this call every setter does
     * nothing and every getter returns null.
     */
    public static void clearAll() {
        if (videoItems != null) {
            videoItems.clear();
            videoItems = null;
        }
        if (audioItems != null) {
            audioItems.clear();
            audioItems = null;
        }
        if (imageItems != null) {
            imageItems.clear();
            imageItems = null;
        }
        if (documentItems != null) {
            documentItems.clear();
            documentItems = null;
        }
        if (appItems != null) {
            appItems.clear();
            appItems = null;
        }
        if (otherItems != null) {
            otherItems.clear();
            otherItems = null;
        }
    }
}
