// Stand-in for the com.zjlib.permissionguide library's utilities (obfuscated): asks the system
// whether the app is exempt from battery optimisation.
package com.zjlib.permissionguide.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class a
{
    /**
     * True when battery optimisation is already ignored for the app (SettingActivity hides the
     * battery pane then); before Android 6 there is no such optimisation.
     */
    public static boolean e(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
