package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The Remote Config values as one JSON object, filled by refresh once a fetch has been activated.
 */
public class RemoteConfigStore {
    private static JSONObject config;

    /**
     * Null until the first refresh.
     */
    public static synchronized JSONObject getConfig() {
        return config;
    }

    public static synchronized void refresh() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : com.google.firebase.remoteconfig.a.a().getAll().entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        config = json;
    }
}
