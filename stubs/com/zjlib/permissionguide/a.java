// Stand-in for the com.zjlib.permissionguide library (obfuscated; its device-specific guides are
// not rebuilt here): the battery-optimisation guide opens the system's battery-optimisation
// settings.
package com.zjlib.permissionguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import unnamed.PermissionGuideConfig;

public class a
{
    private static final a instance = new a();

    public static a a()
    {
        return instance;
    }

    /**
     * Sets the app's icon and title for the guide (SettingActivity.onCreate): the system settings
     * screen shows the app's own, so there is nothing to keep.
     */
    public void a(Activity activity, PermissionGuideConfig config)
    {
    }

    /**
     * Prepares the guide for activity (SettingActivity.onCreate): the system settings screen needs
     * no preparation.
     */
    public void a(Activity activity)
    {
    }

    /**
     * Shows the battery-optimisation guide (SettingActivity's battery pane): opens the system's
     * battery-optimisation settings. The four options choose among the library's own guide pages,
     * which are not rebuilt here.
     */
    public void a(Activity activity, boolean option1, boolean option2, boolean option3, boolean option4)
    {
        try
        {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
