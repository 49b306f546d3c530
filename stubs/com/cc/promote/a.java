// Stand-in for the com.cc.promote ad SDK's banner loader (obfuscated; an ad service, not rebuilt
// here): it never loads an ad, so the container it is given stays as it is.
package com.cc.promote;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public class a implements BannerAd
{
    /**
     * Loads a banner for adUnitId into container (BannerAdLoader.loadBanner): there is no ad
     * service, so nothing is loaded. The listener is null at the call site.
     */
    public void a(Activity activity, String adUnitId, Map<String, Object> extras, ViewGroup container, Object listener)
    {
    }

    /**
     * destroy (WaitingActivity's clean-up).
     */
    public void a()
    {
        destroy();
    }

    @Override
    public void destroy()
    {
    }
}
