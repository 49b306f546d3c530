/*
 * Handles app start-up. It loads any files shared into the app into the selection, waits on a
 * timer or a splash ad, and then goNext opens the next screen and finishes. shouldShowSplashAd
 * chooses between two waits: the ad path, bounded by the ad timeout, and a plain one-second wait.
 * The ad callbacks cancel or re-post the handler's message 0. onPause and onDestroy detach the ad
 * listener and drop that message, so nothing navigates after the screen has gone.
 */
package com.lanmevia.shareit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmevia.shareit.ad.AdManager;
import com.lanmevia.shareit.ad.SplashAd;
import com.lanmevia.shareit.ad.SplashAdManager;
import com.lanmevia.shareit.iap.FeatureFlags;

import java.util.ArrayList;

import unnamed.DefaultPrefsUtils;
import unnamed.Item;
import unnamed.LogUtils;
import unnamed.PrefsUtils;
import unnamed.SelectionManager;
import unnamed.ShareIntentParser;

public class SplashActivity extends ParentActivity implements SplashAd.SplashAdListener {

    private SplashAd splashAd;
    private Activity resumeActivity;
    private long splashStartTime;
    private ArrayList<Item> shareItems;
    /**
     * Message 0 is the only timer in this class; when it fires, goNext runs on the main thread.
     */
    private Handler splashHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            goNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. When it returns an activity, goNext restarts that activity's
        // intent instead of doing the normal routing.
        resumeActivity = getCurrentActivity();
        // A failure in the parent set-up is only printed, so share parsing and the timer still
        // run.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        ShareIntentParser parser = new ShareIntentParser(intent);
        shareItems = parser.getSharedFiles(this);
        if (shareItems != null && !shareItems.isEmpty()) {
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(shareItems);
            SelectionManager.getInstance().setUpdating(true);
        }
        if (shouldShowSplashAd()) {
            // The timeout is posted before the ad is requested, so goNext still runs if the ad
            // never calls back. splashStartTime feeds the one-second minimum in onAdFailed.
            splashHandler.sendEmptyMessageDelayed(0, AdManager.getInstance().getSplashTimeout());
            splashStartTime = System.currentTimeMillis();
            splashAd = SplashAdManager.getInstance().getSplashAd(getApplicationContext(), this);
            // An ad that is already loaded shows at once; otherwise onAdLoaded shows it later.
            if (splashAd.isReady()) {
                splashAd.showAd();
            }
        } else {
            splashHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareIntentParser parser = new ShareIntentParser(intent);
        shareItems = parser.getSharedFiles(this);
        // Unlike onCreate, an empty but non-null list still clears the selection here, and the
        // updating flag is not set.
        if (shareItems != null) {
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(shareItems);
        }
    }

    private void goNext() {
        // Both the timer and an ad callback can reach here. After the first call, finish() makes
        // isFinishing true, so later calls stop.
        if (isFinishing()) return;
        if (resumeActivity != null) {
            Intent i = resumeActivity.getIntent();
            // The earlier screen is finished unless it is one of the four transfer screens; either
            // way its intent is started again. This branch returns before the transition override.
            if (!(resumeActivity instanceof SendActivity) && !(resumeActivity instanceof ReceiveActivity)
                    && !(resumeActivity instanceof WebShareActivity) && !(resumeActivity instanceof WebTransferActivity)) {
                resumeActivity.finish();
            }
            startActivity(i);
            finish();
            return;
        } else if (PrefsUtils.loadInt("profile", -1) == -1) {
            Intent intent = new Intent(SplashActivity.this, ProFileActivity.class);
            if (shareItems != null) {
                intent.putExtra("share_data", 1);
            }
            startActivity(intent);
        } else if (shareItems == null || shareItems.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, EntrySelectActivity.class));
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause tears down here. onDestroy repeats the same steps, and the second
        // pass finds splashAd null.
        if (isFinishing()) {
            if (splashAd != null) {
                splashAd.setListener(null);
                splashAd = null;
            }
            splashHandler.removeMessages(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashAd != null) {
            splashAd.setListener(null);
            splashAd = null;
        }
        splashHandler.removeMessages(0);
    }

    @Override
    public void onAdLoaded() {
        if (!isFinishing() && splashAd != null) {
            splashAd.showAd();
            LogUtils.log("SplashAd", "Show");
        }
    }

    @Override
    public void onAdFailed(int errorCode) {
        splashHandler.removeMessages(0);
        // Keeps the splash up for at least one second from the ad request. A failure 300 ms in
        // gives a delay of 700, so the timer is re-posted. A failure 980 ms in gives 20, which is
        // not over 50, so goNext runs at once.
        long delay = 1000 - (System.currentTimeMillis() - splashStartTime);
        if (delay > 50) {
            splashHandler.sendEmptyMessageDelayed(0, delay);
        } else {
            goNext();
        }
    }

    @Override
    public void onAdOpened() {
        // Cancels the timeout so an open ad is not cut off; navigation then waits for onAdClosed.
        splashHandler.removeMessages(0);
    }

    @Override
    public void onAdClosed() {
        goNext();
    }

    /**
     * Five checks in order can each veto the ad: the unit is disabled, the feature flag is on, the
     * toggle is off, the flag under bMcDJGFn is set, or there is no profile yet. If none vetoes,
     * the ad shows only when more than the splash interval has passed since the time stored under
     * QUQA7jhq. A missing value reads as 0.
     */
    private boolean shouldShowSplashAd() {
        if (!AdManager.getInstance().isEnabled("Splash")) {
            return false;
        }

        if (FeatureFlags.isEnabled()) {
            return false;
        }

        if (!PrefsUtils.loadBoolean("splash_ad_toggle", false)) {
            return false;
        }

        if (DefaultPrefsUtils.loadBoolean("bMcDJGFn", false)) {
            return false;
        }

        if (PrefsUtils.loadInt("profile", -1) == -1) {
            return false;
        }
        long lastShow = DefaultPrefsUtils.loadLong("QUQA7jhq", 0);
        if (System.currentTimeMillis() - lastShow > AdManager.getInstance().getSplashInterval()) {
            return true;
        }
        return false;
    }

}
