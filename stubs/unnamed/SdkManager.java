// Stand-in for the promotion/consent SDK that AdInitializer starts (an ad service, not rebuilt
// here): it shows nothing.
package unnamed;

import android.app.Activity;

public class SdkManager
{
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance()
    {
        return instance;
    }

    public void init(Activity activity, String key)
    {
    }
}
