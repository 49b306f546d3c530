/*
 * Shows the browser address for web file transfer (the device's Wi-Fi IP on port 8853) and tracks
 * Wi-Fi state on a colored status card. onCreate starts WebTransferService when ServiceStarter
 * allows, then registers two local broadcast receivers, a system Wi-Fi receiver and a UserHolder
 * subscription. Wi-Fi broadcasts drive updateWifiState and updateNetworkState, which either show
 * the URL through showUrl or cancel its polling on the shared handler. A web-visited broadcast
 * opens the next transfer screen with the shown URL, and the exit dialog resets selection state,
 * stops the service and finishes.
 */
package com.lanmevia.shareit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmevia.shareit.server.WebTransferService;

import unnamed.ConfigHolder;
import unnamed.DeviceInfo;
import unnamed.DensityUtil;
import unnamed.EventSubscriber;
import unnamed.SelectionManager;
import unnamed.ServiceStarter;
import unnamed.SessionHolder;
import unnamed.UserHolder;
import unnamed.WifiHelper;

public class WifiModeActivity extends ParentActivity implements View.OnClickListener {
    /**
     * Guards unregisterEventBus so the UserHolder unregistration, which both onPause and onDestroy
     * can reach, runs only once.
     */
    private boolean wasDetached;
    private BroadcastReceiver webVisitedReceiver;
    private BroadcastReceiver wifiReceiver;
    private TextView urlText;
    private ImageView statusIcon;
    private TextView statusText;
    private ProgressBar progressBar;
    private CardView statusCard;
    private BroadcastReceiver transferDiedReceiver;
    private Button openButton;
    /**
     * The "entry" extra; it picks the screen opened after a web visit and, on exit, forces
     * clearing the selection and returning to MainActivity.
     */
    private boolean fromEntry;
    /**
     * The "source" extra; 1 posts a ConfigHolder entry at creation, marks the selection as
     * updating on a web visit, and keeps the selection on exit unless fromEntry is set.
     */
    private int source;
    /**
     * Created with the activity, so it posts to the thread that built it; it carries only
     * showUrl's polling runnable, which lets cancelUrlRetry clear everything on it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_mode);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        source = getIntent().getIntExtra("source", 0);
        if (source == 1){
            ConfigHolder.getInstance().post(new ConfigHolder.Entry());
        }
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setTitle(R.string.wifi_mode);

        urlText = (TextView) findViewById(R.id.url);
        openButton = (Button) findViewById(R.id.open);
        openButton.setOnClickListener(this);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        statusText = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        statusCard = (CardView) findViewById(R.id.status_parent);

        TextView stepDes = (TextView) findViewById(R.id._step_one_des);
        CharSequence spanned = stepDes.getText();
        String sameWifi = "same Wi-Fi";
        int i = spanned.toString().indexOf(sameWifi);
        // Styles the phrase "same Wi-Fi" in bold blue at 14sp; the i > 0 test leaves the text
        // plain both when the phrase is missing (-1) and when it starts the text (0).
        if (i > 0) {
            SpannableString spannableString = new SpannableString(spanned);
            int size = DensityUtil.spToPx(this, 14.0F);
            int color = Color.argb(255, 11, 167, 229);
            MyFontColorSpan fet = new MyFontColorSpan(color, size);
            spannableString.setSpan(fet, i, i + sameWifi.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            stepDes.setText(spannableString);
        }

        // Also rerun by the transfer-died receiver that clearCurrentActivity registers below.
        startTransferServiceIfReady();
        registerWebVisitedReceiver();
        clearCurrentActivity();
        registerWifiReceiver();
        UserHolder.getInstance().register(this);
    }

    /**
     * Registers the receiver for the local transfer-died action; on each broadcast it repeats
     * startTransferServiceIfReady, so the service is started again while this screen is active.
     */
    private void clearCurrentActivity() {
        transferDiedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startTransferServiceIfReady();
            }
        };
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(transferDiedReceiver, new IntentFilter("share_files.inshare.transfer.died"));
    }

    /**
     * Nulling the field makes a second call, as when onPause and onDestroy both run, do nothing.
     */
    private void unregisterTransferReceiver() {
        if (transferDiedReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .unregisterReceiver(transferDiedReceiver);
            transferDiedReceiver = null;
        }
    }

    private void registerWifiReceiver() {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // The -1 default matches neither handled case, so a missing extra changes
                    // nothing.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    updateWifiState(wifiState);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    updateNetworkState(networkInfo);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both actions are sticky system broadcasts, so the current Wi-Fi state is delivered right
        // after registration as well as on later changes; the receiver is tied to this activity
        // and released in unregisterWifiReceiver.
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Handles only the enabled and disabled radio states; enabling, disabling and unknown leave
     * the UI as it is. Enabled here means the radio is on but not yet connected, so both cases
     * show the wait text and cancel IP polling; only the disabled case offers the open button.
     */
    private void updateWifiState(int wifiState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                // Hides the spinner that onClick shows while Wi-Fi is being switched on.
                progressBar.setVisibility(View.GONE);
                openButton.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.ic_supported_hint);
                urlText.setText(R.string.wait_wifi_);
                statusText.setText(R.string.wifi_disconnected);
                // Alpha 23 of 255 gives about a 9% tint; updateNetworkState uses the same orange,
                // red and green values.
                statusCard.setCardBackgroundColor(Color.argb(23, 255, 149, 0));
                cancelUrlRetry();
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                progressBar.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.icon_failure);
                urlText.setText(R.string.wait_wifi_);
                statusText.setText(R.string.wifi_off);
                statusCard.setCardBackgroundColor(Color.argb(23, 255, 59, 48));
                cancelUrlRetry();
                break;
        }
    }

    /**
     * Expects the broadcast to carry a NetworkInfo. A connected network shows green and the URL;
     * otherwise WifiHelper's radio state separates orange (on, no connection) from red (off). The
     * open button and spinner are left to updateWifiState.
     */
    private void updateNetworkState(NetworkInfo networkInfo) {
        if (networkInfo.isConnected()) {
            statusText.setText(R.string.wifi_connected);
            statusCard.setCardBackgroundColor(Color.argb(23, 76, 217, 100));
            statusIcon.setImageResource(R.drawable.ic_icon_selected);
            showUrl();
        } else if (WifiHelper.getInstance().isWifiEnabled()) {
            statusIcon.setImageResource(R.drawable.ic_supported_hint);
            statusText.setText(R.string.wifi_disconnected);
            statusCard.setCardBackgroundColor(Color.argb(23, 255, 149, 0));
            urlText.setText(R.string.wait_wifi_);
            cancelUrlRetry();
        } else {
            statusIcon.setImageResource(R.drawable.icon_failure);
            statusText.setText(R.string.wifi_off);
            statusCard.setCardBackgroundColor(Color.argb(23, 255, 59, 48));
            urlText.setText(R.string.wait_wifi_);
            cancelUrlRetry();
        }
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Shows the URL at once when Wi-Fi is already connected as the screen opens.
        if (DeviceInfo.isWifiConnected(this)) {
            showUrl();
        }
    }

    private void showUrl() {
        String ip = WifiHelper.getInstance().getIpAddress();
        if (ip == null || ip.equals("0.0.0.0")) {
            // Poll every second until an IP address is available
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacksAndMessages(this);
                            String ip = WifiHelper.getInstance().getIpAddress();
                            if (ip == null || ip.equals("0.0.0.0")) {
                                handler.postDelayed(this, 1000);
                            } else {
                                urlText.setText("http://" + ip + ":8853");
                            }
                        }
                    }, 1000);
        } else {
            urlText.setText("http://" + ip + ":8853");
        }
    }

    private void unregisterEventBus() {
        if (!wasDetached) {
            UserHolder.getInstance().unregister(this);
            wasDetached = true;
        }
    }

    /**
     * Removes every pending runnable and message on handler, which ends any showUrl polling chain.
     */
    private void cancelUrlRetry() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called through UserHolder while registered, from onCreate until unregisterEventBus; any
     * UserHolder.Entry closes this screen.
     */
    @EventSubscriber
    public void finishSelf(UserHolder.Entry entry) {
        finish();
    }

    private void registerWebVisitedReceiver() {
        webVisitedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignored while the activity is inactive. Otherwise it opens WebTransferActivity
                // when fromEntry is set or source is 1, and WebConnectHintActivity in other cases,
                // passing the URL exactly as urlText shows it, so the wait text is sent if no
                // address has appeared yet.
                if (isInactive()) return;
                if (source == 1){
                    SelectionManager.getInstance().setUpdating(true);
                }
                Intent i = new Intent(WifiModeActivity.this,
                        fromEntry || source == 1 ? WebTransferActivity.class : WebConnectHintActivity.class);
                i.putExtra("entry", fromEntry);
                i.putExtra("url", urlText.getText().toString());
                i.putExtra("type", 1);
                startActivity(i);
            }
        };
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .registerReceiver(webVisitedReceiver, new IntentFilter("share_files.inshare.bro.msg_web_visited"));
    }

    private void unregisterWebVisitedReceiver() {
        if (webVisitedReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .unregisterReceiver(webVisitedReceiver);
            webVisitedReceiver = null;
        }
    }

    private void startTransferServiceIfReady() {
        // startService on a running service only delivers another start command, so repeated calls
        // from the transfer-died receiver don't create a second instance.
        if (!ServiceStarter.canStart(this) || isInactive()) {
            return;
        }
        startService(new Intent(this, WebTransferService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases everything only if isInactive() holds at pause; otherwise receivers stay live
        // while paused and onDestroy releases them. The null checks and wasDetached make the
        // repeat there harmless.
        if (isInactive()) {
            unregisterWebVisitedReceiver();
            unregisterEventBus();
            unregisterWifiReceiver();
            unregisterTransferReceiver();
            cancelUrlRetry();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWebVisitedReceiver();
        unregisterEventBus();
        unregisterWifiReceiver();
        cancelUrlRetry();
        unregisterTransferReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            showExitDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                        R.string.exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeps the selection only for source 1 opened without the entry
                                // flag; every other case clears it. The updating flag and the
                                // service are reset in all cases.
                                if (fromEntry || source != 1){
                                    SelectionManager.getInstance().clear();
                                }
                                SelectionManager.getInstance().setUpdating(false);
                                // Opened from the entry point: posts a SessionHolder entry and
                                // returns to MainActivity before finishing.
                                if (fromEntry) {
                                    SessionHolder.getInstance()
                                            .post(new SessionHolder.Entry());
                                    startActivity(
                                            new Intent(WifiModeActivity.this, MainActivity.class));
                                }
                                stopService(new Intent(WifiModeActivity.this, WebTransferService.class));
                                finish();
                            }
                        })
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.open) {
            // The button hides itself and a spinner replaces it until the enabled-state broadcast
            // reaches updateWifiState.
            v.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            WifiHelper.getInstance().enableWifi();
        }
    }

    /**
     * AbsoluteSizeSpan's single-argument constructor takes pixels, which is why onCreate converts
     * 14sp with spToPx first; the draw state also gets the given color and the default bold
     * typeface.
     */
    static class MyFontColorSpan extends AbsoluteSizeSpan {
        private int color;

        public MyFontColorSpan(int color, int dip) {
            super(dip);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setColor(color);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
