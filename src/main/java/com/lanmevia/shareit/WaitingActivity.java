/*
 * Waiting screen on the receiving side. It turns Wi-Fi off and gets a hotspot running, either
 * through HotspotService with an SSID built from the stored name and profile, or, on API 25, by
 * asking the user to open it in settings. When WifiApManager reports the hotspot open,
 * onHotspotOpened starts the Server service's listeners. A local "connect_success" broadcast then
 * moves on to ReceiveActivity. cleanup runs once, from onPause or onDestroy, undoing the
 * registrations and stopping the services unless a connection was made.
 */
package com.lanmevia.shareit;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cc.promote.a;
import com.lanmevia.shareit.ad.AdManager;
import com.lanmevia.shareit.ad.BannerAdLoader;
import com.lanmevia.shareit.fragment.HotspotFragment;
import com.lanmevia.shareit.fragment.QrWaitingFragment;
import com.lanmevia.shareit.fragment.Readiness;
import com.lanmevia.shareit.fragment.StoragePathFragment;
import com.lanmevia.shareit.iap.FeatureFlags;
import com.lanmevia.shareit.server.HotspotService;

import share_files.com.sharesdk.sockets.Server;
import share_files.com.sharesdk.sockets.UserInfo;

import unnamed.AnalyticsLogger;
import unnamed.DensityUtil;
import unnamed.DeviceInfo;
import unnamed.HotspotListener;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.ServiceStarter;
import unnamed.ShareCodec;
import unnamed.UserSession;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class WaitingActivity extends ParentActivity implements HotspotListener {
    /**
     * Set by the first cleanup, so the later lifecycle call does nothing.
     */
    boolean cleanedUp;
    private BroadcastReceiver transferReceiver;
    /**
     * Set on "connect_success", so cleanup leaves Server and HotspotService running.
     */
    private boolean connected;
    private ViewGroup bannerLayout;
    private a bannerAd;
    private boolean bannerPaused;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * True only when onCreate registered the Bluetooth receiver, so below 8.0 cleanup has nothing
     * to unregister.
     */
    private boolean bluetoothReceiverRegistered;
    private View snackBar;
    private Readiness currentFragment;


    class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Transitional states such as turning on or turning off carry other values and leave
            // the bar as it is.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    showSnackBar();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    hideSnackBar();
                }
            }
        }

    }

    /**
     * The fragment set here decides, through isReady(), whether back is swallowed.
     */
    public void setCurrentFragment(Readiness fragment) {
        this.currentFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // Clears translucency and lays the content under a transparent status bar. The
            // placeholder below is sized to the status bar height so content starts beneath it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
        setContentView(R.layout.activity_receive_new);
        if (Build.VERSION.SDK_INT >= 21) {
            View placeholder = findViewById(R.id.placeholder);
            int statusBarHeight = DensityUtil.getStatusBarHeight(getResources());
            ViewGroup.LayoutParams lp = placeholder.getLayoutParams();
            lp.height = statusBarHeight;
            placeholder.requestLayout();
        }
        snackBar = findViewById(R.id.snack);
        // Posted so that the bar has been measured. Shifting it down by its own height starts it
        // hidden below the screen, which is the position showSnackBar animates from.
        snackBar.post(new Runnable() {
            @Override
            public void run() {
                snackBar.setTranslationY(snackBar.getMeasuredHeight());
            }
        });
        findViewById(R.id.turn_on).setOnClickListener(new TurnOnListener());
        setupToolbar();
        boolean qrMode = PrefsUtils.loadBoolean("qr_wait_page", false);
        // The qr_wait_page preference picks the QR or the hotspot waiting fragment.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, qrMode ? new QrWaitingFragment() : new HotspotFragment(), "wait_frag").commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().replace(R.id.storage_layout, new StoragePathFragment(), "storage").commitAllowingStateLoss();
        WifiHelper.getInstance().disableWifi();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {//8.0
            // Below 8.0 a close request goes to HotspotService here, ahead of the open request
            // sent from onPostCreate.
            new ServiceStarter().start(this, new Intent(this, HotspotService.class).setAction("transfer.close_ap"));
        }
        // Paired with unregisterStatusReceiver and removeListener in cleanup.
        WifiApManager.getInstance().registerStatusReceiver();
        transferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("connect_success".equals(intent.getAction())) {
                    startActivity(new Intent(WaitingActivity.this, ReceiveActivity.class));
                    // Set before finish so the cleanup that follows keeps the services alive.
                    connected = true;
                    finish();
                } else if ("get_user_info".equals(intent.getAction())) {
                    UserInfo userInfo = intent.getParcelableExtra("info");
                    // The received UserInfo is kept in the UserSession singleton.
                    UserSession.getInstance().setUserInfo(userInfo);
                }
            }
        };
        IntentFilter filter = new IntentFilter("connect_success");
        filter.addAction("get_user_info");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(transferReceiver, filter);
        WifiApManager.getInstance().addListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0
            // Registered only on 8.0 and later, the same versions on which onHotspotOpened starts
            // the Bluetooth server.
            bluetoothReceiver = new BluetoothStateReceiver();
            IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, filter2);
            bluetoothReceiverRegistered = true;
        }
        AnalyticsLogger.logContentSelect("ScreenView", "ReceiveView_HotspotSet");
        if (Build.VERSION.SDK_INT >= 26) {//8.0
            AnalyticsLogger.logContentSelect("ConnectAndroidSyS", "Receive_8+");
        } else {
            AnalyticsLogger.logContentSelect("ConnectAndroidSyS", "Receive_8-");
        }
    }

    private void showSnackBar() {
        if (snackBar != null) {
            snackBar.setVisibility(View.VISIBLE);
            int height = snackBar.getMeasuredHeight();
            // Slides the bar up from its full height to its resting place over 200 ms;
            // hideSnackBar runs the same path in reverse.
            ObjectAnimator ani = ObjectAnimator.ofFloat(snackBar, "translationY", height, 0);
            ani.setDuration(200);
            ani.start();
        }
    }

    private void hideSnackBar() {
        if (snackBar != null) {
            int height = snackBar.getMeasuredHeight();
            ObjectAnimator ani = ObjectAnimator.ofFloat(snackBar, "translationY", 0, height);
            ani.setDuration(200);
            ani.start();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // API 25 does not use the service. The AP config is set instead, and the user is asked to
        // switch the hotspot on.
        if (Build.VERSION.SDK_INT != 25) {//7.1
            startHotspotService();
        } else {
            openHotspot();
        }
    }

    /**
     * Static, so it holds no reference to the activity. The button turns Wi-Fi back on.
     */
    static class TurnOnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            WifiHelper.getInstance().enableWifi();
        }
    }

    public void openHotspot() {
        WifiHelper.getInstance().disableWifi();
        String name = PrefsUtils.loadString("user_name", Build.MODEL);
        // The SSID combines the saved user name (the device model if none is saved) with the
        // profile number (0 if unset). startHotspotService uses the same derivation.
        String ssid = ShareCodec.encodeWifiCode(name, PrefsUtils.loadInt("profile", 0));
        WifiApManager.getInstance().setApConfig(ssid, null);
        showHotspotDialog();
    }

    public void showHotspotDialog() {
        // The dialog is skipped once the activity is finishing or destroyed, since it could no
        // longer be shown in its window.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.please_open_hot);
        builder.setMessage(R.string.open_hot_des_n);
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                NetworkUtils.openHotspotSettings(WaitingActivity.this);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        // Not cancelable, so the user must choose Open, which goes to hotspot settings, or Cancel,
        // which closes this screen.
        builder.setCancelable(false);
        builder.show();
    }

    public void startHotspotService() {
        String name = PrefsUtils.loadString("user_name", Build.MODEL);
        String ssid = ShareCodec.encodeWifiCode(name, PrefsUtils.loadInt("profile", 0));
        new ServiceStarter().start(this, new Intent(this, HotspotService.class).setAction("transfer.open_ap").putExtra("ssid", ssid));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing loads when the banner unit is disabled or the feature flag is on.
        if (!AdManager.getInstance().isEnabled("Banner") || FeatureFlags.isEnabled()) {
            return;
        }
        // bannerLayout is set on the first load and never cleared, so the banner is requested at
        // most once per activity.
        if (!bannerPaused && bannerAd == null && bannerLayout == null) {
            bannerLayout = (ViewGroup) findViewById(R.id.banner_ad_layout);
            bannerAd = BannerAdLoader.loadBanner(bannerLayout);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back_white);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void setTitle(int titleId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it is also ignored while the fragment is ready. The
        // event still passes to super.
        if (item.getItemId() == android.R.id.home) {
            AnalyticsLogger.logContentSelect("Click_Receive", "HotspotClick_Back");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clearCurrentActivity() {
        // Stops only the Server service; HotspotService and the receivers are left to cleanup.
        stopService(new Intent(this, Server.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When isInactive() is true, cleanup runs at pause time. The later onDestroy call then
        // returns early on cleanedUp.
        if (isInactive()) {
            cleanup();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    private void cleanup() {
        if (cleanedUp) {
            return;
        }
        // Once connected is set, both services are left running.
        if (!connected) {
            stopService(new Intent(this, Server.class));
            stopService(new Intent(this, HotspotService.class));
        }
        WifiApManager.getInstance().unregisterStatusReceiver();
        WifiApManager.getInstance().removeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0
            if (bluetoothReceiverRegistered) {
                // bluetoothReceiverRegistered stays true, but cleanedUp prevents a second
                // unregister.
                unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(transferReceiver);
        transferReceiver = null;
        if (bannerAd != null) {
            bannerAd.a();
            bannerAd = null;
        }
        cleanedUp = true;
    }

    @Override
    public void onHotspotOpened(String ssid, String key) {
        // Each listener gets its own Intent because its action differs. Three start on every
        // version, with fixed ports in the extras, and a Bluetooth one is added on 26 and later.
        Intent intent = new Intent(WaitingActivity.this, Server.class);
        intent.setAction("open_accept_server");
        startService(intent);

        intent = new Intent(WaitingActivity.this, Server.class);
        intent.setAction("ap_server_new");
        intent.putExtra("send_port", 35541);
        intent.putExtra("msg_port", 35561);
        startService(intent);

        intent = new Intent(WaitingActivity.this, Server.class);
        intent.setAction("open_cmd_server");
        intent.putExtra("port", 55236);
        startService(intent);
        if (Build.VERSION.SDK_INT >= 26) {//8.0
            intent = new Intent(WaitingActivity.this, Server.class);
            intent.setAction("bluetooth_server");
            startService(intent);
        }
        Log.i("jfoewjfoej", "onApOpened: " + DeviceInfo.getDeviceInfo());
    }

    @Override
    public void onBackPressed() {
        // While the current fragment reports ready, back is consumed and the screen stays.
        if (currentFragment != null && currentFragment.isReady()) {
            return;
        }
        super.onBackPressed();
    }

}
