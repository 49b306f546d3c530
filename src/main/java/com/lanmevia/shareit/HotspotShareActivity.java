package com.lanmevia.shareit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.server.ShareService;

import unnamed.DeviceInfo;
import unnamed.HotspotListener;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.QrCodeUtils;
import unnamed.ServiceStarter;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

/**
 * Opens a hotspot and serves this app's APK to a friend's browser: it opens the hotspot as
 * WebShareActivity does, then shows the network name, password, download URL and its QR code, and
 * starts ShareService once a local address exists. Leaving stops both services.
 */
public class HotspotShareActivity extends ParentActivity implements HotspotListener {
    private TextView hotspotNameText;
    private TextView pwdText;
    private TextView urlText;
    private ImageView qrCodeView;
    private View progressBar;
    private View infoPane;
    private String userName;
    private Handler retryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_share);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        getSupportActionBar().setTitle(R.string.invite_hotspot);
        hotspotNameText = (TextView) findViewById(R.id.hotspot);
        pwdText = (TextView) findViewById(R.id.pwd);
        urlText = (TextView) findViewById(R.id.web_share_url);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        progressBar = findViewById(R.id.progress_bar);
        infoPane = findViewById(R.id.info_pane);
        userName = PrefsUtils.loadString("user_name", Build.MODEL).replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_");
        WifiHelper.getInstance().disableWifi();
        WifiApManager.getInstance().registerStatusReceiver();
        WifiApManager.getInstance().addListener(this);
        openHotspot();
    }

    private void openHotspot() {
        // On API 25 the user turns the hotspot on in system settings; HotspotService reports it.
        if (Build.VERSION.SDK_INT == 25) {
            WifiApManager.getInstance().setApConfig(userName, null);
            new ServiceStarter().start(this, new Intent(this, HotspotService.class));
            NetworkUtils.openHotspotSettings(this);
            return;
        }
        new ServiceStarter().start(this, new Intent(this, HotspotService.class).setAction("transfer.open_ap")
                .putExtra("ssid", userName));
    }

    @Override
    public void onHotspotOpened(String ssid, String password) {
        progressBar.setVisibility(View.GONE);
        infoPane.setVisibility(View.VISIBLE);
        hotspotNameText.setText(getString(R.string.hotspot_name) + ": " + (Build.VERSION.SDK_INT == 25 ? userName : ssid));
        pwdText.setText(getString(R.string.password) + ": " + password);
        pwdText.setVisibility(password == null ? View.GONE : View.VISIBLE);
        showUrl();
    }

    /**
     * The address appears once the hotspot is up; until then it is polled every 100 ms.
     */
    private void showUrl() {
        final String address = DeviceInfo.getLocalAddress();
        if (address == null) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUrl();
                }
            }, 100);
            return;
        }
        final String url = "http://" + address + ":10089";
        urlText.setText(url);
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = QrCodeUtils.createQrBitmap(url, 600);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qrCodeView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        startService(new Intent(this, ShareService.class));
    }

    /**
     * The hotspot closed: shows the progress again and asks for it once more.
     */
    @Override
    public void clearCurrentActivity() {
        if (isActive() && infoPane.getVisibility() == View.VISIBLE) {
            infoPane.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            openHotspot();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        retryHandler.removeCallbacksAndMessages(null);
        WifiApManager.getInstance().unregisterStatusReceiver();
        WifiApManager.getInstance().removeListener(this);
        stopService(new Intent(this, ShareService.class));
        stopService(new Intent(this, HotspotService.class));
    }
}
