package com.lanmevia.shareit;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.lanmevia.shareit.ad.DummyActivity;
import com.lanmevia.shareit.ad.FunnyAdActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen in the manifest opens from the intent its caller sends, without an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    public void everyScreenOpensFromItsCallersIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<Class<?>, Intent> callers = new HashMap<>();
        callers.put(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        callers.put(SearchActivity.class, new Intent().putExtra("entry", false).putExtra("type", 0));
        callers.put(OpenDirActivity.class, new Intent().putExtra("path", Environment.getExternalStorageDirectory().getPath()));
        callers.put(ConnectionCheckActivity.class, new Intent().putExtra("code", 2));
        callers.put(CompleteActivity.class, new Intent().putExtra("trans_size", 4096L).putExtra("speed", 1024L).putExtra("count", 2));
        callers.put(WifiModeActivity.class, new Intent().putExtra("entry", false).putExtra("source", 0));
        callers.put(WebShareActivity.class, new Intent().putExtra("entry", false).putExtra("source", 0));
        callers.put(WebConnectHintActivity.class, new Intent().putExtra("entry", false).putExtra("type", 1).putExtra("url", "http://127.0.0.1:8853"));
        callers.put(SendActivity.class, new Intent().putExtra("host", "127.0.0.1"));
        callers.put(WebTransferActivity.class, new Intent().putExtra("action_", "ok").putExtra("entry", false).putExtra("type", 1));
        callers.put(HotspotShareActivity.class, new Intent().putExtra("entry", false));
        callers.put(WebActivity.class, new Intent().putExtra("content", "Policy"));

        ActivityInfo[] screens = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertTrue(screens.length >= 30);
        for (ActivityInfo screen : screens) {
            Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
            Intent intent = callers.containsKey(type) ? callers.get(type) : new Intent();
            Activity activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
            // The ad stand-ins have nothing to show and finish at once.
            boolean finishes = type == DummyActivity.class || type == FunnyAdActivity.class;
            assertTrue(screen.name, finishes ? activity.isFinishing()
                    : ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.RESUMED);
        }
    }
}
