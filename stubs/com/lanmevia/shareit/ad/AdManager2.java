// Stand-in for the manager of the full-screen ad that FunnyAdActivity shows (an ad service, not
// rebuilt here): no ad is ever loaded, so there is none to hand out.
package com.lanmevia.shareit.ad;

public class AdManager2
{
    private static final AdManager2 instance = new AdManager2();

    public static AdManager2 getInstance()
    {
        return instance;
    }

    public FunnyAdView getFunnyAd()
    {
        return null;
    }
}
