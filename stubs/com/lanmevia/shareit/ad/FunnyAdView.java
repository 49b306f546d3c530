// Stand-in for the full-screen ad that FunnyAdActivity shows (an ad service, not rebuilt here):
// only its type; AdManager2 never hands one out.
package com.lanmevia.shareit.ad;

import android.app.Activity;
import android.widget.FrameLayout;

public interface FunnyAdView
{
    void show(Activity activity, FrameLayout container, boolean blackStyle);

    /**
     * Releases the ad; true when the screen may close.
     */
    boolean destroy();
}
