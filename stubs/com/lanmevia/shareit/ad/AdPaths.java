// Stand-in for the ad layer's download paths (an ad service, not rebuilt here): nothing is fetched.
package com.lanmevia.shareit.ad;

import android.content.Context;

public class AdPaths
{
    public static void init(Context context, String url, String dir)
    {
    }
}
