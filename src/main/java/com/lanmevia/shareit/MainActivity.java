/*
 * Drives the home screen: it wires the send, receive, history, invite, web-share, settings and
 * drawer entries to their screens and logs each click. Send, receive and history first pass
 * through ensureStoragePermission, which stores the pending action so onRequestPermissionsResult
 * can resume it after a grant. The activity binds BillingService and acts as its purchase listener
 * to hide ad-related entries. It also fetches remote config to show update and emergency dialogs,
 * and posts a rate check on each resume that onPause cancels. onDestroy stops the services this
 * screen starts or relies on and undoes the event registration and billing binding.
 */
package com.lanmevia.shareit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.calculator.AdSdk;
import com.lanmevia.shareit.ad.AdManager;
import com.lanmevia.shareit.ad.TransferAdManager;
import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.iap.BillingService;
import com.lanmevia.shareit.iap.BillingBinder;
import com.lanmevia.shareit.iap.FeatureFlags;
import com.lanmevia.shareit.iap.TransactionDetails;
import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.server.StateRestoreService;
import com.lanmevia.shareit.view.AppUpdateDialog;
import com.lanmevia.shareit.view.EmergencyDialog;

import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.sockets.Server;

import unnamed.AnalyticsLogger;
import unnamed.CacheHolder;
import unnamed.EventSubscriber;
import unnamed.LaunchTracker;
import unnamed.LocaleUtil;
import unnamed.NetworkChecker;
import unnamed.NetworkStateManager;
import unnamed.NetworkUtils;
import unnamed.GpsChecker;
import unnamed.WifiHelper;
import unnamed.RateUsHelper;
import unnamed.RemoteConfigManager;
import unnamed.RemoteValues;
import unnamed.SdkManager;
import unnamed.ServiceStarter;
import unnamed.ShareListCache;
import unnamed.StoragePaths;
import unnamed.ToastUtil;
import unnamed.TransferDatabase;
import unnamed.TransferFlags;
import unnamed.VpnWarningDialog;
import unnamed.PrefsUtils;
import unnamed.WifiApManager;

public class MainActivity extends ParentActivity implements ServiceConnection, View.OnClickListener, BillingService.PurchaseListener {
    /**
     * Used only through isVpnActive, showDialog and release. The receive flow shows its dialog
     * instead of starting when isVpnActive reports true.
     */
    private VpnWarningDialog webShareManager;
    /**
     * Both storage permissions are requested together under request code 2.
     */
    private String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private AnimationDrawable animation;
    private DrawerLayout drawerLayout;
    private ImageView headerImage;
    private TextView nameText;
    /**
     * Set just before a storage permission request to "receive", "send" or "received". It is not
     * cleared after use, so it holds the last action asked for.
     */
    private String pendingPermissionAction;
    /**
     * Holds the language index seen at creation; onResume compares it with the current index to
     * decide whether to recreate.
     */
    private int themeMode;
    /**
     * Runs the delayed HotspotService stop; onDestroy drops all of its pending posts.
     */
    private Handler handler;
    private ServiceStarter serviceConnector;
    /**
     * Posted on each resume and removed on pause, so the rate prompt is only considered while the
     * screen is in the foreground.
     */
    private Runnable rateCheckTask = new Runnable(){

        public void run() {
            MainActivity.this.promptRateIfNeeded();
        }
    };
    private BillingService billingService;
    private AppCompatImageButton removeAdsButton;
    /**
     * Kept apart from handler so that cancelRateCheck can clear every pending post here without
     * dropping a delayed hotspot stop.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        setHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_menu);
        getApplicationContext();
        AdSdk.does(this);
        AdSdk.banner(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        headerImage = (ImageView) findViewById(R.id.header);
        nameText = (TextView) findViewById(R.id.name);
        findViewById(R.id.web_share).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        View greatAppView = findViewById(R.id.greatApp);
        greatAppView.setOnClickListener(this);
        View removeAdsView = findViewById(R.id.remove_ads);
        removeAdsView.setOnClickListener(this);
        // When FeatureFlags reports enabled, the same entries that hideAdViews removes after a
        // purchase are hidden from the start.
        if (FeatureFlags.isEnabled()) {
            removeAdsView.setVisibility(View.GONE);
            greatAppView.setVisibility(View.GONE);
        }
        initHomeAd();
        TextView connectToMsgView = (TextView) findViewById(R.id.connect_to_msg);
        // Adds the underline flag to the existing paint flags, so the text draws underlined.
        connectToMsgView.getPaint().setFlags(connectToMsgView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        connectToMsgView.setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        findViewById(R.id.receive).setOnClickListener(this);
        findViewById(R.id.received).setOnClickListener(this);
        findViewById(R.id.invite).setOnClickListener(this);
        findViewById(R.id.connect_to_pc).setOnClickListener(this);
        webShareManager = new VpnWarningDialog(this);
        AnalyticsLogger.logContentSelect("ScreenView", "View_Home");
        // The transfer-list ad is preloaded only when that placement is enabled and FeatureFlags
        // is not set.
        if (AdManager.getInstance().isPlacementEnabled("List") && !FeatureFlags.isEnabled())
            TransferAdManager.getInstance().preload();
        fetchRemoteConfig();
        themeMode = LocaleUtil.getLanguageIndex(this);
        handler = new Handler();
        CacheHolder.getInstance().register(this);
        serviceConnector = new ServiceStarter();
        // Binding with this as the ServiceConnection makes onServiceConnected deliver the
        // BillingService instance used for purchases.
        serviceConnector.bind(this, new Intent(this, BillingService.class), this);
        migrateIfNeeded();
        mainHandler = new Handler();
        NetworkStateManager.deactivate();
        // The first launch stores the current time. Later launches log the whole days since then,
        // so an open 3.5 days later logs "3" and a same-day open logs nothing.
        long openTime = PrefsUtils.loadLong("open_time", 0);
        if (openTime == 0)
            PrefsUtils.saveLong("open_time", System.currentTimeMillis());
        else {
            long days = (System.currentTimeMillis() - openTime) / 86400000;
            if (days > 0)
                AnalyticsLogger.logContentSelect("ReOpen_Day", days + "");
        }
        // The welcome message is shown only when the launch count is exactly 1.
        if (LaunchTracker.getLaunchCount(this) == 1)
            SdkManager.getInstance().showMessage(this, R.drawable.common_google_signin_btn_icon_light, "Welcome to InShare", getResources().getColor(R.color.colorAccent), null);
    }

    /**
     * The migrated flag marks pending work: the rescan starts only while it is true, and the
     * background job clears it only after records were updated. Its early returns therefore leave
     * the flag set for the next launch.
     */
    private void migrateIfNeeded() {
        if (!StoragePaths.isMigrated())
            return;
        rescanFiles();
    }

    /**
     * Works off the main thread. Moves history records of type "2" whose path contains the legacy
     * root to the internal root, asks the media scanner to index each new path, and saves all
     * changed records in one update.
     */
    private void rescanFiles() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                String dirName = StoragePaths.getLegacyRoot();
                if (dirName == null)
                    return;
                List<TaskRecord> list = new TransferDatabase().queryWhere("_type=?", new String[]{"2"});
                if (list == null)
                    return;
                ArrayList<TaskRecord> filtered = new ArrayList<>();
                for (TaskRecord item : list) {
                    String name = item.name;
                    if (name == null || !name.contains(dirName))
                        continue;
                    filtered.add(item);
                }
                if (filtered.isEmpty())
                    return;
                String newRoot = StoragePaths.getInternalRoot();
                String oldRoot = StoragePaths.getLegacyRoot();
                // Replace the legacy root prefix with the new root and rescan the file
                for (TaskRecord record : filtered) {
                    String path = record.name;
                    // Assumes the legacy root starts the path and is followed by one separator.
                    // With old root "/old" and path "/old/a.jpg", relative is "a.jpg" and the new
                    // name is the new root plus "/a.jpg".
                    String relative = path.substring(oldRoot.length() + 1);
                    record.name = newRoot + (relative.startsWith("/") ? relative : "/" + relative);
                    MediaScannerConnection.scanFile(
                            AppContext.getContext(),
                            new String[]{record.name},
                            null,
                            null
                    );
                }
                new TransferDatabase().updateAll(filtered);
                StoragePaths.setMigrated(false);
            }
        });
    }

    /**
     * Receives CacheHolder entries because onCreate registers this activity. Each entry schedules
     * HotspotService to stop 5 seconds later on handler, which onDestroy clears.
     */
    @EventSubscriber
    public void onWaitingStart(CacheHolder.Entry entry) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopService(new Intent(MainActivity.this, HotspotService.class));
            }
        }, 5000);
    }

    /**
     * On success, shows the update and emergency dialogs from their JSON strings and stores three
     * boolean flags in preferences. A failed fetch is ignored, so previously stored values remain.
     */
    private void fetchRemoteConfig() {
        new RemoteConfigManager().fetch(new RemoteConfigManager.FetchCallback() {
            @Override
            public void onSuccess(RemoteConfigManager remoteConfigManager) {
                String updateJson = remoteConfigManager.getString("update_dialog");
                showUpdateDialog(updateJson);
                String emergencyJson = remoteConfigManager.getString("emergency_dialog");
                showEmergencyDialog(emergencyJson);
                PrefsUtils.saveBoolean("splash_ad_toggle", remoteConfigManager.getBoolean("splash_ad_toggle"));
                PrefsUtils.saveBoolean("upload_name", remoteConfigManager.getBoolean("upload_name"));
                PrefsUtils.saveBoolean("qr_wait_page", remoteConfigManager.getBoolean("qr_wait_page"));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Skips the dialog when isActive() is false, so a config callback that arrives late shows
     * nothing; showEmergencyDialog uses the same guard.
     */
    private void showUpdateDialog(String jsonData) {
        if (!isActive())
            return;
        new AppUpdateDialog(this, AppUpdateDialog.UpdateInfo.fromJson(jsonData)).checkAndShow();
    }

    private void showEmergencyDialog(String jsonData) {
        if (!isActive())
            return;
        new EmergencyDialog(this, EmergencyDialog.EmergencyInfo.parse(jsonData)).show2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareListCache.clearAll();
        if (webShareManager != null)
            webShareManager.release();
        stopService(new Intent(this, Server.class));
        stopService(new Intent(this, StateRestoreService.class));
        // Drops any delayed HotspotService stop still pending, so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        stopService(new Intent(this, HotspotService.class));
        PrefsUtils.saveBoolean("qr_scan_showed", false);
        CacheHolder.getInstance().unregister(this);
        TransferFlags.enabled = false;
        // unbindService throws when the connection is not bound, hence the isBound check.
        if (serviceConnector != null && serviceConnector.isBound())
            unbindService(this);
        // Detaches the listener, so the service no longer calls back into this destroyed activity.
        if (billingService != null)
            billingService.setPurchaseListener((BillingService.PurchaseListener) null);
    }

    private void initHomeAd() {
    }

    /**
     * Replaces every '-', space and '/' with '_' and maps null to the empty string, so "My
     * Phone-1" shows as "My_Phone_1".
     */
    private String sanitizeUserName(String userName) {
        if (userName != null)
            return userName.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_");
        return "";
    }

    /**
     * Queues rateCheckTask on mainHandler. It runs after the current main-thread work, such as the
     * rest of onResume, finishes.
     */
    public void clearCurrentActivity() {
        mainHandler.post(rateCheckTask);
    }

    /**
     * Removes every pending post on mainHandler, which in this class is only rateCheckTask.
     */
    public void cancelRateCheck() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the rate dialog at most once. The user must not have rated, RateUsHelper.isIndonesia
     * must be false and the remote rate type must be 1 or 2. The first qualifying call only stores
     * the current time in stay_long. A later call made at least one day (86400000 ms) after that
     * shows the dialog.
     */
    private void promptRateIfNeeded() {
        boolean dayPassed = false;
        if (PrefsUtils.loadBoolean("hasRated", false))
            return;
        if (RateUsHelper.isIndonesia(App.getInstance()))
            return;
        int rateType = RemoteValues.getRateType();
        if (rateType != 1 && rateType != 2)
            return;
        long stayLong = PrefsUtils.loadLong("stay_long", 0L);
        if (stayLong == 0)
            PrefsUtils.saveLong("stay_long", System.currentTimeMillis());
        else dayPassed = System.currentTimeMillis() - stayLong >= 86400000L;
        if (dayPassed) {
            // With Long.MAX_VALUE stored, now minus stay_long is negative on every later call, so
            // the one-day test never passes again.
            PrefsUtils.saveLong("stay_long", Long.MAX_VALUE);
            RateUsHelper.showRateDialog(this);
        }
    }

    @Override
    protected void onResume() {
        int themeIndex;
        super.onResume();
        clearCurrentActivity();
        // The saved profile index picks the avatar drawable, and the name defaults to the device
        // model when none is saved.
        headerImage.setImageResource(AvatarList.avatarIds.get(PrefsUtils.loadInt("profile", 0)));
        nameText.setText(sanitizeUserName(PrefsUtils.loadString("user_name", Build.MODEL)));
        long transSize = PrefsUtils.loadLong("trans_size", -1);
        long speed = PrefsUtils.loadLong("speed", -1);
        int count = PrefsUtils.loadInt("task_count", -1);
        // Saved completion stats are shown once. CompleteActivity opens only when all three values
        // are positive, and each value is reset to -1 so the next resume skips it.
        if (transSize > 0 && speed > 0 && count > 0) {
            startActivity(new Intent(this, CompleteActivity.class).putExtra("trans_size", transSize).putExtra("speed", speed).putExtra("count", count));
            PrefsUtils.saveLong("trans_size", -1);
            PrefsUtils.saveLong("speed", -1);
            PrefsUtils.saveInt("task_count", -1);
        }
        if (animation != null)
            animation.start();
        // When the language index differs from the stored one, the new index is recorded and the
        // activity is recreated so its views are rebuilt.
        themeIndex = LocaleUtil.getLanguageIndex(this);
        if (themeIndex == themeMode)
            return;
        themeMode = themeIndex;
        recreateIfThemeChanged();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NetworkStateManager.deactivate();
        stopService(new Intent(this, StateRestoreService.class));
    }

    private void recreateIfThemeChanged() {
        recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelRateCheck();
        if (animation != null)
            animation.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button opens the navigation drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home)
            drawerLayout.openDrawer(8388611);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        AdSdk.viewad(getApplicationContext());
        // Back closes the drawer when it is open, and only otherwise falls through to the normal
        // back handling.
        if (drawerLayout.isDrawerOpen(3))
            drawerLayout.closeDrawer(3);
        else super.onBackPressed();
    }

    /**
     * Runtime permissions do not exist below API 23, so the write permission counts as held there.
     */
    private boolean hasWritePermission() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.connect_to_pc:
                // The first tap always goes through openWebShare and sets home_web_clicked. Later
                // taps go straight to the mode-select screen, unless write storage permission is
                // missing, in which case openWebShare runs again.
                boolean homeWebClicked = PrefsUtils.loadBoolean("home_web_clicked", false);
                if (homeWebClicked && hasWritePermission())
                    startActivity(new Intent(this, WebShareModeSelectActivity.class));
                else {
                    openWebShare();
                    PrefsUtils.saveBoolean("home_web_clicked", true);
                }
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_Connect to PC");
                break;
            case R.id.invite:
                startActivity(new Intent(this, InviteActivity.class));
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_Invite");
                break;
            case R.id.received:
                startHistory();
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_History");
                break;
            case R.id.receive:
                startReceive();
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_Receive");
                break;
            case R.id.send:
                startSend();
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_Send");
                break;
            case R.id.connect_to_msg:
                openWebShare();
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_WebShare");
                break;
            case R.id.web_share:
                drawerLayout.closeDrawer(8388611);
                openWebShare();
                AnalyticsLogger.logContentSelect("Click_SideBar", "SizeBar_WebShare");
                break;
            case R.id.setting:
                drawerLayout.closeDrawer(8388611);
                startActivity(new Intent(this, SettingActivity.class));
                AnalyticsLogger.logContentSelect("Click_SideBar", "SizeBar_Settings");
                break;
            case R.id.greatApp:
                drawerLayout.closeDrawer(8388611);
                AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_OtherGreatApps");
                GreatAppsActivity.start(this);
                break;
            case R.id.remove_ads:
                drawerLayout.closeDrawer(8388611);
                purchaseRemoveAds();
                AnalyticsLogger.logContentSelect("Click_SideBar", "SizeBar_RemoveAd");
        }
    }

    private void purchaseRemoveAds() {
        if (billingService != null)
            billingService.purchase((Activity) this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance at every result. When it reports the result as handled,
        // the base class never sees it.
        if (billingService != null && billingService.handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openWebShare() {
        // The web-share intro screen is shown until WebShareExpActivity.hasSeen() reports true;
        // after that the mode-select screen opens directly.
        if (WebShareExpActivity.hasSeen()) {
            startActivity(new Intent(this, WebShareModeSelectActivity.class));
        } else WebShareExpActivity.start(this);
    }

    private void startWebShareConnection() {
        // A non-null result from the checker built with code 3 sends the user to the
        // connection-check screen with the same code. A null result opens WebShareActivity.
        if (new NetworkChecker(3).checkAvailability() != null) {
            startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 3));
            return;
        }
        startActivity(new Intent(this, WebShareActivity.class).putExtra("action_", "web_share"));
    }

    /**
     * Returns without continuing when a permission request or settings dialog was started. A grant
     * later resumes through onRequestPermissionsResult via the stored "receive" action.
     */
    private void startReceive() {
        if (ensureStoragePermission("receive")) return;
        startReceiveFlow();
    }

    private void startReceiveFlow() {
        // An active VPN blocks receiving and shows the warning dialog instead.
        if (webShareManager != null && webShareManager.isVpnActive()) {
            webShareManager.showDialog();
            return;
        }
        // On API 26 and above the waiting screen opens only when Wi-Fi is on, location services
        // are on, coarse location is granted and no hotspot is running. Any other combination goes
        // to the connection-check screen with code 2.
        if (Build.VERSION.SDK_INT >= 26) {
            boolean wifiApEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean hasBtPermission = (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
            boolean isApEnabled = WifiApManager.getInstance().isApEnabled();
            if (wifiApEnabled && GpsChecker.isGpsEnabled() && hasBtPermission && !isApEnabled) {
                startActivity(new Intent(this, WaitingActivity.class));
            } else {
                startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 2));
            }
            return;
        }
        // Below API 26 the only condition is write-settings access. canWriteSystemSettings checks
        // it on API 23 to 25 and treats it as granted elsewhere.
        boolean dialog = canWriteSystemSettings();
        if (dialog) {
            startActivity(new Intent(this, WaitingActivity.class));
        } else {
            startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 2));
        }
    }

    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25)
            return Settings.System.canWrite(this);
        return true;
    }

    private void startHistory() {
        if (ensureStoragePermission("received")) return;
        openHistoryScreen();
    }

    /**
     * Returns true when the caller must stop because write storage permission is missing. It then
     * records the action and either requests the permission or offers the app settings.
     */
    private boolean ensureStoragePermission(String action) {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            pendingPermissionAction = action;
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. The write_requested flag tells the two
            // apart, so a later refusal leads to the settings dialog rather than another request.
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestPermissionsWithFlag(storagePermissions, 2);
            } else {
                boolean requested = PrefsUtils.loadBoolean("write_requested", false);
                if (requested) {
                    showStoragePermissionDialog();
                } else {
                    requestPermissionsWithFlag(storagePermissions, 2);
                }
            }
            return true;
        }
        return false;
    }

    private void openHistoryScreen() {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    private void startSend() {
        if (ensureStoragePermission("send")) return;
        openFileSelect();
    }

    /**
     * The positive button opens this app's system settings page, where the permission can be
     * granted by hand.
     */
    private void showStoragePermissionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string._sd_permission).setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkUtils.openAppSettings(getPackageName(), MainActivity.this);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    private void openFileSelect() {
        startActivity(new Intent(this, FileSelectActivity.class));
    }

    /**
     * Saves write_requested after every request, so ensureStoragePermission can tell a first
     * request from a later one.
     */
    @TargetApi(23)
    private void requestPermissionsWithFlag(String perms[], int requestCode) {
        requestPermissions(perms, requestCode);
        PrefsUtils.saveBoolean("write_requested", true);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the stored action only if every requested permission was granted. Any denial, or
        // a result for another request code, does nothing.
        if (requestCode == 2 && grantResults.length > 0) {
            int allGranted = 1;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) continue;
                allGranted = 0;
            }
            if (allGranted != 0) {
                if ("receive".equals(pendingPermissionAction)) {
                    startReceiveFlow();
                } else if ("send".equals(pendingPermissionAction)) {
                    openFileSelect();
                } else if ("received".equals(pendingPermissionAction)) {
                    openHistoryScreen();
                } else if ("webshare".equals(pendingPermissionAction)) {
                    startWebShareConnection();
                }
                return;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a BillingBinder yields the service, and this activity then registers as its
        // purchase listener.
        if (service instanceof BillingBinder) {
            billingService = ((BillingBinder) service).getBillingService();
            billingService.setPurchaseListener((BillingService.PurchaseListener) this);
        }
    }

    /**
     * Clears the listener and the reference, so purchase and result calls are skipped while the
     * service is gone.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (this.billingService != null)
            this.billingService.setPurchaseListener((BillingService.PurchaseListener) null);
        this.billingService = null;
    }

    /**
     * After a successful purchase the ad-related entries are hidden right away.
     */
    @Override
    public void onPurchaseSuccess(String productId, TransactionDetails transactionDetails) {
        ToastUtil.show(R.string.remove_ad_success);
        hideAdViews();
    }

    /**
     * Each view is null-checked before hiding, so a missing view is skipped.
     */
    private void hideAdViews() {
        View removeAdsView = findViewById(R.id.remove_ads);
        if (removeAdsView != null)
            removeAdsView.setVisibility(View.GONE);
        if (removeAdsButton != null)
            removeAdsButton.setVisibility(View.GONE);
        View greatAppView = findViewById(R.id.greatApp);
        if (greatAppView != null)
            greatAppView.setVisibility(View.GONE);
    }

    @Override
    public void onPurchaseError(int i, Throwable throwable) {
        // The retry dialog appears only when billing is still available and the activity is not
        // finishing. It is not cancelable, so the user must pick retry or cancel.
        if (this.billingService != null && this.billingService.isAvailable() && !isFinishing())
            new AlertDialog.Builder(this).setMessage(R.string.remove_ad_failed).setPositiveButton(R.string.please_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Checked again because the activity can start finishing while the dialog is
                    // open.
                    if (!MainActivity.this.isFinishing()) {
                        dialogInterface.dismiss();
                        MainActivity.this.billingService.retryPurchase(MainActivity.this);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.billingService.cancelPurchase();
                }
            }).setCancelable(false).show();
    }

    /**
     * Hides the ad entries only when FeatureFlags now reports enabled.
     */
    @Override
    public void onPurchaseUpdated(String productId) {
        if (FeatureFlags.isEnabled())
            hideAdViews();
    }
}
