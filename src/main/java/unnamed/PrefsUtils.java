/*
 * Stores and reads int, boolean, long and string settings in the private preferences file
 * "_pref_info", reached through the App instance on each call. Every save opens a new editor and
 * calls apply(), so writes are asynchronous. This file is separate from the default preferences
 * that DefaultPrefsUtils uses, so a key saved here is not found there.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmevia.shareit.App;

public class PrefsUtils {

    public static void saveInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public static int loadInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).apply();
    }

    public static boolean loadBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static long loadLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static void saveLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public static void saveString(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    public static String loadString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    private static SharedPreferences getPrefs() {
        return App.getInstance().getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }
}
