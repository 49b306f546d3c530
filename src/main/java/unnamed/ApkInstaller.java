/*
 * Starts installation of an APK file from either an Activity or a support Fragment by handing
 * every call to one of two delegates chosen in the constructor. On Android O and later, install
 * first checks whether this app may install packages. If it may not, it stores the file, opens the
 * system screen for allowing unknown sources for this package, and installs only when the host
 * forwards a matching successful result to onActivityResult. release drops the host reference, so
 * it belongs after the last use.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import java.io.File;

public class ApkInstaller {
  /**
   * Set once by whichever constructor runs; both delegates share the same pending-file flow and
   * differ only in which object queries the package manager and starts activities.
   */
  private InstallDelegate delegate;

  public ApkInstaller(Activity context) {
    delegate = new ActivityInstallDelegate(context);
  }

  public ApkInstaller(Fragment fragment) {
    delegate = new FragmentInstallDelegate(fragment);
  }

  public void install(String apk) {
    delegate.install(apk);
  }

  /**
   * The host must forward its own onActivityResult here, otherwise a file deferred for the
   * unknown-sources permission is never installed.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  public void release() {
    delegate.release();
  }

  public interface InstallDelegate {
    void install(String apk);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void release();
  }

  static class FragmentInstallDelegate implements InstallDelegate {
    private Fragment fragment;
    /**
     * The APK waiting for the user to grant install permission, null when nothing is pending; only
     * one file is kept, so a second deferred install replaces the first.
     */
    private File pendingFile;

    public FragmentInstallDelegate(Fragment c) {
      this.fragment = c;
    }

    @Override
    public void install(String apk) {
      // Before O there is no per-app install permission to check, so the file goes straight to the
      // installer.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        installApk(new File(apk));
        return;
      }
      boolean canInstall = fragment.getActivity().getPackageManager().canRequestPackageInstalls();
      if (canInstall) {
        installApk(new File(apk));
      } else {
        pendingFile = new File(apk);
        openUnknownSourcesSettings();
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 10086 must match the request code used in openUnknownSourcesSettings; clearing the pending
      // file afterwards keeps a repeated result from installing it twice.
      if (resultCode == Activity.RESULT_OK && requestCode == 10086 && pendingFile != null) {
        installApk(pendingFile);
        pendingFile = null;
      }
    }

    @Override
    public void release() {
      // After this the fragment is null, so the delegate must not be used again.
      this.fragment = null;
    }

    private void openUnknownSourcesSettings() {
      // The package: URI opens the settings screen on this app's own entry rather than the general
      // list.
      Uri packageUri = Uri.parse("package:" + fragment.getActivity().getPackageName());
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
      fragment.startActivityForResult(intent, 10086);
    }

    private void installApk(File file) {
      ShareIntents.openFile(fragment.getActivity(), file);
    }
  }

  /**
   * Same flow as the fragment delegate, but the activity itself starts the settings screen, so the
   * result arrives in that activity's onActivityResult.
   */
  static class ActivityInstallDelegate implements InstallDelegate {
    private Activity activity;
    private File pendingFile;

    public ActivityInstallDelegate(Activity c) {
      this.activity = c;
    }

    @Override
    public void install(String apk) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        installApk(new File(apk));
        return;
      }
      boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
      if (canInstall) {
        installApk(new File(apk));
      } else {
        pendingFile = new File(apk);
        openUnknownSourcesSettings();
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == Activity.RESULT_OK && requestCode == 10086 && pendingFile != null) {
        installApk(pendingFile);
        pendingFile = null;
      }
    }

    @Override
    public void release() {
      this.activity = null;
    }

    private void openUnknownSourcesSettings() {
      Uri packageUri = Uri.parse("package:" + activity.getPackageName());
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
      activity.startActivityForResult(intent, 10086);
    }

    private void installApk(File file) {
      ShareIntents.openFile(activity, file);
    }
  }
}
