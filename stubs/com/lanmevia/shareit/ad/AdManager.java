// Stand-in for the app's ad manager (an ad service, not rebuilt here): no placement is enabled,
// so no ad is ever loaded.
package com.lanmevia.shareit.ad;

import android.app.Application;

public class AdManager
{
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance()
    {
        return instance;
    }

    public void init(Application application)
    {
    }
}
