// Stand-in for the full-screen ad opener (an ad service, not rebuilt here): no ad is ever
// loaded, so there is nothing to open.
package com.lanmevia.shareit.ad;

import android.app.Activity;

public class AdScreen
{
    public static void open(Activity activity, boolean blackStyle, String placement)
    {
    }
}
