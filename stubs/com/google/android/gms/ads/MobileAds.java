// Stand-in for Google Mobile Ads: an ad service, not rebuilt here. No ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void initialize(Context context, String appId)
    {
    }
}
