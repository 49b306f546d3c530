/*
 * Sender-side detection screen that shows ShareScanFragment, scans for Wi-Fi at once and again
 * after 3 seconds, and joins a chosen network through connectWifi. Once joined, requestWifiNetwork
 * binds the process to Wi-Fi, and connectToHost starts the Server service with the local user info
 * and the gateway as host. A "connect_success" local broadcast then opens SendActivity with that
 * gateway and closes this screen. A snack bar follows Bluetooth being switched off or on, received
 * user info is stored, and a banner may load on resume. onDestroy releases the receivers, the
 * Wi-Fi monitor, the network callback and the pending scan.
 */
package com.lanmevia.shareit;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cc.promote.BannerAd;
import com.lanmevia.shareit.ad.AdManager;
import com.lanmevia.shareit.ad.BannerAdLoader;
import com.lanmevia.shareit.fragment.ShareScanFragment;
import com.lanmevia.shareit.iap.FeatureFlags;

import share_files.com.sharesdk.sockets.Server;
import share_files.com.sharesdk.sockets.UserInfo;

import unnamed.AnalyticsLogger;
import unnamed.ConfigHolder;
import unnamed.ConnectListener;
import unnamed.EventSubscriber;
import unnamed.LogUtils;
import unnamed.NetworkUtils;
import unnamed.SelectionManager;
import unnamed.ServiceStarter;
import unnamed.SessionHolder;
import unnamed.ShareCodec;
import unnamed.UserSession;
import unnamed.WifiConnectionMonitor;
import unnamed.WifiHelper;

//发送页面
public class ScanActivity extends ParentActivity implements ConnectListener {

    private BroadcastReceiver connectReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver userInfoReceiver;
    /**
     * Taken from the "from" extra; the value -2 adds a reconnect-success analytics event when the
     * connection succeeds.
     */
    private int fromSource;
    /**
     * Forwarded to SendActivity as "entry", and it makes back return to MainActivity.
     */
    private boolean fromEntry;
    private boolean netError;
    private WifiConnectionMonitor connectHelper;
    private BannerAd bannerAd;
    private ViewGroup bannerContainer;
    private boolean bannerShown;
    private View snackBar;
    private WifiManager wifiManager;
    private Handler handler;
    /**
     * Set by connectWifi and cleared once requestWifiNetwork has run, so each connect request
     * leads to at most one network request; onConnected does nothing while it is false.
     */
    private boolean waitingForNetwork;
    /**
     * Pending Wi-Fi network request; it is cleared after its first onAvailable or in onDestroy.
     */
    private ConnectivityManager.NetworkCallback networkCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Intent intent = getIntent();
        if (intent != null) {
            fromSource = intent.getIntExtra("from", 0);
            fromEntry = intent.getBooleanExtra("entry", false);
            if (fromEntry) {
                SessionHolder.getInstance().post(new SessionHolder.Entry());
            }
            netError = intent.getBooleanExtra("net_err", false);
        }

        //注册事件订阅
        ConfigHolder.getInstance().register(this);

        snackBar = findViewById(R.id.snack);
        // The post runs after layout, when the measured height is known, and moves the snack bar
        // down by its full height so it starts out of view.
        snackBar.post(new Runnable() {
            @Override
            public void run() {
                snackBar.setTranslationY(snackBar.getMeasuredHeight());
            }
        });
        findViewById(R.id.turn_on).setOnClickListener(new TurnOnClickListener());

        setupToolbar();

        // 初始化扫描wifi fragment
        ShareScanFragment fragment = new ShareScanFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();

        //开始扫描wifi
        wifiManager = (WifiManager) ScanActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();

        // Main-thread handler used only for the delayed rescan; cancelScan clears everything
        // queued on it.
        handler = new Handler(Looper.getMainLooper());

        //3秒后再扫描一次wifi
        scheduleScan();

        // The monitor reports back through onConnected and onConnectFailed until onDestroy removes
        // this listener.
        connectHelper = new WifiConnectionMonitor(this);
        connectHelper.addListener(this);

//连接成功开始发送
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connect_success".equals(action)) {
                    AnalyticsLogger.logContentSelect("Connect_Result", "Connect_Success");
                    if (fromSource == -2) {
                        AnalyticsLogger.logContentSelect("Transfer_Interrupt", "Reconnect_Success");
                    }

                    Intent sendIntent = new Intent(ScanActivity.this, SendActivity.class);
                    if (fromEntry) {
                        sendIntent.putExtra("entry", true);
                    }
                    // The receiving side is addressed by the gateway of the joined Wi-Fi network.
                    startActivity(sendIntent.putExtra("host", WifiHelper.getInstance().getGatewayAddress()));
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(connectReceiver, new IntentFilter("connect_success"));

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Only OFF and ON move the snack bar; the turning-on and turning-off states
                    // and the -1 default are ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            showSnack();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            hideSnack();
                            break;
                    }
                }
            }
        };
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

//app info
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "info" is logged as a timeout, and the stored user info is
                // left as it was.
                UserInfo info = intent.getParcelableExtra("info");
                if (info != null) {
                    String json = info.toString();
                    LogUtils.logEvent("get_info_", json);
                    UserSession.getInstance().setUserInfo(info);
                } else {
                    LogUtils.logEvent("get_info_", "Time out.........");
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userInfoReceiver, new IntentFilter("get_user_info"));

        AnalyticsLogger.logContentSelect("ScreenView", "SendView_Detect");
        if (Build.VERSION.SDK_INT >= 26) {
            AnalyticsLogger.logContentSelect("ConnectAndroidSyS", "Send_8+");
        } else {
            AnalyticsLogger.logContentSelect("ConnectAndroidSyS", "Send_8-");
        }
    }

    @EventSubscriber
    public void onSwitchSuccess(ConfigHolder.Entry event) {
        finish();
    }

    //是否从入口进入
    public boolean isFromEntry() {
        return fromEntry;
    }

    public boolean isNetError() {
        return netError;
    }

    private void scheduleScan() {
        // Runs once after 3000 ms; it does not repeat.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
            }
        }, 3000l);
    }

    private void cancelScan() {
        handler.removeCallbacksAndMessages(null);
    }

    private void showSnack() {
        if (snackBar != null) {
            snackBar.setVisibility(View.VISIBLE);
            // Slides in from its own height to 0 over 200 ms. hideSnack plays the reverse but
            // leaves the view VISIBLE, just moved out of sight.
            int y = snackBar.getMeasuredHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(snackBar, "translationY", y, 0);
            animator.setDuration(200);
            animator.start();
        }
    }

    private void hideSnack() {
        if (snackBar != null) {
            int y = snackBar.getMeasuredHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(snackBar, "translationY", 0, y);
            animator.setDuration(200);
            animator.start();
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

    }

    public void updateTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;
        ab.setTitle(title);
    }

    public void connectWifi(String ssid, String pwd) {
        Log.i("fjowejof", "doConnect: " + ssid);
        waitingForNetwork = true;
        WifiInfo info = wifiManager.getConnectionInfo();
        // The reported SSID may be wrapped in quotes, so both "Home" and "\"Home\"" count as a
        // match. If the device is already on that network the Wi-Fi request runs now and the flag
        // is cleared. Otherwise the flag stays set until onConnected.
        if (info != null && info.getSSID() != null && (info.getSSID().equals(ssid) || info.getSSID().equals("\"" + ssid + "\""))) {
            requestWifiNetwork();
            waitingForNetwork = false;
        } else {
            if (connectHelper != null)
                connectHelper.connect(ssid, pwd);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String adUnitId = "Banner";
        boolean needLoadAd = AdManager.getInstance().shouldShowAd(adUnitId);
        // No banner when the ad manager declines the "Banner" unit or the feature flag is enabled.
        if (!needLoadAd || FeatureFlags.isEnabled()) return;
        // A banner loads at most once per activity: bannerContainer stays set after the first
        // load, so later resumes never load again.
        if (!bannerShown && bannerAd == null && bannerContainer == null) {
            bannerContainer = (ViewGroup) findViewById(R.id.banner_ad_layout);
            bannerAd = BannerAdLoader.loadBanner(bannerContainer);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the banner and the event subscription are released here already;
        // onDestroy repeats both behind its own checks.
        if(isFinishing()){
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }
            ConfigHolder.getInstance().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectHelper != null) {
            connectHelper.removeListener(this);
            connectHelper.release();
            connectHelper = null;
        }
        cancelScan();
        ConfigHolder.getInstance().unregister(this);
        if (networkCallback != null) {
            // An IllegalArgumentException from unregistering is caught and printed so the rest of
            // the cleanup still runs.
            try {
                ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            networkCallback = null;
        }
        if (snackBar != null)
            snackBar.setOnClickListener(null);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
        connectReceiver = null;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userInfoReceiver);
        userInfoReceiver = null;
        unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = null;
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AnalyticsLogger.logContentSelect("Click_Send", "DetectClick_Back");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (fromEntry) {
            // Coming from the entry point, back clears the file selection and opens MainActivity
            // instead of returning to the previous screen.
            SelectionManager.getInstance().setUpdating(false);
            SelectionManager.getInstance().clear();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void replaceFragment(String className, Bundle bundle, boolean addToBackStack) {
        // The fragment is created from its class name with the given arguments; when requested,
        // the transaction goes on the back stack under the name "".
        Fragment ins = Fragment.instantiate(this, className, bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ins);
        if (addToBackStack) {
            transaction.addToBackStack("");
        }
        transaction.commitAllowingStateLoss();
    }

//从内容中解析host名称
    public static String parseHostName(String content) {
        // Empty input gives "". Content starting with "AndroidShare" is returned whole. Anything
        // else yields the first value of the decoded Wi-Fi code, or "" when decoding returns null.
        if (TextUtils.isEmpty(content)) return "";
        if (content.startsWith("AndroidShare")) {
            return content;
        } else {
            Pair<String, Integer> pair = ShareCodec.decodeWifiCode(content);
            if (pair != null) {
                return pair.first;
            }
        }
        return "";
    }

    private void connectToHost() {
        String host = WifiHelper.getInstance().getGatewayAddress();
        String ipAddr = WifiHelper.getInstance().getIpAddress();
        // The server is started with the "connect_accept_server" action, the local user info JSON
        // built from this device's IP, and the gateway as host.
        ServiceStarter starter = new ServiceStarter();
        starter.start(this, new Intent(this, Server.class)
                .setAction("connect_accept_server")
                .putExtra("userInfo", UserInfo.buildLocalInfoJson(ipAddr))
                .putExtra("host", host));
        Log.i("jfoewjfoej", "gateway: " + host + "      myIp: " + ipAddr);
    }

    /**
     * Static, so the listener holds no reference to the activity; it only asks for Bluetooth to be
     * turned on.
     */
    static class TurnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NetworkUtils.enableBluetooth();
        }
    }

    @Override
    public void onConnectFailed(String ssid, String password) {
        // A failed join is only logged; waitingForNetwork stays set, so a later successful
        // connection still requests the network.
        LogUtils.logEvent("fjljwlf", "Failed to connect to " + ssid);
    }

    @Override
    public void onConnected(String ssid, String password) {
//连接后每连接一次请求一次wifi
        if (waitingForNetwork) {
            requestWifiNetwork();
            waitingForNetwork = false;
        }
    }

    private void requestWifiNetwork() {
        // Below API 21 there is no network request, and the connection to the host starts on the
        // current route.
        if (Build.VERSION.SDK_INT >= 21) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            try {
                connectivityManager.requestNetwork(builder.build(),
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                // Binding the process sends its traffic over this Wi-Fi network;
                                // API 21–22 use the older static setter.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    connectivityManager.bindProcessToNetwork(network);
                                } else {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                                connectToHost();
                                // The callback unregisters itself after the first available
                                // network, so connectToHost runs once per request.
                                connectivityManager.unregisterNetworkCallback(this);
                                if (networkCallback == this) networkCallback = null;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                connectToHost();
            }
        } else {
            connectToHost();
        }
    }
}
