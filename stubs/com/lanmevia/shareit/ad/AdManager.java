// Stand-in for the app's ad manager (an ad service, not rebuilt here): no placement is enabled,
// so no ad is ever loaded.
package com.lanmevia.shareit.ad;

import android.app.Application;

public class AdManager
{
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance()
    {
        return instance;
    }

    public void init(Application application)
    {
    }

    /**
     * Whether ads of the placement are on (SplashActivity "Splash", WaitingActivity "Banner"):
     * never, with no ad service.
     */
    public boolean isEnabled(String placement)
    {
        return false;
    }

    /**
     * The same question under MainActivity's name ("List").
     */
    public boolean isPlacementEnabled(String placement)
    {
        return isEnabled(placement);
    }

    /**
     * The same question under ScanActivity's name ("Banner").
     */
    public boolean shouldShowAd(String placement)
    {
        return isEnabled(placement);
    }

    /**
     * How long the splash waits for its ad, in ms: not at all, since no ad comes.
     */
    public long getSplashTimeout()
    {
        return 0;
    }

    /**
     * The least time between two splash ads, in ms: no splash ad is ever due.
     */
    public long getSplashInterval()
    {
        return Long.MAX_VALUE;
    }
}
