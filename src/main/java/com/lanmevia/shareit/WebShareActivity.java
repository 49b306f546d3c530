/*
 * Runs the hotspot-based web share screen: it asks HotspotService to open a hotspot named after
 * the cleaned user name, then shows the SSID, password, share URL and a QR code once WifiApManager
 * reports the hotspot open. The address is polled until DeviceInfo returns one, after which the
 * URL is built, the QR bitmap is drawn off the main thread and WebTransferService is started. A
 * local broadcast on a page visit moves the user on to the transfer or connect-hint screen.
 * Exiting through the confirm dialog stops both services, and cleanup drops the receivers,
 * listener, event subscription and pending handler callbacks.
 */
package com.lanmevia.shareit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.server.WebTransferService;

import unnamed.AnalyticsLogger;
import unnamed.ConfigHolder;
import unnamed.DensityUtil;
import unnamed.DeviceInfo;
import unnamed.HotspotListener;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.QrCodeUtils;
import unnamed.SelectionManager;
import unnamed.ServiceStarter;
import unnamed.SessionHolder;
import unnamed.UserHolder;
import unnamed.WifiApManager;
import unnamed.WifiHelper;
import unnamed.EventSubscriber;

public class WebShareActivity extends ParentActivity implements View.OnClickListener, HotspotListener {
    private TextView hotspotNameText;
    private TextView pwdText;
    private TextView urlText;
    private ImageView qrCodeView;
    private View nextStepButton;
    private View step2Pane;
    private ProgressBar progressBar;
    private TextView createMsgText;
    private View infoPane;
    private View errorCreatePane;
    private View errorHintPane;
    private AlertDialog openHotspotDialog;

    private String userName;

    private boolean fromEntry;
    private boolean unsubscribed;
    private boolean hotspotStarting;
    private boolean waitingHotspot;
    private BroadcastReceiver visitReceiver;
    private int source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_share);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        if (fromEntry) {
            int api = Build.VERSION.SDK_INT;
        }
        source = getIntent().getIntExtra("source", 0);
        if (source == 1) {
            ConfigHolder.getInstance().post(new ConfigHolder.Entry());
        }
        initToolbar();
        initViews();

        // Falls back to the device model when no user name is stored; cleanName turns "Pixel
        // 3-XL/A" into "Pixel_3_XL_A".
        userName = cleanName(PrefsUtils.loadString("user_name",
                Build.MODEL));
        WifiHelper.getInstance().disableWifi();
        // The listener is registered here, before openHotspot runs in onPostCreate, so an opened
        // callback that comes back quickly still reaches this activity.
        registerHotspotListener();
        registerVisitReceiver();
        // Subscribes to UserHolder events so finishSelf can close this screen; unregisterEventBus
        // undoes it once.
        UserHolder.getInstance().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        openHotspot();
    }

    @EventSubscriber
    public void finishSelf(UserHolder.Entry entry) {
        finish();
    }

    private void registerVisitReceiver() {
        visitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores visits when isInactive reports true.
                if (isInactive()) {
                    return;
                }
                if (source == 1) {
                    SelectionManager.getInstance().setUpdating(true);
                }
                // Entry or source 1 go straight to the transfer screen, any other case to the
                // connect hint; the URL is read back from the text already shown.
                startActivity(new Intent(WebShareActivity.this,
                        fromEntry || source == 1 ? WebTransferActivity.class : WebConnectHintActivity.class)
                        .putExtra("entry", fromEntry)
                        .putExtra("url", urlText.getText().toString()));
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(visitReceiver,
                new IntentFilter("share_files.inshare.bro.msg_web_visited"));
    }

    private void unregisterVisitReceiver() {
        if (visitReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(visitReceiver);
            visitReceiver = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Null gives an empty string; dash, space and slash each become an underscore.
     */
    private String cleanName(String userName) {
        if (userName != null) {
            return userName.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_");
        }
        return "";
    }

    private void openHotspot() {
        // On API 25 the hotspot is not started with an SSID here; the user is asked to turn it on
        // in system settings.
        if (Build.VERSION.SDK_INT == 25) {
            promptHotspot();
            return;
        }
        new ServiceStarter().start(this, new Intent(this, HotspotService.class).setAction("transfer.open_ap")
                .putExtra("ssid", userName));
    }

    private void promptHotspot() {
        showOpenHotspotDialog();
    }

    public void showOpenHotspotDialog() {
        // Building a dialog on a finishing or destroyed activity would fail, so the call is
        // dropped.
        if (isFinishing() || isDestroyed()) return;
        if (openHotspotDialog == null || !openHotspotDialog.isShowing()) {
            // Stores the user name with no password as the AP config and starts the service
            // without an action before the user opens the hotspot by hand.
            WifiApManager.getInstance().setApConfig(userName, null);
            new ServiceStarter().start(this, new Intent(this, HotspotService.class));
            openHotspotDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.please_open_hot)
                    .setMessage(R.string.open_hot_des_n)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkUtils.openHotspotSettings(WebShareActivity.this);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog again after returning from settings if the hotspot is still off; it is
        // dismissed in onHotspotOpened.
        if (openHotspotDialog != null && !openHotspotDialog.isShowing() &&
                !WifiApManager.getInstance().isApEnabled()) {
            openHotspotDialog.show();
        }
    }

    private void registerHotspotListener() {
        WifiApManager.getInstance().registerStatusReceiver();
        WifiApManager.getInstance().addListener(this);
    }

    private void unregisterHotspotListener() {
        WifiApManager.getInstance().unregisterStatusReceiver();
        WifiApManager.getInstance().removeListener(this);
    }

    private void initViews() {
        createMsgText = (TextView) findViewById(R.id.create_msg);
        infoPane = findViewById(R.id.info_pane);
        hotspotNameText = (TextView) findViewById(R.id.hotspot);
        pwdText = (TextView) findViewById(R.id.pwd);
        // The password row is shown only on API 26 and up.
        pwdText.setVisibility(Build.VERSION.SDK_INT >= 26 ? View.VISIBLE : View.GONE);
        findViewById(R.id.pwd_title).setVisibility(Build.VERSION.SDK_INT >= 26 ? View.VISIBLE : View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        errorCreatePane = findViewById(R.id.error_create);
        errorHintPane = findViewById(R.id.error_hint);
        nextStepButton = findViewById(R.id.next_step);
        nextStepButton.setOnClickListener(this);
        step2Pane = findViewById(R.id.step_2_pane);
        urlText = (TextView) findViewById(R.id.web_share_url);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        qrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enlarged QR dialog uses a square 260dp minimum image with 26dp padding
                // inside a 313dp tall window.
                int width = DensityUtil.dpToPx(v.getContext(), 260.0F);
                int height = DensityUtil.dpToPx(v.getContext(), 313.0F);
                ImageView imageView = new ImageView(v.getContext());
                imageView.setMinimumWidth(width);
                imageView.setMinimumHeight(width);
                int padding = DensityUtil.dpToPx(v.getContext(), 26.0F);
                imageView.setPadding(padding, padding, padding, padding);
                // The bitmap comes from the tag set in showShareUrl; before the QR is ready the
                // tag is null and the dialog shows no image.
                imageView.setImageBitmap((Bitmap) v.getTag());
                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                        .setView(imageView).show();
                WindowManager.LayoutParams attributes = alertDialog.getWindow().getAttributes();
                attributes.height = height;
                alertDialog.getWindow().setAttributes(attributes);
            }
        });
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setTitle(R.string.hotspot_mode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_step) {
            // The tag marks the button as used so later onHotspotOpened calls do not show it
            // again.
            v.setTag(true);
            v.setVisibility(View.GONE);
            step2Pane.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is kept only when the screen was opened with source 1 and
                        // not from the entry flow.
                        if (fromEntry || source != 1) {
                            SelectionManager.getInstance().clear();
                        }
                        SelectionManager.getInstance().setUpdating(false);
                        // From the entry flow a SessionHolder event is posted and the main screen
                        // is opened before this one closes.
                        if (fromEntry) {
                            SessionHolder.getInstance().post(new SessionHolder.Entry());
                            startActivity(new Intent(WebShareActivity.this, MainActivity.class));
                        }
                        stopService(new Intent(WebShareActivity.this, HotspotService.class));
                        stopService(new Intent(WebShareActivity.this, WebTransferService.class));
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup runs early when finishing; onDestroy calls it again, and the null check and the
        // unsubscribed flag keep those parts from acting twice.
        if (isFinishing()) {
            cleanup();
            unregisterEventBus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
        unregisterEventBus();
    }

    private void unregisterEventBus() {
        if (!unsubscribed) {
            UserHolder.getInstance().unregister(this);
            unsubscribed = true;
        }
    }

    private void cleanup() {
        if (hotspotStarting) {
            hotspotStarting = false;
        }
        unregisterVisitReceiver();
        unregisterHotspotListener();
        // Cancels any pending address poll so it cannot touch views after the screen is gone.
        retryHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    private Handler retryHandler = new Handler();
    private Handler handler = new Handler();

    /**
     * When active and a hotspot had been reported open earlier, clears that flag and asks for the
     * hotspot again, logging it as a failure: on API 25 through the prompt dialog, otherwise by
     * restarting HotspotService with the open action and showing progress.
     */
    @Override
    public void clearCurrentActivity() {
        if (!isInactive()) {
            if (waitingHotspot) {
                waitingHotspot = false;
                if (Build.VERSION.SDK_INT == 25) {
                    promptHotspot();
                } else {
                    AnalyticsLogger.logContentSelect("WebShare","Hotspot_Fail");
                    progressBar.setVisibility(View.VISIBLE);
                    createMsgText.setText(R.string.hot_create);
                    new ServiceStarter().start(this,
                            new Intent(this, HotspotService.class).setAction("transfer.open_ap")
                                    .putExtra("ssid", userName));
                }
            }
        }
    }

    @Override
    public void onHotspotOpened(String ssid, String password) {
        // Set so clearCurrentActivity knows a hotspot had been opened.
        waitingHotspot = true;
        if (openHotspotDialog != null && openHotspotDialog.isShowing()){
            openHotspotDialog.dismiss();
        }
        AnalyticsLogger.logContentSelect("WebShare","Hotspot_Success");
        // 热点打开回调
        progressBar.setVisibility(View.GONE);
        infoPane.setVisibility(View.VISIBLE);
        // On API 25 the reported ssid is not used and the stored user name is shown instead.
        if (Build.VERSION.SDK_INT == 25) {
            hotspotNameText.setText(userName);
        } else {
            hotspotNameText.setText(" " + ssid);
        }
        pwdText.setText(" " + password);
        if (nextStepButton.getTag() == null) {
            nextStepButton.setVisibility(View.VISIBLE);
        }
        createMsgText.setText(R.string.ask_connect);

        loadLocalAddress();
    }

    /**
     * Shows the URL at once if an address is known, otherwise polls: first check after 200 ms,
     * then every 100 ms until an address appears.
     */
    private void loadLocalAddress() {
        final String address = DeviceInfo.getLocalAddress();
        if (address == null) {
            // Poll until the local address becomes available
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Drops any other queued poll so only one retry is pending at a time.
                    retryHandler.removeCallbacksAndMessages(null);
                    String localAddress = DeviceInfo.getLocalAddress();
                    if (localAddress == null) {
                        retryHandler.postDelayed(this, 100);
                    } else {
                        showShareUrl(localAddress);
                    }
                }
            }, 200);
        } else {
            showShareUrl(address);
        }
    }

    private void showShareUrl(final String localAddress) {
        urlText.setText(buildUrl(localAddress));
        // The 600 pixel QR bitmap is built in the background and set on the view and its tag back
        // on the main thread.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = QrCodeUtils.createQrBitmap(buildUrl(localAddress), 600);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qrCodeView.setTag(bitmap);
                        qrCodeView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        // The transfer service starts only after an address is known, so the URL shown matches
        // where it can be reached.
        startTransferService();
    }

    private void startTransferService() {
        startService(new Intent(this, WebTransferService.class));
    }

    public static String buildUrl(String address) {
        return "http://" + address + ":8853";
    }
}
