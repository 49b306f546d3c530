/*
 * Stores and reads int and string values in one private SharedPreferences file named "_pref_info",
 * opened from the application context on every call. Writes use apply, so they reach memory at
 * once and disk asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import share_files.com.sharesdk.AppContext;

public class Prefs {
    public static void putInt2(String key, int value) {
        getEditor().putInt(key,value).apply();
    }

    public static int getInt2(String key,int defaultV){
        return getPrefs().getInt(key,defaultV);
    }

    public static void putString2(String key,String value){
        getEditor().putString(key,value).apply();
    }

    public static String getString2(String key,String defaultV){
        return getPrefs().getString(key,defaultV);
    }

    private static SharedPreferences.Editor getEditor(){
        return getPrefs().edit();
    }

    private static SharedPreferences getPrefs(){
        return AppContext.getContext().getSharedPreferences("_pref_info", Context.MODE_PRIVATE);
    }
}
