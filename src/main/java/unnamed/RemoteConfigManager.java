/*
 * Wraps the object returned by com.google.firebase.remoteconfig.a.a(): the constructor hands it
 * R.xml.remote_config and a settings object from the f.a chain, fetch reports the result of
 * a(fetchIntervalSeconds) to a FetchCallback, and the getters read keys through a and b.
 */
package unnamed;

import com.lanmevia.shareit.R;

public class RemoteConfigManager {

    private final com.google.firebase.remoteconfig.a remoteConfig;

    private final long fetchIntervalSeconds = 60;

    public interface FetchCallback {
        void onFailure();
        void onSuccess(RemoteConfigManager remoteConfig);
    }

    public RemoteConfigManager() {
        this.remoteConfig = com.google.firebase.remoteconfig.a.a();
        this.remoteConfig.a(R.xml.remote_config);

        remoteConfig.a(new com.google.firebase.remoteconfig.f.a()
                .a(true)
                .a());
    }

    public void fetch(final FetchCallback callback) {
        remoteConfig.a(fetchIntervalSeconds)
                .a(new nl<Void>() {
                    @Override
                    public void a(nq<Void> task) {
                        // On success b() runs before the callback and RemoteConfigStore.refresh()
                        // only after onSuccess returns, so code reading RemoteConfigStore inside
                        // onSuccess runs before that refresh; a failure calls only onFailure.
                        if (task.b()) {
                            remoteConfig.b();

                            if (callback != null) {
                                callback.onSuccess(RemoteConfigManager.this);
                            }

                            RemoteConfigStore.refresh();
                        } else {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                });
    }

    public String getString(String key) {
        return remoteConfig.a(key);
    }

    public boolean getBoolean(String key) {
        return remoteConfig.b(key);
    }
}
