/*
 * Lists the user-installed apps and hands them to a ResultCallback on the UI thread. load moves
 * the package scan and the sorting onto App's background runner, then posts the finished list back
 * through App.postToUi. getInstalledApps builds one AppListItem per non-system package. load puts
 * items that ApkFileFilter does not accept first and accepted ones after, sorts each group on its
 * own, and lifts this app's own entry to the top.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.AppUtils;
import com.lanmevia.shareit.bean.AppListItem;

import java.util.ArrayList;
import java.util.List;

public class AppListLoader implements Loader<AppListItem> {

    /**
     * Package-private, so instances are created from inside the package, as FileCategoryLoader
     * does.
     */
    AppListLoader() {
    }

    @Override
    public void load(final ResultCallback<AppListItem> callback) {
        // Querying the package manager and sorting can be slow, so all of it runs off the UI
        // thread.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                List<AppListItem> files = AppListLoader.this.getInstalledApps();
                ArrayList<AppListItem> apkFiles = new ArrayList<>();
                for (AppListItem item : files) {
                    if (ApkFileFilter.accept(item.getTitle().toString())) {
                        apkFiles.add(item);
                    }
                }
                // The accepted items are the same objects taken from files, so removing them
                // leaves each item in exactly one of the two groups.
                files.removeAll(apkFiles);
                ArrayList<AppListItem> lists = new ArrayList<>();
                FileTypeUtils.sortFiles(2, files);
                lists.addAll(files);
                FileTypeUtils.sortFiles(2, apkFiles);
                lists.addAll(apkFiles);
                // This app itself is moved to the top of the list
                AppListItem selfItem = null;
                for (AppListItem item : lists) {
                    // subtitle holds the package name set in getInstalledApps, so this compares
                    // package names. The app is found only if it was not dropped as a system app.
                    if (item.subtitle.equals(AppUtils.getAppContext().getPackageName())) {
                        selfItem = item;
                        break;
                    }
                }

                if (selfItem != null) {
                    lists.remove(selfItem);
                    lists.add(0, selfItem);
                }
                final ArrayList<AppListItem> result = lists;
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is checked when delivery runs; with a null callback the
                        // loaded list is discarded.
                        if (callback != null) {
                            callback.deliver(result, AppListLoader.this);
                        }
                    }
                });
            }
        });
    }

    private List<AppListItem> getInstalledApps() {
        PackageManager packageManager = App.getInstance().getPackageManager();
        // Flag 0 asks for basic package data only; the result includes system packages, which the
        // loop drops.
        List<PackageInfo> list = packageManager.getInstalledPackages(0);
        ArrayList<AppListItem> lists = new ArrayList<>();
        for (PackageInfo info : list) {
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            AppListItem item = new AppListItem();
            item.title = info.applicationInfo.loadLabel(packageManager);
            // path holds the location of the installed APK file, taken from sourceDir.
            item.path = info.applicationInfo.sourceDir;
            item.subtitle = info.packageName;
            lists.add(item);
        }
        return lists;
    }
}
