package unnamed;

import org.json.JSONObject;

public class RemoteValues {

    public static String getString(String key, String defaultValue) {
        JSONObject configJson = RemoteConfigStore.getConfig();
        // Without a loaded config this returns defaultValue.
        if (configJson != null) {
            return configJson.optString(key, defaultValue);
        }
        return defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        JSONObject configJson = RemoteConfigStore.getConfig();
        // Without a loaded config this returns defaultValue.
        if (configJson != null) {
            return configJson.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getStringValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public static int getRateType() {
        // The default 2 applies when no config is loaded or it lacks rateType.
        return getInt("rateType", 2);
    }
}
