/*
 * Warns the user about an active VPN and offers to open the system VPN settings. The activity is
 * held only weakly, and every method that touches it first checks that it still exists and is not
 * finishing, so after release or once the activity goes away those calls do nothing. isVpnActive
 * does not depend on the dialog and can decide whether showDialog is called.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lanmevia.shareit.R;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class VpnWarningDialog {
  private AlertDialog dialog;
  private WeakReference<Activity> activityRef;

  public VpnWarningDialog(Activity c) {
    activityRef = new WeakReference<Activity>(c);
    buildDialog();
  }

  private boolean isActivityAlive() {
    return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
  }

  public void buildDialog() {
    if (!isActivityAlive()) {
      return;
    }
    // If the activity was gone at construction, dialog stays null and showDialog never shows
    // anything.
    dialog = new AlertDialog.Builder(activityRef.get())
        .setMessage(R.string.vpn_on_title)
        .setPositiveButton(R.string.set, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            openVpnSettings();
          }})
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  public void openVpnSettings() {
    if (!isActivityAlive()) {
      return;
    }
    Intent intent = new Intent();
    // Started as an implicit action; if nothing handles it, the exception is logged and nothing
    // opens.
    intent.setAction("android.net.vpn.SETTINGS");
    try {
      activityRef.get().startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isVpnActive() {
    try {
      Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
      if (networkInterface != null) {
        for (NetworkInterface intf : Collections.list(networkInterface)) {
          // Interfaces that are down or have no addresses are skipped.
          if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
            continue;
          }

          // Only the interface names tun0 and ppp0 count as a VPN; any other name is ignored.
          if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
            return true;
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return false;
  }

  public void showDialog() {
    if (!isActivityAlive()) {
      return;
    }
    if (dialog != null && !dialog.isShowing()) {
      dialog.show();
    }
  }

  public void release() {
    if (activityRef != null) {
      // Once cleared, isActivityAlive returns false, so later build, open and show calls return at
      // once.
      activityRef.clear();
    }
    if (dialog != null) {
      dialog = null;
    }
  }

}
