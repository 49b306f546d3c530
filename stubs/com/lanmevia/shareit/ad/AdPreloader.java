// Stand-in for the ad preloader (an ad service, not rebuilt here): no ad is ever loaded.
package com.lanmevia.shareit.ad;

public class AdPreloader
{
    private static final AdPreloader instance = new AdPreloader();

    public static AdPreloader getInstance()
    {
        return instance;
    }

    public void load()
    {
    }
}
