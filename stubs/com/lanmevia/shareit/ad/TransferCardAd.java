// Stand-in for the transfer-list card ad (an ad service, not rebuilt here): it places the
// adapter's ad view, if any, in the row's container; with no ad loaded the container stays empty.
package com.lanmevia.shareit.ad;

import android.view.View;
import android.view.ViewGroup;

public class TransferCardAd
{
    public static void attachAdView(ViewGroup container, View adView)
    {
        container.removeAllViews();
        if (adView != null)
        {
            if (adView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
    }
}
