/*
 * Base for ad placements that hold at most one ad in currentAd, built by the subclass's createAd.
 * load() does nothing while a stored preference flag is set, only reports requestAd(true) when the
 * placement needs a DummyActivity context that doesn't exist, drops an expired ad, and creates a
 * new ad only when none is held, arming a 120 s timeout retry. The listener callbacks clear
 * currentAd when that same instance fails or is destroyed, so the next load() replaces it.
 */
package com.lanmevia.shareit.ad;

import android.content.Context;

import unnamed.DefaultPrefsUtils;
import unnamed.EventLogger;

public abstract class AdLoader<T extends AdInstance> implements AdLoadListener<T> {
    protected T currentAd;

    /**
     * Counts timeout retries since the last successful load; one timeout chain creates an ad at
     * most four times before destroying it.
     */
    private int retryCount = 0;

    // Retries loading up to three times when the ad is still not loaded after the timeout
    private Runnable timeoutTask = new Runnable() {
        public void run() {
            if (currentAd != null && !currentAd.isLoaded()) {
                if (retryCount >= 3) {
                    currentAd.destroy();
                } else {
                    retryCount++;

                    T oldAd = currentAd;
                    // Cleared before destroy so load() below creates a fresh ad and a destroy
                    // callback for the old ad no longer matches.
                    currentAd = null;
                    oldAd.destroy();

                    load();
                }
            }
        }
    };
    /**
     * The first deferred load skips the NoDummy log; later ones log it unless DummyActivity was
     * launched within the last 3 s.
     */
    private boolean firstLoad = true;
    private final boolean needsDummy;

    AdLoader() {
        needsDummy = false;
    }

    AdLoader(boolean needsDummy) {
        this.needsDummy = needsDummy;
    }

    public void load() {
        if (DefaultPrefsUtils.loadBoolean("bMcDJGFn", false)) {
            return;
        }

        if (needsDummy && DummyActivity.instance == null) {
            if (!firstLoad && !DummyActivity.isRecentlyLaunched()) {
                EventLogger.log("NoDummy", getPlacementName(), false);
            }
            firstLoad = false;
            requestAd(true);
            return;
        }

        requestAd(false);

        releaseAd();

        if (currentAd == null) {
            // Removing the pending check first keeps a single timeout queued.
            com.lanmevia.shareit.App.getInstance().removeUiCallbacks(timeoutTask);
            // The timeout check runs 120 s after the new ad is created.
            com.lanmevia.shareit.AppUtils.postRunnableDelayed(timeoutTask, 120_000L);

            currentAd = createAd(needsDummy ? DummyActivity.instance : com.lanmevia.shareit.AppUtils.getAppContext(), this);
            currentAd.load();
        }
    }

    protected abstract T createAd(Context context, AdLoadListener<T> listener);

    protected abstract String getPlacementName();

    protected abstract void requestAd(boolean needsDummy);

    public T getLoadedAd() {
        if (needsDummy && DummyActivity.instance == null) {
            return null;
        }
        // Expired ads are dropped first; the loading state is not checked, so an ad that is still
        // loading may be returned.
        releaseAd();
        return currentAd;
    }

    private void releaseAd() {
        if (currentAd != null && currentAd.isExpired()) {
            T oldAd = currentAd;
            currentAd = null;
            oldAd.destroy();
        }
    }

    public void onAdDestroyed(T ad) {
        if (ad == currentAd) {
            currentAd = null;
        }
    }

    public void onAdFailed(T ad) {
        if (ad == currentAd) {
            currentAd = null;
        }
    }

    @Override
    public void onAdLoaded(T ad) {
        if (ad == currentAd) {
            retryCount = 0;
            com.lanmevia.shareit.AppUtils.postRunnable(timeoutTask);
        }
    }

}
