// Stand-in for the ad SDK's load listener that AdLoader implements (an ad service, not rebuilt
// here).
package com.lanmevia.shareit.ad;

public interface AdLoadListener<T>
{
    void onAdLoaded(T ad);
}
