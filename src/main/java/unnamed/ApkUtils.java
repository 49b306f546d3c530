/*
 * Static helpers that read metadata from APK archives through the package manager and decide
 * whether an archive can be installed on this device. isApkCompatibleAsync drives that check: it
 * answers from a cache, and on a miss queues a background job that runs the SDK test and then the
 * ABI test, stores the result and posts the archive path to StoreHolder so listeners can ask
 * again. The SDK test reads minSdkVersion from parsed package info on API 24+ or from the binary
 * manifest on older releases. The ABI test scans the zip for lib/ entries and matches them against
 * the device's supported ABIs.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.AppUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkUtils {
  /**
   * Created lazily on the first async check; being single-threaded, archive checks run one after
   * another in submit order.
   */
  private static ExecutorService executor;
  /**
   * Maps an archive path to its computed compatibility; entries are never removed, so a changed
   * file at the same path keeps its old answer.
   */
  private static Map<String, Boolean> installedCache;

  public static Drawable loadApkIcon(String apkPath) {
    PackageManager pm = App.getInstance().getPackageManager();
    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 16384);
    if (packageInfo != null) {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      // Pointing both source paths at the archive lets loadIcon resolve the icon from the
      // archive's own resources.
      applicationInfo.sourceDir = apkPath;
      applicationInfo.publicSourceDir = apkPath;
      try{
        Drawable icon = applicationInfo.loadIcon(pm);
        return icon;
      } catch (OutOfMemoryError e){
        Log.e("ApkIconLoader", e.toString());
      }
    }
    return null;
  }

  public static String getNativeLibraryDir(String apkPath) {
    // Resolves the archive's package name, then looks up the installed package of that name; if it
    // is not installed the lookup throws and the method returns null.
    String pkgName = getApkPackageName(apkPath);
    PackageManager pm = App.getInstance().getPackageManager();
    ApplicationInfo applicationInfo;
    try {
        applicationInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_SHARED_LIBRARY_FILES);
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
    return applicationInfo.nativeLibraryDir;
  }

  public static String getApkLabel(String apkPath){
    String apkLabel;
    PackageManager pm = App.getInstance().getPackageManager();
    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
    if (packageInfo != null) {
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;

      applicationInfo.sourceDir = apkPath;
      applicationInfo.publicSourceDir = apkPath;
      try{
        apkLabel = applicationInfo.loadLabel(pm).toString();
      } catch (Exception e){
        apkLabel = null;
        Log.e("ApkIconLoader", e.toString());
      }
      return apkLabel;
    }
    return null;
  }

  /**
   * Path of the APK this app itself runs from, or null if the package lookup fails.
   */
  public static String getInstalledApkPath() {
    PackageManager pm = App.getInstance().getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(App.getInstance().getPackageName(), 0);
      if (packageInfo != null) {
        return packageInfo.applicationInfo.sourceDir;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String getApkPackageName(String apkPath){
    if (!TextUtils.isEmpty(apkPath)) {
        PackageInfo pkgInfo = App.getInstance().getPackageManager().getPackageArchiveInfo(apkPath, 1);
        if (pkgInfo != null) {
            return pkgInfo.packageName;
        }
    }
    return null;
  }

  public static boolean isApkCompatibleAsync(final String apkPath) {
    if (executor == null) {
        executor = Executors.newSingleThreadExecutor();
    }

    if (installedCache == null) {
        installedCache = new ConcurrentHashMap<>();
    }

    // A cached answer is returned as is, false included.
    Boolean res = installedCache.get(apkPath);
    if (res != null) {
        return res;
    }

    executor.submit(new Runnable() {
        @Override
        public void run() {
            // Two calls for the same path before the first job finishes queue two runnables; the
            // second finds the cached entry and exits.
            if (installedCache.containsKey(apkPath)) return;
             // The ABI scan reads the whole zip, so it runs only if the SDK test passed.
             boolean result = isSdkCompatible(apkPath) && hasMatchingAbi(apkPath);
             installedCache.put(apkPath, result);

             // notify update
             AppUtils.postRunnableDelayed(new Runnable() {
                 @Override
                 public void run() {
                    StoreHolder.Info info = new StoreHolder.Info();
                    info.text = apkPath;
                    StoreHolder.getInstance().post(info);
                 }
             }, 0);
        }
    });

    // On a cache miss the caller gets an optimistic true; the real answer is in the cache once
    // StoreHolder has been notified for this path.
    return true;
  }

  @SuppressLint("PackageManagerGetSignatures")
  private static boolean isSdkCompatible(String apkPath) {
    PackageManager pm = App.getInstance().getPackageManager();
    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    if (packageInfo != null) {
      int minSdkVersion;
      // Before API 24 ApplicationInfo offers no minSdkVersion, so the manifest is parsed directly.
      if (Build.VERSION.SDK_INT >= 24) {
        minSdkVersion = packageInfo.applicationInfo.minSdkVersion;
      } else {
        minSdkVersion = readMinSdkFromManifest(apkPath);
      }
      // On older releases a failed parse gives -1, and SDK_INT is never below -1, so that case
      // passes this test.
      if (Build.VERSION.SDK_INT < minSdkVersion) {
        return false;
      }

      PackageInfo installedInfo = null;
      String instPkgName = packageInfo.packageName;
      int instVerCode = packageInfo.versionCode;
      try {
          // Throws NameNotFoundException when the package is not installed, leaving installedInfo
          // null and skipping the upgrade checks.
          installedInfo = pm.getPackageInfo(instPkgName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
      if (installedInfo != null) {
          // Rejects downgrades: an archive with versionCode 5 against an installed versionCode 7
          // fails.
          if (instVerCode < installedInfo.versionCode) {
              return false;
          }
          // -1 marks a side with no signatures; only the first signature of each side is compared,
          // by hash code.
          int sd1 = -1, sd2 = -1;
          Signature[] pi1Sigs = packageInfo.signatures;
          if (pi1Sigs != null && pi1Sigs.length > 0) {
              sd1 = pi1Sigs[0].hashCode();
          }
          Signature[] pi2Sigs = installedInfo.signatures;
          if (pi2Sigs != null && pi2Sigs.length > 0) {
              sd2 = pi2Sigs[0].hashCode();
          }

          // A mismatch counts only when both sides have a signature; if either is missing the
          // check passes.
          if (sd2 != -1 && sd1 != -1 && sd1 != sd2) {
              return false;
          }
      }
    } else {
      if (Build.VERSION.SDK_INT >= 24) {
        // on API 24+ an archive the package manager cannot parse is treated as incompatible
        return false;
      }
      // Here the package manager could not parse the archive, so an unreadable manifest (-1) is
      // treated as incompatible, unlike the parsed branch above.
      int minSdkVersion = readMinSdkFromManifest(apkPath);
      if (minSdkVersion == -1) {
        return false;
      }
      if (Build.VERSION.SDK_INT < minSdkVersion) {
        return false;
      }
    }

    return true;
  }

  private static int readMinSdkFromManifest(String apkPath) {
    XmlResourceParser parser = null;
    AssetManager assets = null;
    try {

        // addAssetPath is reached by reflection; its return value is the cookie that tells
        // openXmlResourceParser which asset path to read the manifest from.
        assets = (AssetManager) Class.forName("android.content.res.AssetManager").newInstance();
        Method assetPath = assets.getClass().getMethod("addAssetPath", String.class);

        parser = assets.openXmlResourceParser((Integer) assetPath.invoke(assets, apkPath), "AndroidManifest.xml");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
              if (parser.getEventType() == XmlPullParser.START_TAG) {
                  // 如果该标签等于uses-sdk，就获取minSdk标签的值
                  if (parser.getName().equals("uses-sdk")) {
                      for (int i = 0; i < parser.getAttributeCount(); i++) {
                          if (parser.getAttributeNameResource(i) == android.R.attr.minSdkVersion) {
                              // Returns at the first minSdkVersion attribute inside uses-sdk; if
                              // none is found the loop runs to the end of the document and the
                              // method returns -1.
                              return parser.getAttributeIntValue(i, -1);
                          }
                      }
                  }
              }
          }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Parser and AssetManager are closed whether the parse returned, failed or ran out.
      if (parser != null) {
        parser.close();
      }
      if (assets != null) {
        assets.close();
      }
    }
    return -1;
  }

  private static boolean hasMatchingAbi(String apkPath) {
    HashSet<String> AVAIL_ABI_SET = getSupportedAbis();
    boolean hasIncompatAbi = false;

    ZipInputStream in = null;
    try {
        in = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkPath)));
        ZipEntry zipEntry;
        while ((zipEntry = in.getNextEntry()) != null) {
            String zipEntryName = zipEntry.getName();
            if (zipEntryName == null || !zipEntryName.startsWith("lib/")) continue;

            // lib/${abi}/xxx.so
            int idx = "lib/".length();
            String abi = null;
            // Longer names are tested before their prefixes: lib/armeabi-v7a/libfoo.so also starts
            // with armeabi, and x86_64 also starts with x86, so swapping these branches would
            // misclassify those entries.
            if (zipEntryName.startsWith("armeabi-v7a", idx)) {
                abi = "armeabi-v7a";
            } else if (zipEntryName.startsWith("armeabi", idx)) {
                abi = "armeabi";
            } else if (zipEntryName.startsWith("arm64-v8a", idx)) {
                abi = "arm64-v8a";
            } else if (zipEntryName.startsWith("x86_64", idx)) {
                abi = "x86_64";
            } else if (zipEntryName.startsWith("x86", idx)) {
                abi = "x86";
            }
            // Unrecognised directory names under lib/ leave abi null and affect neither outcome.
            if (abi != null) {
                if (AVAIL_ABI_SET.contains(abi)) {
                    // One supported ABI is enough, so the scan stops at the first match.
                    return true;
                } else {
                    hasIncompatAbi = true;
                }
            }
        }
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    // Reached when no supported ABI was found: true when the archive has no recognised native
    // libraries, false when it has only unsupported ones; an IOException mid-scan also ends here
    // with whatever was seen so far.
    return !hasIncompatAbi;
  }

  private static HashSet<String> getSupportedAbis() {
    HashSet<String> SUPPORTED_ABIS = new HashSet<>(5);
    // SUPPORTED_ABIS exists from API 21; older releases expose only the primary and secondary CPU
    // ABI.
    if (Build.VERSION.SDK_INT >= 21) {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            SUPPORTED_ABIS.addAll(Arrays.asList(abis));
        }
    } else {
        SUPPORTED_ABIS.add(Build.CPU_ABI);
        SUPPORTED_ABIS.add(Build.CPU_ABI2);
    }

    return SUPPORTED_ABIS;
  }
}
