// Stand-in for the splash ad manager (an ad service, not rebuilt here): each splash ad it hands
// out fails to load (see SplashAd).
package com.lanmevia.shareit.ad;

import android.content.Context;

public class SplashAdManager
{
    private static final SplashAdManager instance = new SplashAdManager();

    public static SplashAdManager getInstance()
    {
        return instance;
    }

    public SplashAd getSplashAd(Context context, SplashAd.SplashAdListener listener)
    {
        return new SplashAd(listener);
    }
}
