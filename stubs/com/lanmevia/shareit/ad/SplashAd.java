// Stand-in for the splash ad (an ad service, not rebuilt here): it never loads, and reports the
// failure to its listener so that the splash moves on.
package com.lanmevia.shareit.ad;

import android.os.Handler;
import android.os.Looper;

public class SplashAd
{
    public static final int ERROR_NO_AD = -1;

    public interface SplashAdListener
    {
        void onAdLoaded();

        void onAdFailed(int errorCode);

        void onAdOpened();

        void onAdClosed();
    }

    private SplashAdListener listener;

    SplashAd(SplashAdListener listener)
    {
        this.listener = listener;
        // Reported from the main loop, as a load's answer would come, after the caller holds the ad.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (SplashAd.this.listener != null)
                {
                    SplashAd.this.listener.onAdFailed(ERROR_NO_AD);
                }
            }
        });
    }

    public boolean isReady()
    {
        return false;
    }

    public void showAd()
    {
    }

    public void setListener(SplashAdListener listener)
    {
        this.listener = listener;
    }
}
