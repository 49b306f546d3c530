package com.lanmevia.shareit;

import static com.lanmevia.shareit.Screens.next;
import static com.lanmevia.shareit.Screens.qrText;
import static com.lanmevia.shareit.Screens.started;
import static com.lanmevia.shareit.Screens.startedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.server.ShareService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.WifiHelper;

/**
 * Invite a friend, from the home screen's invite row: the store link's QR code, the share text,
 * the app's own APK over Bluetooth, and over a hotspot to a friend's browser.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.lanmevia.shareit";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The ad stand-in's start.
        }
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.invite).performClick();
    }

    @After
    public void tearDown() {
        System.clearProperty(WifiHelper.HOST_SETTING);
    }

    @Test
    public void showsTheStoreQrSharesTheTextAndSendsTheApkOverBluetooth() throws Exception {
        InviteActivity invite = next(InviteActivity.class);

        invite.findViewById(R.id.qr_code).performClick();
        ImageView qr = findImage(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(STORE, qrText(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        invite.findViewById(R.id.more).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        // A Bluetooth share app is installed; the APK goes straight to it when Bluetooth is on.
        ComponentName bluetooth = installBluetoothShare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        invite.findViewById(R.id.bluetooth).performClick();
        assertSendsOwnApk(shadowOf(app).getNextStartedActivity(), bluetooth);

        // Off, the user is first asked to turn it on; OK sends the APK the same way.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        invite.findViewById(R.id.bluetooth).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSendsOwnApk(shadowOf(app).getNextStartedActivity(), bluetooth);
    }

    @Test
    public void hotspotServesTheInstalledApkToABrowser() throws Exception {
        System.setProperty(WifiHelper.HOST_SETTING, "127.0.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        InviteActivity invite = next(InviteActivity.class);
        invite.findViewById(R.id.hotspot).performClick();

        ActivityController<HotspotShareActivity> controller = Robolectric.buildActivity(HotspotShareActivity.class,
                started(HotspotShareActivity.class)).setup();
        HotspotShareActivity screen = controller.get();
        assertEquals("transfer.open_ap", startedService(HotspotService.class).getAction());
        // HotspotService reports the hotspot open.
        app.sendBroadcast(new Intent("transfer.ap.status.opened").putExtra("ssid", "AndroidShare_7").putExtra("pwd", "pass1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.findViewById(R.id.hotspot)).getText().toString().endsWith("AndroidShare_7"));
        assertTrue(((TextView) screen.findViewById(R.id.pwd)).getText().toString().endsWith("pass1234"));
        assertEquals("http://127.0.0.1:10089", ((TextView) screen.findViewById(R.id.web_share_url)).getText().toString());
        for (long end = System.currentTimeMillis() + 5000; ((ImageView) screen.findViewById(R.id.qr_code)).getDrawable() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("http://127.0.0.1:10089", qrText(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_code)).getDrawable()).getBitmap()));

        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, startedService(ShareService.class)).create();
        assertArrayEquals(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()), get("http://127.0.0.1:10089/"));

        controller.pause().stop().destroy();
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(ShareService.class.getName()) && stopped.contains(HotspotService.class.getName()));
        service.destroy();
        try {
            get("http://127.0.0.1:10089/");
            fail("still serving after the screen closed");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void theReceiversQrDialogInvitesASenderWithoutTheApp() throws Exception {
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        app.sendBroadcast(new Intent("transfer.ap.status.opened").putExtra("ssid", "AndroidShare_7").putExtra("pwd", "pass1234"));
        shadowOf(Looper.getMainLooper()).idle();
        waiting.findViewById(R.id.show_qr_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 5000; findImage(dialog.getWindow().getDecorView()) == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView qr = findImage(dialog.getWindow().getDecorView());
        assertEquals("AndroidShare_7:pass1234", qrText(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        dialog.findViewById(R.id.invite_sender).performClick();
        next(InviteActivity.class);
    }

    private ComponentName installBluetoothShare() {
        ComponentName name = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = name.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name.getPackageName();
        info.applicationInfo.processName = name.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
        return name;
    }

    private void assertSendsOwnApk(Intent intent, ComponentName bluetooth) {
        assertEquals(bluetooth, intent.getComponent());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lanmevia.shareit.share", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(new File(app.getApplicationInfo().sourceDir).getName()));
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
