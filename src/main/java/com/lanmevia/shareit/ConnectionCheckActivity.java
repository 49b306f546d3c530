/*
 * Shows a checklist of device prerequisites (Wi-Fi, Bluetooth, GPS, location permission, an active
 * hotspot and system write-settings access) and leaves for the next screen once the items required
 * for the current mode are met. onCreate reads the extras, runs one of four layout methods that
 * hide rows already satisfied or not relevant for the mode and API level, fixes locationRequired,
 * and registers four broadcast receivers. The receivers, onResume, the permission result and
 * onActivityResult all call checkReadyAndProceed, which applies the mode's readiness rules and
 * calls proceedToNextScreen to start the matching activity and finish. The paused flag keeps that
 * hand-off from running while the activity is in the background. unregisterAllReceivers removes
 * the receivers and any pending handler work.
 */
package com.lanmevia.shareit;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.view.PermissionExplainDialog;

import unnamed.AnalyticsLogger;
import unnamed.DeviceInfo;
import unnamed.PrefsUtils;
import unnamed.NetworkUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.WifiApManager;
import unnamed.NetworkStateManager;
import unnamed.WifiHelper;

/**
 * Handles clicks for every row and button itself. isInactive(), used in onPause, comes from
 * ParentActivity.
 */
public class ConnectionCheckActivity extends ParentActivity implements View.OnClickListener {
    /**
     * Set in onPause and cleared in onResume. While it is true, proceedToNextScreen returns early,
     * so a broadcast or delayed callback arriving in the background does not launch the next
     * screen.
     */
    boolean paused;
    /**
     * Read from the "code" extra and -1 when absent. Modes 1, 2 and 4 have their own layout and
     * readiness rules, while 3 and any other value share the default ones.
     */
    private int mode;
    private BroadcastReceiver wifiStateReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver gpsReceiver;
    private View wifiProgress;
    private View blueProgress;
    /**
     * Runs the delayed Wi-Fi connection checks. Each check clears all of its pending callbacks
     * before possibly posting the next one.
     */
    private Handler uiHandler = new Handler();
    private BroadcastReceiver apStateReceiver;
    /**
     * Computed once in onCreate. onResume uses it to choose between refreshing the location row
     * from the live permission and hiding that row outright.
     */
    private boolean locationRequired;
    /**
     * Only created when the explain dialog has not been shown yet, so it stays null otherwise and
     * unregisterAllReceivers skips it.
     */
    private Handler showHandler;
    private boolean fromEntry;
    private int source;
    /**
     * Step counter for the Wi-Fi connection polling; only reset to 0 when it reaches 5.
     */
    private int retryCount;
    private TextView locDes;
    private TextView hintDes;
    private View writeSetting;
    private View writeSettingDes;
    private View writeSettingDone;
    private View wlanView;
    private View wlanDes;
    private View wifiDone;
    private View blueDes;
    private View blueDone;
    private View bluetooth;
    private View gpsView;
    private View gpsDes;
    private View gpsDone;
    private View locationView;
    private View locDone;
    private View hotspot;
    private View hotDes;
    private View hotDone;
    private View openWifi;
    private View openGps;
    private View openLocation;
    private View closeHot;
    private View openBlue;
    private View openWriteSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_check);

        // "entry" and "source" are only read back in proceedToNextScreen, where they are forwarded
        // to the next activity.
        mode = getIntent().getIntExtra("code", -1);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        source = getIntent().getIntExtra("source", 0);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        gpsView = findViewById(R.id.gps);
        gpsView.setOnClickListener(this);
        openGps = findViewById(R.id.open_gps);
        openGps.setOnClickListener(this);
        gpsDes = findViewById(R.id.gps_des);
        gpsDone = findViewById(R.id.gps_done);
        locationView = findViewById(R.id.location);
        locationView.setOnClickListener(this);
        openLocation = findViewById(R.id.open_location);
        openLocation.setOnClickListener(this);
        locDes = findViewById(R.id.loc_des);
        locDone = findViewById(R.id.loc_done);
        wlanView = findViewById(R.id.wlan);
        wlanView.setOnClickListener(this);
        openWifi = findViewById(R.id.open_wifi);
        openWifi.setOnClickListener(this);
        wlanDes = findViewById(R.id.wlan_des);
        wifiDone = findViewById(R.id.wifi_done);
        wifiProgress = findViewById(R.id.wifi_progress);
        bluetooth = findViewById(R.id.bluetooth);
        bluetooth.setOnClickListener(this);
        openBlue = findViewById(R.id.open_blue);
        openBlue.setOnClickListener(this);
        blueDes = findViewById(R.id.blue_des);
        blueDone = findViewById(R.id.blue_done);
        blueProgress = findViewById(R.id.blue_progress);
        hotspot = findViewById(R.id.hotspot);
        hotspot.setOnClickListener(this);
        closeHot = findViewById(R.id.close_hot);
        closeHot.setOnClickListener(this);
        hotDes = findViewById(R.id.hot_des);
        hotDone = findViewById(R.id.hot_done);
        writeSetting = findViewById(R.id.write_setting);
        writeSetting.setOnClickListener(this);
        openWriteSetting = findViewById(R.id.open_write_setting);
        openWriteSetting.setOnClickListener(this);
        writeSettingDes = findViewById(R.id.write_setting_des);
        writeSettingDone = findViewById(R.id.write_setting_done);
        findViewById(R.id.bottom_pane).setOnClickListener(this);
        View recHint = findViewById(R.id.rec_hint);
        hintDes = findViewById(R.id.hint_des);
        String hintText = hintDes.getText().toString();
        // The open quote is the first occurrence and the close quote the last occurrence, so
        // nested or repeated quotes end up inside one highlighted span.
        int firstIndex = findOpenQuote(hintText);
        int lastIndex = findCloseQuote(hintText);

        // Highlight the quoted part of the hint
        if (firstIndex != -1 && lastIndex != -1 && firstIndex < lastIndex) {
            // The span starts one past the opening quote and ends at lastIndex, which is
            // exclusive, so neither quote is colored. For `Tap "Receive" now`, the indexes are 4
            // and 12 and the span 5..12 covers Receive. A single quote mark gives equal indexes
            // and fails the check above, so no span is set.
            SpannableString ss = new SpannableString(hintText);
            ForegroundColorSpan fcss = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
            ss.setSpan(fcss, firstIndex + 1, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintDes.setText(ss);
        }

        // Each layout method starts from the full layout and hides rows. Mode 2 and the default
        // branch also swap the location description for the perm_gps_des_2 text.
        if (mode == 1) {
            initSendPermissions();
            locDes.setText(R.string.perm_gps_des);
            AnalyticsLogger.logContentSelect("ScreenView", "SendView_Permissions");
        } else if (mode == 2) {
            recHint.setVisibility(View.GONE);
            locDes.setText(R.string.perm_gps_des_2);
            applyReceiveLayout();
            AnalyticsLogger.logContentSelect("ScreenView", "ReceiveView_Permissions");
        } else if (mode == 4) {
            recHint.setVisibility(View.GONE);
            applyWifiModeLayout();
        } else {
            recHint.setVisibility(View.GONE);
            locDes.setText(R.string.perm_gps_des_2);
            applyDefaultLayout();
        }

        // The location permission is only required from API 23 in mode 1 and from API 26 in modes
        // 2 and 3. Mode 4 and other values never require it. This flag is not recomputed later,
        // even after the permission is granted.
        if ((mode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ((mode == 2 || mode == 3) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            locationRequired = true;
        }

        // Registered once here. They are only removed in unregisterAllReceivers, which onPause
        // calls conditionally and onDestroy always calls.
        registerWifiReceiver();
        registerGpsReceiver();
        registerBluetoothReceiver();
        registerApReceiver();
        NetworkStateManager.activate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The explain dialog appears once per group. Mode 1 tracks it under "perm_showed_s" and
        // every other mode under "perm_showed_r". The flag is saved right after showDialog, so a
        // dialog that was shown is not repeated on a later launch.
        if (mode == 1) {
            boolean showed = PrefsUtils.loadBoolean("perm_showed_s", false);
            if(showed) {
                return;
            }
            showHandler = new Handler();
            // Posting delays the dialog until after the current message, so it is shown once
            // onPostCreate and the rest of activity creation have returned.
            showHandler.post(new Runnable() {
                @Override
                public void run() {
                    new PermissionExplainDialog(ConnectionCheckActivity.this, mode, false).showDialog();
                    PrefsUtils.saveBoolean("perm_showed_s", true);
                }
            });
        } else {
            boolean showed = PrefsUtils.loadBoolean("perm_showed_r", false);
            if(showed) {
                return;
            }
            showHandler = new Handler();
            showHandler.post(new Runnable() {
                @Override
                public void run() {
                    new PermissionExplainDialog(ConnectionCheckActivity.this, mode, false).showDialog();
                    PrefsUtils.saveBoolean("perm_showed_r", true);
                }
            });
        }
    }

    /**
     * Tries the opening quote characters in a fixed priority order and returns the first index of
     * the first character found, or -1 if none appears.
     */
    private int findOpenQuote(String text) {
        int i = text.indexOf("\"");
        if (i == -1) {
            i = text.indexOf("„");
        }
        if (i == -1) {
            i = text.indexOf("«");
        }
        if (i == -1) {
            i = text.indexOf("\u300c");
        }
        if (i == -1) {
            i = text.indexOf("'");
        }
        return i;
    }

    /**
     * Mirrors findOpenQuote with closing characters and lastIndexOf. Each function searches on its
     * own, so "„" can pair with "“" and "«" with "»". A text mixing a straight quote with another
     * style pairs whichever each function finds first.
     */
    private int findCloseQuote(String text) {
        int i = text.lastIndexOf("\"");
        if (i == -1) {
            i = text.lastIndexOf("“");
        }
        if (i == -1) {
            i = text.lastIndexOf("»");
        }
        if (i == -1) {
            i = text.lastIndexOf("\u300D");
        }
        if (i == -1) {
            i = text.lastIndexOf("'");
        }
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the readiness check below, so a state change made while the user was in
        // system settings can lead straight to the next screen.
        paused = false;
        // Without the requirement, the location row and its description are hidden regardless of
        // what the layout method set.
        if(locationRequired) {
            clearCurrentActivity();
        }else{
            locationView.setVisibility(View.GONE);
            locDes.setVisibility(View.GONE);
        }
        // Re-evaluated on every resume, so a write-settings grant made outside the activity shows
        // up as done when the user returns.
        updateWriteSettingVisibility();

        checkReadyAndProceed();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void clearCurrentActivity() {
        if (mode == 1) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locDone.setVisibility(View.VISIBLE);
                openLocation.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
            }else{
                locDes.setVisibility(View.VISIBLE);
                locDone.setVisibility(View.GONE);
                openLocation.setVisibility(View.VISIBLE);

            }
        }else{
            // Outside mode 1, the location row only applies from API 26. Below that, it is hidden
            // just as in the receive and default layouts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                locationView.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
            }else{
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locDes.setVisibility(View.GONE);
                    openLocation.setVisibility(View.GONE);
                    locDone.setVisibility(View.VISIBLE);
                }else{
                    locDes.setVisibility(View.VISIBLE);
                    openLocation.setVisibility(View.VISIBLE);
                    locDone.setVisibility(View.GONE);

                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes. The event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void registerApReceiver() {
        apStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // Hotspot rows are only shown from API 26, matching the layout methods, so
                    // earlier versions ignore these broadcasts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        return;
                    int state = intent.getIntExtra("wifi_state", -1);
                    // 13: hotspot enabled, 11: hotspot disabled
                    if (state == 13) {
                        hotspot.setVisibility(View.VISIBLE);
                        hotDes.setVisibility(View.VISIBLE);
                        closeHot.setVisibility(View.VISIBLE);
                        hotDone.setVisibility(View.GONE);
                        // While the hotspot is on and Wi-Fi is off, the open Wi-Fi button is
                        // disabled. This is the same rule initSendPermissions applies at start.
                        if (!WifiHelper.getInstance().isWifiEnabled()) {
                            openWifi.setEnabled(false);
                        }
                        checkReadyAndProceed();
                    } else if (state == 11) {
                        closeHot.setVisibility(View.GONE);
                        hotDone.setVisibility(View.VISIBLE);
                        if (!WifiHelper.getInstance().isWifiEnabled()) {
                            openWifi.setEnabled(true);
                        }
                        hideHotDes();
                        checkReadyAndProceed();
                    }
                }
            }
        };
        // The action is given as a literal string because the filter constant for it is not part
        // of the public WifiManager API.
        registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }

    private void registerWifiReceiver() {
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

                    // Readiness is checked before the row is updated. If it proceeds, the activity
                    // finishes and the view changes below no longer matter.
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        checkReadyAndProceed();
                        openWifi.setVisibility(View.GONE);
                        wifiDone.setVisibility(View.VISIBLE);
                        wifiProgress.setVisibility(View.GONE);
                        hideWlanDes();
                    } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                        // Modes 2 and 3 hide the Wi-Fi row in their layouts, so Wi-Fi turning off
                        // must not bring it back there.
                        if (mode == 2 || mode == 3)
                            return;
                        checkReadyAndProceed();
                        wlanView.setVisibility(View.VISIBLE);
                        wlanDes.setVisibility(View.VISIBLE);
                        openWifi.setVisibility(View.VISIBLE);
                        wifiDone.setVisibility(View.GONE);
                    }
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // A connected network also counts as done, and it stops the progress shown
                    // after tapping open Wi-Fi.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    openWifi.setVisibility(info.isConnected() ? View.GONE : View.VISIBLE);
                    wifiDone.setVisibility(info.isConnected() ? View.VISIBLE : View.GONE);
                    if (info.isConnected()) {
                        wifiProgress.setVisibility(View.GONE);
                    }
                    Log.i("fjpewkfp", "receiver: ");
                    if (info.isConnected()) {

                        hideWlanDes();
                        // The broadcast can report connected while DeviceInfo.isWifiConnected
                        // still returns false. In that case, the check is retried from a delayed
                        // callback instead of giving up.
                        if (DeviceInfo.isWifiConnected(ConnectionCheckActivity.this)){
                            checkReadyAndProceed();
                        } else {
                            // Poll up to five times, once a second, until the connection is usable
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The counter goes 1, 2, 3, 4 with one check each, about a
                                    // second apart. The callback that raises it to 5 resets it to
                                    // 0 and stops without checking. A successful check does not
                                    // reset it, so the next round starts from the value left
                                    // behind.
                                    retryCount++;
                                    // Clears any earlier round still pending, so repeated
                                    // broadcasts do not stack several polling chains on the
                                    // handler.
                                    uiHandler.removeCallbacksAndMessages(null);
                                    if (retryCount >= 5) {
                                        retryCount = 0;
                                        return;
                                    }
                                    if (!DeviceInfo.isWifiConnected(ConnectionCheckActivity.this)) {
                                        uiHandler.postDelayed(this, 1000);
                                        return;
                                    } else {
                                        checkReadyAndProceed();
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);
    }

    private void registerGpsReceiver() {
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    // Skips the cases where the layout methods keep the GPS row hidden: mode 1
                    // below API 23, mode 2 below API 26, mode 4, and the default modes on API 23
                    // to 25.
                    if ((mode == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            || (mode == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                            || mode == 4
                            || (mode != 1 && mode != 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1))
                        return;
                    // Readiness is re-evaluated before the row is redrawn. If the activity has
                    // moved on, the row updates are harmless.
                    checkReadyAndProceed();
                    boolean enabled = GpsChecker.isGpsEnabled();

                    if (!enabled) {
                        gpsView.setVisibility(View.VISIBLE);
                        gpsDes.setVisibility(View.VISIBLE);
                    } else {
                        hideGpsDes();
                    }

                    openGps.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    gpsDone.setVisibility(enabled ? View.VISIBLE : View.GONE);
                }
            }
        };

        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void registerBluetoothReceiver() {
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The receive layout hides Bluetooth below API 26, so mode 2 ignores Bluetooth
                    // changes there entirely.
                    if (mode == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        return;
                    checkReadyAndProceed();

                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON) {
                        openBlue.setVisibility(View.GONE);
                        blueDone.setVisibility(View.VISIBLE);
                        blueProgress.setVisibility(View.GONE);
                        hideBlueDes();
                    } else if (state == BluetoothAdapter.STATE_OFF && (mode == 1 || mode == 2)) {
                        bluetooth.setVisibility(View.VISIBLE);
                        blueDes.setVisibility(View.VISIBLE);
                        openBlue.setVisibility(View.VISIBLE);
                        blueDone.setVisibility(View.GONE);
                    }
                }
            }
        };

        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void initSendPermissions() {
        // Location permission and GPS are only part of the send checklist from API 23. Below that,
        // both rows are hidden, and checkReadyAndProceed also skips them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationView.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
            } else {
                locationView.setVisibility(View.VISIBLE);
                locDes.setVisibility(View.VISIBLE);
                // Each item still missing when the send screen opens is logged once under
                // "Permission_Send".
                AnalyticsLogger.logContentSelect("Permission_Send", "Location");
            }

            boolean gpsEnabled = GpsChecker.isGpsEnabled();
            this.gpsView.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            gpsDes.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            if (!gpsEnabled) {
                AnalyticsLogger.logContentSelect("Permission_Send", "GPS");
            }
        } else {
            gpsView.setVisibility(View.GONE);
            gpsDes.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
            locDes.setVisibility(View.GONE);
        }

        boolean enabledBlue = BluetoothChecker.isBluetoothEnabled();
        bluetooth.setVisibility(enabledBlue ? View.GONE : View.VISIBLE);
        blueDes.setVisibility(enabledBlue ? View.GONE : View.VISIBLE);
        if (!enabledBlue) {
            AnalyticsLogger.logContentSelect("Permission_Send", "Bluetooth");
        }

        boolean enablewlan = WifiHelper.getInstance().isWifiEnabled();
        wlanView.setVisibility(enablewlan ? View.GONE : View.VISIBLE);
        wlanDes.setVisibility(enablewlan ? View.GONE : View.VISIBLE);
        if (!enablewlan) {
            // The open Wi-Fi button stays usable below API 26. From API 26, it is disabled while
            // the hotspot is on, and the AP receiver toggles it as the hotspot changes.
            openWifi.setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !WifiApManager.getInstance().isApEnabled());
        }
        if (!enablewlan) {
            AnalyticsLogger.logContentSelect("Permission_Send", "WiFi");
        }

        boolean enabledHot = WifiApManager.getInstance().isApEnabled();
        // The hotspot row remains visible only from API 26 with the hotspot on, because
        // checkReadyAndProceed blocks progress in that state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !enabledHot) {
            hotspot.setVisibility(View.GONE);
            hotDes.setVisibility(View.GONE);
        } else {
            AnalyticsLogger.logContentSelect("Permission_Send", "Hotspot");
        }
        // The send mode never needs write-settings access, and updateWriteSettingVisibility keeps
        // these rows hidden on resume.
        writeSetting.setVisibility(View.GONE);
        writeSettingDes.setVisibility(View.GONE);
    }

    /**
     * Used for mode 3 and any unrecognized mode. Bluetooth and Wi-Fi are never needed here, and
     * below API 23 nothing else is hidden.
     */
    private void applyDefaultLayout() {
        bluetooth.setVisibility(View.GONE);
        blueDes.setVisibility(View.GONE);

        wlanView.setVisibility(View.GONE);
        wlanDes.setVisibility(View.GONE);

        // From API 26, each row is hidden only if already satisfied. GPS is hidden when on, the
        // hotspot when off, and location when granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (GpsChecker.isGpsEnabled()) {
                gpsView.setVisibility(View.GONE);
                gpsDes.setVisibility(View.GONE);
            }

            if (!WifiApManager.getInstance().isApEnabled()) {
                hotspot.setVisibility(View.GONE);
                hotDes.setVisibility(View.GONE);
            }

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                locationView.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
            }
        } else {
            // On API 23 to 25, only write-settings access matters, so every other row is hidden
            // and the write-settings row stays only while canWriteSettings is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                gpsView.setVisibility(View.GONE);
                gpsDes.setVisibility(View.GONE);
                hotspot.setVisibility(View.GONE);
                hotDes.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
                if (canWriteSettings()) {
                    writeSetting.setVisibility(View.GONE);
                    writeSettingDes.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mode 4 only needs Wi-Fi, plus the hotspot row from API 26 while the hotspot is on. Every
     * other row is hidden.
     */
    private void applyWifiModeLayout() {
        gpsView.setVisibility(View.GONE);
        gpsDes.setVisibility(View.GONE);

        locationView.setVisibility(View.GONE);
        locDes.setVisibility(View.GONE);

        writeSetting.setVisibility(View.GONE);
        writeSettingDes.setVisibility(View.GONE);

        bluetooth.setVisibility(View.GONE);
        blueDes.setVisibility(View.GONE);

        boolean hotOn = WifiApManager.getInstance().isApEnabled();
        // The description copies the row's computed visibility, so both are shown or hidden
        // together.
        hotspot.setVisibility(hotOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        hotDes.setVisibility(hotspot.getVisibility());
        boolean connected = DeviceInfo.isWifiConnected(this);
        wlanView.setVisibility(connected ? View.GONE :View.VISIBLE);
        wlanDes.setVisibility(wlanView.getVisibility());
        wifiProgress.setVisibility(View.GONE);
    }

    /**
     * Mode 2 never shows the Wi-Fi row. GPS, location and Bluetooth rows only remain from API 26
     * when still unmet, and each one that remains is logged under "Permission_Receive".
     */
    private void applyReceiveLayout() {
        wlanView.setVisibility(View.GONE);
        wlanDes.setVisibility(View.GONE);

        boolean gpsEnabled = GpsChecker.isGpsEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || gpsEnabled) {
            gpsView.setVisibility(View.GONE);
            gpsDes.setVisibility(View.GONE);
        } else {
            AnalyticsLogger.logContentSelect("Permission_Receive", "GPS");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean locationPermitted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            if (locationPermitted) {
                locationView.setVisibility(View.GONE);
                locDes.setVisibility(View.GONE);
            } else {
                locationView.setVisibility(View.VISIBLE);
                locDes.setVisibility(View.VISIBLE);
                AnalyticsLogger.logContentSelect("Permission_Receive", "Location");
            }
        }

        boolean bluetoothEnabled = BluetoothChecker.isBluetoothEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || bluetoothEnabled) {
            bluetooth.setVisibility(View.GONE);
            blueDes.setVisibility(View.GONE);
        } else {
            AnalyticsLogger.logContentSelect("Permission_Receive", "Bluetooth");
        }

        boolean hotspotEnabled = WifiApManager.getInstance().isApEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hotspotEnabled) {
            hotspot.setVisibility(View.GONE);
            hotDes.setVisibility(View.GONE);
        } else {
            AnalyticsLogger.logContentSelect("Permission_Receive", "Hotspot");
        }
        // canWriteSettings is only false on API 23 to 25, so the write-settings row only stays
        // visible there.
        updateWriteSettingViews();

        // Runs during onCreate with paused still false, so a device that already meets every
        // requirement goes straight on without showing this screen.
        checkReadyAndProceed();
    }

    private void updateWriteSettingViews() {
        // Controls the write-settings row and its description. updateWriteSettingVisibility
        // instead toggles the description, the done mark and the open button.
        writeSettingDes.setVisibility(canWriteSettings() ? View.GONE : View.VISIBLE);
        writeSetting.setVisibility(canWriteSettings() ? View.GONE : View.VISIBLE);
    }

    private void updateWriteSettingVisibility() {
        // The write-settings rows only apply outside modes 1 and 4, and only on API 23 to 25.
        if (mode == 1 || mode == 4 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            writeSettingDes.setVisibility(View.GONE);
            writeSetting.setVisibility(View.GONE);
        } else {
            // The row itself is left as it is, and only its inner state flips. With access
            // granted, the done mark replaces the description and open button.
            writeSettingDone.setVisibility(canWriteSettings() ? View.VISIBLE : View.GONE);
            writeSettingDes.setVisibility(canWriteSettings() ? View.GONE : View.VISIBLE);
            openWriteSetting.setVisibility(canWriteSettings() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Outside API 23 to 25, access is treated as
        // granted, and readiness does not depend on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestLocationPermission() {
        // Nothing happens if the permission is already granted or the API is below 23. Coarse and
        // fine location are requested together under code 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the user has denied the permission before without blocking it,
            // so asking again is allowed.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        18);
                PrefsUtils.saveBoolean("location_requested", true);
            } else {
                // No rationale plus an earlier request means the platform will no longer show the
                // system prompt. In that case, the dialog sends the user to the app's settings.
                // With no earlier request, this is the first ask.
                boolean requested = PrefsUtils.loadBoolean("location_requested", false);
                if (requested) {
                    showLocationRationale();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            18);
                    PrefsUtils.saveBoolean("location_requested", true);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is coarse location because it comes first in the
        // request array. A denial leaves the row as it is.
        if (requestCode == 18 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locDone.setVisibility(View.VISIBLE);
            openLocation.setVisibility(View.GONE);
            locDes.setVisibility(View.GONE);
            checkReadyAndProceed();
        }
    }

    private void showLocationRationale() {
        // The positive button opens the app's settings page through NetworkUtils. Cancel just
        // dismisses. When the user comes back, onResume refreshes the location row.
        new AlertDialog.Builder(this)
                .setMessage(R.string.allow_loc_des)
                .setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtils.openAppSettings(getPackageName(), ConnectionCheckActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void hideBlueDes() {
        blueDes.setVisibility(View.GONE);
    }

    private void hideWlanDes() {
        wlanDes.setVisibility(View.GONE);
    }

    private void hideHotDes() {
        hotDes.setVisibility(View.GONE);
    }

    private void hideGpsDes() {
        gpsDes.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wlan:
                // Tapping a row only toggles its description. The matching open or close button
                // performs the action.
                wlanDes.setVisibility(wlanDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.hotspot:
                hotDes.setVisibility(hotDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.open_wifi:
                // The progress indicator is hidden again by the Wi-Fi receiver when Wi-Fi turns on
                // or connects.
                wifiProgress.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                // Stops HotspotService before enabling Wi-Fi through WifiHelper.
                stopHotspotService();
                break;
            case R.id.close_hot:
                closeHotspot();
                break;
            case R.id.open_gps:
                openLocationSettings();
                break;
            case R.id.gps:
                gpsDes.setVisibility(gpsDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.write_setting:
                writeSettingDes.setVisibility(writeSettingDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.open_write_setting:
                NetworkUtils.openWriteSettings(this);
                break;
            case R.id.bluetooth:
                blueDes.setVisibility(blueDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.location:
                locDes.setVisibility(locDes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.open_location:
                requestLocationPermission();
                break;
            case R.id.open_blue:
                // The button is hidden and progress shown until the Bluetooth receiver reports
                // STATE_ON.
                v.setVisibility(View.GONE);
                blueProgress.setVisibility(View.VISIBLE);
                enableBluetooth();
                break;
            case R.id.bottom_pane:
                // The help pane opens PermissionExpActivity, and the click is logged.
                startActivity(new Intent(this, PermissionExpActivity.class));
                AnalyticsLogger.logContentSelect("Click_Permission", "Help");
                break;
        }
    }

    private void closeHotspot() {
        // HotspotService is stopped before the tethering settings screen opens.
        stopService(new Intent(this, HotspotService.class));
        Intent intent = new Intent();
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction("android.intent.action.MAIN");
        // An explicit component inside the system settings app. If a device lacks this activity,
        // the launch throws, the exception is only printed, and the user stays here.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
        try {
            // onActivityResult ignores the request code, so returning from this screen re-runs the
            // readiness check.
            startActivityForResult(intent, 52);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopHotspotService() {
        stopService(new Intent(this, HotspotService.class));
        WifiHelper.getInstance().enableWifi();
    }

    private void enableBluetooth() {
        NetworkUtils.enableBluetooth();
    }

    private void openLocationSettings() {
        // Request code 0 likewise ends in the readiness check in onActivityResult.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a settings screen, whatever its code or result, re-evaluates
        // readiness.
        checkReadyAndProceed();
    }

    private void checkReadyAndProceed() {

        boolean ready;
        // Mode 1 needs Wi-Fi and Bluetooth on, plus location permission and GPS from API 23.
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean locationGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean gpsEnabled = GpsChecker.isGpsEnabled();
                ready = WifiHelper.getInstance().isWifiEnabled() && BluetoothChecker.isBluetoothEnabled() && locationGranted && gpsEnabled;
            } else {
                ready = WifiHelper.getInstance().isWifiEnabled() && BluetoothChecker.isBluetoothEnabled();
            }
        } else if (mode == 2) {
            // Mode 2 is never ready below API 23. On API 23 to 25, it only needs write-settings
            // access. From API 26, it needs Bluetooth, GPS and location permission, and
            // canWriteSettings is always true there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                    ready = false;
                else
                    ready = canWriteSettings();
            } else {
                boolean gpsEnabled = GpsChecker.isGpsEnabled();
                boolean locationGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                ready = BluetoothChecker.isBluetoothEnabled() && gpsEnabled && locationGranted && canWriteSettings();
            }
        } else if (mode == 4) {
            // Mode 4 only requires Wi-Fi to be enabled, not connected.
            ready = WifiHelper.getInstance().isWifiEnabled();
            Log.i("fjpewkfp", "enabled: " + ready);
        } else {
            // Mode 3 and any other value follow the same API split as mode 2, but from API 26 they
            // need only GPS and location permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    ready = false;
                } else {
                    ready = canWriteSettings();
                }
            } else {
                boolean gpsEnabled = GpsChecker.isGpsEnabled();
                boolean locationGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                ready = gpsEnabled && locationGranted;
            }
        }

        // Example: on API 26 in mode 1 with everything ready but the hotspot on, the hand-off is
        // blocked until the AP receiver sees it turn off and checks again.
        boolean apOn = WifiApManager.getInstance().isApEnabled();
        // An active hotspot blocks proceeding, except on API 23-25 or in Wi-Fi mode
        boolean enabled = ready && !(apOn && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) && mode != 4);
        Log.i("fjpewkfp", "enabled2: " + enabled);

        if (enabled) {
            proceedToNextScreen();
        }
    }

    private void proceedToNextScreen() {
        Log.i("fjpewkfp", "done1: ");
        // Checked here rather than in the callers, so every path into the hand-off respects the
        // paused flag.
        if (paused)
            return;
        Log.i("fjpewkfp", "done: ");
        AnalyticsLogger.logContentSelect("Click_Permission", "Next");
        // Modes 1, 3 and 4 forward the "entry" flag, and 3 and 4 also forward "source". Mode 2
        // passes no extras.
        if (mode == 1) {
            startActivity(new Intent(this, ScanActivity.class).putExtra("entry", fromEntry));
        } else if (mode == 2) {
            startActivity(new Intent(this, WaitingActivity.class));
        } else if (mode == 3) {
            startActivity(new Intent(this, WebShareActivity.class).putExtra("entry", fromEntry).putExtra("source", source));
        } else if (mode == 4) {
            startActivity(new Intent(this, WifiModeActivity.class).putExtra("entry", fromEntry).putExtra("source", source));
            Log.i("fjpewkfp", "wifi mode: ");
        }
        // The activity finishes even for an unrecognized mode, which starts no activity.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are only removed when the inherited isInactive() returns true. Otherwise, they
        // keep running while paused, and the paused flag stops any hand-off.
        if (isInactive()) {
            unregisterAllReceivers();
        }
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always tears down here, so receivers still registered when onDestroy runs are removed
        // with the activity.
        unregisterAllReceivers();
    }

    private void unregisterAllReceivers() {
        // Each reference is nulled after unregistering. A second call, from onPause and then
        // onDestroy, skips it instead of unregistering twice, which would throw
        // IllegalArgumentException.
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }

        if (gpsReceiver != null) {
            unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        if (apStateReceiver != null) {
            unregisterReceiver(apStateReceiver);
            apStateReceiver = null;
        }
        // Drops a still-pending explain dialog post and any Wi-Fi polling callback, so neither
        // runs against a finished activity.
        if (showHandler != null) {
            showHandler.removeCallbacksAndMessages(null);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }
}
