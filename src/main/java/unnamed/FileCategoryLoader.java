/*
 * Gives one entry point per file category; each method creates a fresh loader and starts its
 * asynchronous load with the given callback. Go by the loader each method builds rather than its
 * name: loadMediaFiles uses ApkFileLoader and loadRecentFiles uses VideoLoader. Results come back
 * later through the callback, not as return values.
 */
package unnamed;

import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;

public class FileCategoryLoader {
    public FileCategoryLoader() {
    }

    public void loadMediaFiles(ResultCallback<FileListItem> callback) {
        new ApkFileLoader().load(callback);
    }

    public void loadApps(ResultCallback<AppListItem> callback) {
        new AppListLoader().load(callback);
    }

    public void loadRecentFiles(ResultCallback<FileListItem> callback) {
        new VideoLoader().load(callback);
    }

    public void loadAudio(ResultCallback<FileListItem> callback) {
        new AudioLoader().load(callback);
    }

    public void loadImages(ResultCallback<FileListItem> callback) {
        new ImageLoader().load(callback);
    }

    public void loadDocuments(ResultCallback<FileListItem> callback) {
        new DocumentLoader().load(callback);
    }

    public void loadEbooks(ResultCallback<FileListItem> callback) {
        new EbookLoader().load(callback);
    }

    public void loadArchives(ResultCallback<FileListItem> callback) {
        new ArchiveLoader().load(callback);
    }

    public void loadLargeFiles(ResultCallback<FileListItem> callback) {
        new LargeFileLoader().load(callback);
    }
}
