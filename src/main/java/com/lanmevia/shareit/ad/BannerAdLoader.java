/*
 * Returns null when a stored preference flag is set or no DummyActivity instance exists. Otherwise
 * it creates a com.cc.promote.a, calls its a method with that activity, the unit id, an extras map
 * and the container, and returns the object. The map holds adHeight of 50dp converted to pixels,
 * the native_banner_with_cta layout id, and adLoadCover false.
 */
package com.lanmevia.shareit.ad;

import android.view.ViewGroup;

import com.lanmevia.shareit.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.DefaultPrefsUtils;
import unnamed.DensityUtil;

public class BannerAdLoader {
    public static com.cc.promote.a loadBanner(ViewGroup container) {
        if (DefaultPrefsUtils.loadBoolean("bMcDJGFn", false)) {
            return null;
        }

        DummyActivity activity = DummyActivity.instance;
        if (activity == null) {
            return null;
        }

        Map<String, Object> extra = new HashMap<>();
        extra.put("adHeight", DensityUtil.dpToPx(activity, 50.0F));
        extra.put("LayoutId", R.layout.native_banner_with_cta);
        extra.put("adLoadCover", false);
        extra.put("adMopubId", "YOUR_MOPUB_AD_UNIT_ID");

        com.cc.promote.a adLoader = new com.cc.promote.a();
        adLoader.a(activity, "YOUR_MOPUB_AD_UNIT_ID", extra, container, null);
        return adLoader;
    }
}
