/*
 * Reads and writes values in the app's default shared preferences, getting them on each call
 * through the application context from AppUtils. saveLong uses apply(), so the disk write happens
 * asynchronously, while later reads in this process already see the new value.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.lanmevia.shareit.AppUtils;

public class DefaultPrefsUtils {
    public static boolean loadBoolean(String key, boolean defaultValue){
       return  PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).
                getBoolean(key, defaultValue);

    }

    public static void saveLong(String key, long value){
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).
                edit().putLong(key, value).apply();

    }

    public static long loadLong(String key, long defaultValue){
        return  PreferenceManager.getDefaultSharedPreferences(AppUtils.getAppContext()).
                getLong(key, defaultValue);

    }
}
