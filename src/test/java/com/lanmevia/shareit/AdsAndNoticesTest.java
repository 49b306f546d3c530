package com.lanmevia.shareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.shareit.iap.BillingService;
import com.lanmevia.shareit.iap.FeatureFlags;
import com.lanmevia.shareit.view.AppUpdateDialog;
import com.lanmevia.shareit.view.EmergencyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Remove ads from the home screen's drawer, with billing that answers unpaid; and the update and
 * emergency notices that Remote Config's values call for.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndNoticesTest {

    @Test
    public void removeAdsStaysUnpaidUntilAPurchaseIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        BillingService billing = Robolectric.setupService(BillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FeatureFlags.isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, home.findViewById(R.id.remove_ads).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.greatApp).getVisibility());

        billing.simulatePurchase("share_files.sharemusic.shareapps.shareit.removeads");
        assertEquals(app.getString(R.string.remove_ad_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.remove_ads).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.greatApp).getVisibility());
    }

    @Test
    public void noticesShowAsTheirRulesSay() {
        // Remote Config's defaults name no notice, so home starts without one.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // An update is offered once per newer version; a forced one every time until installed.
        String update = "{\"version_name\":\"2.0\",\"version_code\":24,\"icon_url\":\"\",\"force_update\":%s,\"size\":\"9 MB\","
                + "\"update_info\":[{\"locale\":\"en\",\"info\":[\"Faster\"]}]}";
        new AppUpdateDialog(home, AppUpdateDialog.UpdateInfo.fromJson(String.format(update, "false"))).checkAndShow();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) shown.findViewById(R.id.update_info)).getText().toString().startsWith("Faster"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.close).getVisibility());
        new AppUpdateDialog(home, AppUpdateDialog.UpdateInfo.fromJson(String.format(update, "false"))).checkAndShow();
        assertTrue(ShadowDialog.getLatestDialog() == shown);
        new AppUpdateDialog(home, AppUpdateDialog.UpdateInfo.fromJson(String.format(update, "true"))).checkAndShow();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.close).getVisibility());

        // An emergency notice shows once per higher level.
        String notice = "{\"title\":\"Notice\",\"content\":\"Servers move\",\"button_text\":\"OK\",\"level\":%d}";
        new EmergencyDialog(home, EmergencyDialog.EmergencyInfo.parse(String.format(notice, 2))).show2();
        shown = ShadowDialog.getLatestDialog();
        assertEquals("Servers move", ((TextView) shown.findViewById(R.id.content)).getText().toString());
        new EmergencyDialog(home, EmergencyDialog.EmergencyInfo.parse(String.format(notice, 2))).show2();
        assertTrue(ShadowDialog.getLatestDialog() == shown);
        new EmergencyDialog(home, EmergencyDialog.EmergencyInfo.parse(String.format(notice, 3))).show2();
        assertFalse(ShadowDialog.getLatestDialog() == shown);
    }
}
