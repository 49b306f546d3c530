/*
 * Starts share and open intents for text, files and an installed package file. On API 24 and
 * above, files become content URIs through FileProvider, with the authority built from the package
 * name and providerSuffix; older releases use file URIs. Each start sits in a catch that prints
 * the stack trace. The package-file share skips any chooser and goes straight to a Bluetooth
 * activity picked by process name.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lanmevia.shareit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareIntents {
    /**
     * Appended to the package name to form the FileProvider authority; getUriForFile throws
     * IllegalArgumentException unless a provider with that authority is declared.
     */
    private static String providerSuffix = ".share";

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // ActivityNotFoundException, thrown when nothing handles plain text, is caught here.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareApp(Context context) {
        // The package name comes from AppInfo, which returns a fixed string whatever context is
        // passed.
        shareText(context, "Install this great sharing app from Google Play: " +
                "https://play.google.com/store/apps/details?id="
                + AppInfo.getPackageName(context));
    }


    private static void shareToBluetooth(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        // From API 24 a file URI handed to another app throws FileUriExposedException, so a
        // content URI is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    context.getPackageName() + providerSuffix, file));
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> resInfo = pkgManager.queryIntentActivities(intent, 0);
        // Keyed by process name, so several matching activities in one process keep only the last
        // seen; only processes whose name contains "bluetooth" are kept.
        Map<String, ActivityInfo> targetMap = new HashMap<>();
        if (resInfo != null && !resInfo.isEmpty()) {
            for (ResolveInfo rs : resInfo) {
                ActivityInfo ai = rs.activityInfo;
                String processName = ai.applicationInfo.processName;
                if (processName.contains("bluetooth")) {
                    targetMap.put(processName, ai);
                }
            }
        }

        if (!targetMap.isEmpty()) {
            // Prefers the stock Bluetooth process, then a second fixed process name, then any
            // match; HashMap order makes that last pick arbitrary.
            ActivityInfo info = targetMap.get("com.android.bluetooth");
            if (info == null) {
                info = targetMap.get("com.mediatek.bluetooth");
            }
            if (info == null) {
                Collection<ActivityInfo> infoList = targetMap.values();
                Iterator<ActivityInfo> iterator = infoList.iterator();
                if (iterator.hasNext()) {
                    info = iterator.next();
                }
            }

            if (info == null) {
                Log.e(ShareIntents.class.getName(), "launchBluetoothShareIntent: no bluetooth found!");
            } else {
                // An explicit component sends the intent straight to the chosen activity with no
                // chooser.
                ComponentName name = new ComponentName(info.packageName, info.name);
                intent.setComponent(name);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (MeizuCheck.isMeizu()) {
            // With no Bluetooth match, devices from the vendor MeizuCheck detects get the intent
            // limited to one fixed share package.
            intent.setPackage("com.meizu.share");
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(ShareIntents.class.getName(), "launchBluetoothShareIntent: no bluetooth found!");
        }
    }

    public static void shareApk(Context context) {
        String apkPath = ApkUtils.getInstalledApkPath();
        File file = new File(apkPath);
        shareToBluetooth(context, file);
    }

    public static void openFile(Context context, File file) {
        try {
            context.startActivity(createOpenFileIntent(context, file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent createOpenFileIntent(Context context, File file) {
        if (file == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(MimeTypes2.getMimeType(file));
        Uri uri;
        // A content URI needs FLAG_GRANT_READ_URI_PERMISSION so the receiving app may read it; a
        // file URI needs no grant.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ShareIntents.providerSuffix, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // A later setData would clear a type set alone, so setDataAndType sets both together; the
        // URI also goes into EXTRA_STREAM for receivers that read it there.
        intent.setDataAndType(uri, MimeTypes2.getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public static void chooseAppToOpen(Context context, File file) {
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            // setFlags replaces all flags, so it must run before addFlags below or it would drop
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ShareIntents.providerSuffix, file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, MimeTypes2.getMimeType(file));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_to_open)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void shareMultipleFiles(Activity activity, Collection<String> filePaths, String dataType) {
        if (filePaths == null || activity == null || dataType == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>(filePaths.size());
        // Greater than 23 is the same API 24 cut used elsewhere.
        if (Build.VERSION.SDK_INT > 23) {
            try {
                for (String filePath : filePaths) {
                    // A path outside the provider's roots throws IllegalArgumentException, which
                    // ends the loop; the chooser still opens with the URIs added before that path.
                    uris.add(FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ShareIntents.providerSuffix,
                            new File(filePath)));
                }
            } catch (IllegalArgumentException e) {
                Log.e("File Selector",
                        "The selected file can't be shared: " +
                                filePaths, e);
            }
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            for (String filePath : filePaths) {
                uris.add(Uri.fromFile(new File(filePath)));
            }
            // setFlags replaces any earlier flags; no read grant is added because file URIs need
            // none.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
        shareIntent.setType(dataType);
        // Every URI goes out under the one MIME type the caller gives.
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
