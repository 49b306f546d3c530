// Stand-in for one ad of the ad SDK that AdLoader holds (an ad service, not rebuilt here): only
// its type; AdLoader has no subclass that makes one.
package com.lanmevia.shareit.ad;

public interface AdInstance
{
    void load();

    boolean isLoaded();

    boolean isExpired();

    void destroy();
}
