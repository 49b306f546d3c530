// Stand-in for Facebook's Audience Network: an ad service, not rebuilt here. No ad is ever loaded.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds
{
    public static void initialize(Context context)
    {
    }
}
