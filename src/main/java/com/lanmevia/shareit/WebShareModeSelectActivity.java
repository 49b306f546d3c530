/*
 * Lets the user pick between Wi-Fi mode and hotspot mode for web sharing, after making sure
 * storage write permission is held. A click without permission records which mode was picked and
 * requests the permission, or sends the user to app settings when it was asked for before and no
 * rationale applies; the permission result then resumes the picked mode. Each mode asks
 * NetworkChecker first and opens ConnectionCheckActivity when it reports a problem, otherwise the
 * mode's own screen, forwarding the entry and source extras.
 */
package com.lanmevia.shareit;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import unnamed.EventSubscriber;
import unnamed.NetworkChecker;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.UserHolder;

public class WebShareModeSelectActivity extends ParentActivity implements View.OnClickListener{
    private boolean fromEntry;
    private boolean unsubscribed;
    private int source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_mode);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setTitle(R.string.web_share);
        findViewById(R.id.wifi_mode).setOnClickListener(this);
        findViewById(R.id.hotspot_mode).setOnClickListener(this);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        source = getIntent().getIntExtra("source", 0);
        // Lets finishSelf close this screen on a UserHolder event; releaseEventBus unregisters it
        // once.
        UserHolder.getInstance().register(this);
    }

    @EventSubscriber
    public void finishSelf(UserHolder.Entry entry) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribes early when isInactive reports true; the flag keeps onDestroy from
        // unregistering again.
        if (isInactive()) {
            releaseEventBus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseEventBus();
    }

    private void releaseEventBus() {
        if (!unsubscribed) {
            UserHolder.getInstance().unregister(this);
            unsubscribed = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasStoragePermission() {
        // Below API 23 permissions are granted at install, so this is always true there; on 23 and
        // up it checks the runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * 1 means Wi-Fi mode, 2 hotspot mode; kept so onRequestPermissionsResult can carry on with the
     * mode that was clicked.
     */
    int selectedMode;
    @Override
    public void onClick(View v) {
        if (!hasStoragePermission()) {
            if (v.getId() == R.id.wifi_mode) {
                selectedMode = 1;
            } else {
                selectedMode = 2;
            }
            // A rationale means the user denied once but can still be asked, so the request is
            // made again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            } else {
                // With no rationale and a request already recorded, the system dialog would not
                // appear, so the user is sent to app settings instead.
                boolean requested = PrefsUtils.loadBoolean("requested", false);
                if (requested) {
                    showStoragePermissionDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                    // Recorded after the first request so a later click without rationale takes
                    // the settings path.
                    PrefsUtils.saveBoolean("requested", true);
                }
            }
            return;
        }
        if (v.getId() == R.id.wifi_mode) {
            openWifiMode();
        } else if (v.getId() == R.id.hotspot_mode) {
            openWebShare();
        }
    }

    private void showStoragePermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string._sd_permission)
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtils.openAppSettings(getPackageName(), WebShareModeSelectActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openWebShare() {
        // A non-null result from checkAvailability means a condition is not met, so the check
        // screen opens with the same code 3.
        NetworkChecker checker = new NetworkChecker(3);
        if (checker.checkAvailability() != null) {
            startActivity(new Intent(this, ConnectionCheckActivity.class)
                    .putExtra("code", 3)
                    .putExtra("entry",fromEntry)
                    .putExtra("source", source));
        } else {
            startActivity(new Intent(this, WebShareActivity.class).putExtra(
                    "entry", fromEntry)
                    .putExtra("source", source));
        }
    }
    private void openWifiMode(){
        // Same flow as openWebShare with code 4, ending in WifiModeActivity.
        NetworkChecker checker = new NetworkChecker(4);
        if (checker.checkAvailability() != null) {
            startActivity(new Intent(this, ConnectionCheckActivity.class)
                    .putExtra("code", 4)
                    .putExtra("entry",fromEntry)
                    .putExtra("source", source));
        } else {
            startActivity(new Intent(this, WifiModeActivity.class).putExtra(
                    "entry", fromEntry)
                    .putExtra("source", source));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // A denial or an empty result does nothing, and the user must click again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Any value other than 1 resumes hotspot mode.
                if (selectedMode == 1) {
                    openWifiMode();
                } else {
                    openWebShare();
                }
            }
        }
    }
}
