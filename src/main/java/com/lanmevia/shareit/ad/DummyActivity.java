/*
 * Activity that stores itself in the static instance field and finishes at once in onCreate,
 * giving AdLoader and BannerAdLoader an Activity to read. launch() refuses while an instance
 * exists or within 3 s of the previous launch, and returns whether it started one. onCreate resets
 * lastLaunchTime to 0, so isRecentlyLaunched turns false once the activity is actually created,
 * and it calls AdPreloader when preloadOnCreate is set.
 */
package com.lanmevia.shareit.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DummyActivity extends Activity {
    private static long lastLaunchTime;
    public static boolean preloadOnCreate;

    public static boolean isRecentlyLaunched() {
        return System.currentTimeMillis() - lastLaunchTime < 3_000;
    }

    public static DummyActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        lastLaunchTime = 0;

        if (preloadOnCreate) {
            AdPreloader.getInstance().load();
        }

        finish();
    }

    public static boolean launch(Activity activity, int requestCode) {
        if (instance != null) {
            return false;
        }

        long time = System.currentTimeMillis();
        if (time - lastLaunchTime < 3_000) {
            return false;
        }
        lastLaunchTime = time;

        Intent intent = new Intent(activity, DummyActivity.class);
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        return true;
    }
}
