/*
 * Offers four ways to invite others to the app: sharing the APK over Bluetooth, a hotspot-based
 * share screen, a QR code dialog and a general share intent. Each button click logs an analytics
 * event and then runs its flow. The hotspot flow must pass a chain of checks before it opens
 * HotspotShareActivity. When a check needs the user to act, the flow resumes through
 * onRequestPermissionsResult (request code 2) or onActivityResult (request code 0). The entry flag
 * read at creation is forwarded to HotspotShareActivity on every path that opens it.
 */
package com.lanmevia.shareit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanmevia.shareit.server.HotspotService;

import unnamed.AnalyticsLogger;
import unnamed.AppInfo;
import unnamed.BluetoothChecker;
import unnamed.DensityUtil;
import unnamed.NetworkUtils;
import unnamed.GpsChecker;
import unnamed.QrCodeUtils;
import unnamed.ShareIntents;
import unnamed.WifiApManager;

public class InviteActivity extends ParentActivity implements View.OnClickListener {
    /**
     * Taken from the launching intent's "entry" extra and false when the extra is absent;
     * MainActivity starts this screen without it.
     */
    private boolean entry;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_invite);
        this.entry = this.getIntent().getBooleanExtra("entry", false);
        this.setupToolbar();
        this.findViewById(R.id.bluetooth).setOnClickListener(this);
        this.findViewById(R.id.hotspot).setOnClickListener(this);
        this.findViewById(R.id.qr_code).setOnClickListener(this);
        this.findViewById(R.id.more).setOnClickListener(this);
        AnalyticsLogger.logContentSelect("ScreenView", "View_Invite");
    }

    private void setupToolbar() {
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        this.getSupportActionBar().setTitle(R.string.invite);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        // Unknown ids return early. The Bluetooth case has no body, so it falls out of the switch
        // to the two statements after it.
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.qr_code: {
                AnalyticsLogger.logContentSelect("Click_Invite", "InviteClick_QR");
                this.showQrCode();
                return;
            }
            case R.id.more: {
                AnalyticsLogger.logContentSelect("Click_Invite", "InviteClick_More");
                ShareIntents.shareApp(this);
                return;
            }
            case R.id.hotspot: {
                AnalyticsLogger.logContentSelect("Click_Invite", "InviteClick_Hotspot");
                this.inviteViaHotspot();
                return;
            }
            case R.id.bluetooth: 
        }
        AnalyticsLogger.logContentSelect("Click_Invite", "InviteClick_Bluetooth");
        this.inviteViaBluetooth();
    }

    /**
     * The APK share starts whether Bluetooth is on or off. When it is off, a dialog first shows a
     * message, and its OK button starts the same share.
     */
    private void inviteViaBluetooth() {
        if (BluetoothChecker.isBluetoothEnabled()) {
            ShareIntents.shareApk(this);
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.enable_blue_des).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ShareIntents.shareApk(InviteActivity.this);
            }
        }).show();
    }

    /**
     * Builds the QR dialog in code: an ImageView at least 200 by 320 dp with 18 dp padding,
     * holding a 600-pixel QR bitmap of the store listing URL built from this app's package name.
     */
    private void showQrCode() {
        ImageView imageView = new ImageView(this);
        int width = DensityUtil.dpToPx(this, 200.0F);
        int height = DensityUtil.dpToPx(this, 320.0F);
        imageView.setMinimumWidth(width);
        imageView.setMinimumHeight(height);
        int padding = DensityUtil.dpToPx(this, 18.0F);
        imageView.setPadding(padding, padding, padding, padding);
        Bitmap bitmap = QrCodeUtils.createQrBitmap("https://play.google.com/store/apps/details?id=" + AppInfo.getPackageName(this), 600);
        imageView.setImageBitmap(bitmap);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(imageView).show();
        // The window attributes are changed after show(), once the dialog window exists. The
        // height is forced to the same 320 dp used as the view's minimum height.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.height = height;
        dialog.getWindow().setAttributes(attributes);
    }

    /**
     * Opens the hotspot share screen only after every check for the running API level passes. Each
     * failed check shows a request or dialog and returns, so the user must tap again or come back
     * through the result callbacks. On API 26 and above the order is location permission, then
     * location services, then an already running hotspot. On API 23 to 25 only the permission to
     * write system settings is checked.
     */
    private void inviteViaHotspot() {
        // 0 is PackageManager.PERMISSION_GRANTED. Request code 2 is the value
        // onRequestPermissionsResult matches to continue the flow.
        if (Build.VERSION.SDK_INT >= 26 && this.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            this.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 2);
            return;
        }
        boolean locationEnabled = GpsChecker.isGpsEnabled();
        if (Build.VERSION.SDK_INT >= 26 && !locationEnabled) {
            new AlertDialog.Builder(this).setMessage(R.string.gps_hot_des).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    InviteActivity.this.openLocationSettings();
                }
            }).setNegativeButton(R.string.cancel, null).show();
            return;
        }
        // When a hotspot is already on, the dialog's close button stops HotspotService and opens
        // the hotspot settings. It leaves the user there rather than continuing to the share
        // screen.
        if (Build.VERSION.SDK_INT >= 26 && WifiApManager.getInstance().isApEnabled()) {
            new AlertDialog.Builder(this).setTitle(R.string.close_hot_title).setMessage(R.string.close_hot_des).setPositiveButton(R.string.close, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    InviteActivity.this.stopService(new Intent(InviteActivity.this, HotspotService.class));
                    NetworkUtils.openHotspotSettings(InviteActivity.this);
                }
            }).setNegativeButton(R.string.cancel, null).show();
            return;
        }
        // The allow button opens the write-settings page, and the flow stops until the user taps
        // the hotspot button again.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25 && !Settings.System.canWrite(this)) {
            new AlertDialog.Builder(this).setTitle(R.string.open_hot_perm_title).setMessage(R.string.open_hot_perm_des).setPositiveButton(R.string.allow, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    NetworkUtils.openWriteSettings(InviteActivity.this);
                }
            }).setNegativeButton(R.string.cancel, null).show();
            return;
        }
        this.startActivity(new Intent(this, HotspotShareActivity.class).putExtra("entry", this.entry));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only when the first result is a grant. After the location-services check it
        // opens the share screen directly, without repeating the hotspot and write-settings checks
        // of inviteViaHotspot.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == 0) {
            boolean locationEnabled = GpsChecker.isGpsEnabled();
            if (Build.VERSION.SDK_INT >= 26 && !locationEnabled) {
                new AlertDialog.Builder(this).setMessage(R.string.gps_hot_des).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        InviteActivity.this.openLocationSettings();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                return;
            }
            Intent intent = new Intent(this, HotspotShareActivity.class);
            this.startActivity(intent.putExtra("entry", this.entry));
        }
    }

    /**
     * Request code 0 is matched in onActivityResult, so returning from location settings can
     * resume the hotspot flow.
     */
    private void openLocationSettings() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        this.startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result code is ignored and the location state is read again, so the share screen
        // opens only if location is now on.
        if (requestCode == 0 && GpsChecker.isGpsEnabled()) {
            intent = new Intent(this, HotspotShareActivity.class);
            this.startActivity(intent.putExtra("entry", this.entry));
        }
    }

}
