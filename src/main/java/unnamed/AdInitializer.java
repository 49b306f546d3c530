/*
 * Sets up advertising: initAds passes the Application to AdManager, while initSdks, run from an
 * Activity, starts the ad SDKs, registers ad paths built from the share URL and the cache
 * directory path, then launches DummyActivity from the host.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.lanmevia.shareit.ad.AdManager;
import com.lanmevia.shareit.ad.AdPaths;
import com.lanmevia.shareit.ad.DummyActivity;
import com.lanmevia.shareit.bean.ShareUrlConfig;

public class AdInitializer
{
    private static boolean initialized = false;

    public static void initAds(Application application)
    {
        AdManager.getInstance().init(application);
    }

    public static void initSdks(Activity host)
    {
        if (!initialized)
        {
            // The flag is set before any SDK call, so if one of them throws, later calls still
            // skip the whole block and nothing is retried.
            initialized = true;
            SdkManager.getInstance().init(host, "YOUR_SDK_KEY");
            MobileAds.initialize(host.getApplicationContext(), "YOUR_ADMOB_APP_ID");
            AudienceNetworkAds.initialize(host.getApplicationContext());
            Context context = host.getApplicationContext();
            AdPaths.init(context, ShareUrlConfig.shareUrl, CacheDirectoryProvider.getDirectory(context).getPath());
            DummyActivity.launch(host, 0);
        }
    }
}
