/*
 * Process-wide access point control behind one singleton. init picks a HotspotController by
 * platform level: a local-only hotspot from API 26, a reflective access-point switch below it. The
 * open, close, ssid and password calls are forwarded to that controller, so init must run before
 * any other instance method, since it sets the context, WifiManager and controller they use. A
 * static listener list is shared by the status broadcast receiver and the API 26 controller, which
 * both report openings to every registered HotspotListener. isApEnabled and setApConfig reach
 * hidden WifiManager methods by reflection and swallow failures.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback;
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiApManager {
    /**
     * 热点实现
     */
    private HotspotController impl;
    private static WifiApManager instance;
    /**
     * Static and read directly by LocalHotspotImpl's callback; duplicates are allowed, and
     * removeListener drops one occurrence. Adding or removing a listener from inside a callback
     * while the list is iterated throws ConcurrentModificationException.
     */
    private static final ArrayList<HotspotListener> listeners = new ArrayList<>();
    /**
     * Set only after registerReceiver returns, so unregisterStatusReceiver calls
     * unregisterReceiver at most once per registration.
     */
    private boolean receiverRegistered;
    private WifiManager wifiManager;
    private BroadcastReceiver statusReceiver;
    private Context context;

    private WifiApManager() {
    }

    public HotspotController getImpl() {
        return this.impl;
    }

    public void addListener(HotspotListener listener) {
        listeners.add(listener);
    }

    public void removeListener(HotspotListener listener) {
        listeners.remove(listener);
    }

    /**
     * Throws NullPointerException if init has not run, since impl is still null.
     */
    public String getSsid() {
        return this.impl.getSsid();
    }

    public String getPassword() {
        return this.impl.getPassword();
    }

    /**
     * Created on the first call; the instance cannot be used until init has run.
     */
    public static WifiApManager getInstance() {
        if (instance == null) {
            instance = new WifiApManager();
        }
        return instance;
    }

    public void registerStatusReceiver() {
        this.statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the opened action the password is read only on API 26 and up; below that,
                // listeners get a null password.
                if ("transfer.ap.status.opened".equals(intent.getAction())) {
                    String ssid = intent.getStringExtra("ssid");
                    String password = null;
                    if (Build.VERSION.SDK_INT >= 26)
                        password = intent.getStringExtra("pwd");
                    if (listeners != null) {
                        for (HotspotListener listener : listeners) {
                            /*
                              通知用户打开热点成功
                             */
                            listener.onHotspotOpened(ssid, password);
                        }
                    }
                } else if ("transfer.ap.status.closed".equals(intent.getAction()) && listeners != null) {
                    for (HotspotListener listener : listeners) {
                        listener.clearCurrentActivity();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("transfer.ap.status.opened");
        filter.addAction("transfer.ap.status.closed");
        // Requires init, since context is null before it.
        this.context.registerReceiver(this.statusReceiver, filter);
        this.receiverRegistered = true;
    }

    public boolean isApEnabled() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // isWifiApEnabled is hidden, so it is looked up by name. Any Throwable, including a
            // missing method, yields false, which makes an unknown state look the same as off.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public void unregisterStatusReceiver() {
        if (this.statusReceiver != null && this.receiverRegistered) {
            this.context.unregisterReceiver(this.statusReceiver);
            this.receiverRegistered = false;
        }
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            this.impl = new WifiApManager.LocalHotspotImpl(this.wifiManager);
        } else {
            this.impl = new WifiApManager.LegacyApImpl(this.wifiManager);
        }

    }

    public void openAp(String ssid, String password) {
        this.impl.open(ssid, password);
    }

    public void closeAp() {
        this.impl.close();
    }

    public void setApConfig(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // An empty or null password gives an open network; otherwise WPA-PSK is used with the
        // password as the key.
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }

        try {
            // getDeclaredMethod sees only methods declared by the runtime WifiManager class
            // itself. Each of the three caught failures is printed and otherwise ignored.
            Method method = this.wifiManager.getClass().getDeclaredMethod("setWifiApConfiguration", new Class[]{WifiConfiguration.class});
            method.setAccessible(true);
            method.invoke(this.wifiManager, config);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    public static class LocalHotspotImpl implements HotspotController {
        /**
         * Non-null from onStarted until close, onStopped or onFailed.
         */
        private LocalOnlyHotspotReservation reservation;
        private final WifiManager wifiManager;
        private String ssid;
        private String password;
        /**
         * Optional extra callback, told of each start, stop and failure before this class updates
         * its own fields.
         */
        private LocalOnlyHotspotCallback callback;

        LocalHotspotImpl(WifiManager wifiManager) {
            this.wifiManager = wifiManager;
        }

        /**
         * The ssid and password arguments are ignored: the system chooses the network, and its
         * name and key are taken from the reservation in onStarted. Passing a null handler
         * delivers the callbacks on the main thread.
         */
        @TargetApi(26)
        public void open(String ssid, String password) {
            try {
                this.wifiManager.startLocalOnlyHotspot(new LocalOnlyHotspotCallback() {
                    public void onStarted(LocalOnlyHotspotReservation reservation) {
                        super.onStarted(reservation);
                        if (LocalHotspotImpl.this.callback != null) {
                            LocalHotspotImpl.this.callback.onStarted(reservation);
                        }
                        LocalHotspotImpl.this.reservation = reservation;
                        WifiConfiguration config = reservation.getWifiConfiguration();
                        LocalHotspotImpl.this.ssid = config.SSID;
                        LocalHotspotImpl.this.password = config.preSharedKey;
                        // Each HotspotListener hears about the opening directly, without going
                        // through the status broadcast.
                        for (HotspotListener listener : WifiApManager.listeners) {
                            listener.onHotspotOpened(config.SSID, config.preSharedKey);
                        }
                    }

                    public void onStopped() {
                        super.onStopped();
                        if (LocalHotspotImpl.this.callback != null) {
                            LocalHotspotImpl.this.callback.onStopped();
                        }
                        LocalHotspotImpl.this.ssid = LocalHotspotImpl.this.password = null;
                        LocalHotspotImpl.this.reservation = null;
                    }

                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        if (LocalHotspotImpl.this.callback != null) {
                            LocalHotspotImpl.this.callback.onFailed(reason);
                        }
                        // Failure clears only the reservation; ssid and password keep any earlier
                        // values.
                        LocalHotspotImpl.this.reservation = null;
                    }
                }, null);
            } catch (Exception e) {
                // An exception from the request is printed; no listener is called and the fields
                // keep their values.
                e.printStackTrace();
            }
        }

        /**
         * Closing the reservation releases this app's hold on the local hotspot; with no
         * reservation, only the fields are cleared.
         */
        public void close() {
            if (this.reservation != null) {
                this.reservation.close();
                this.reservation = null;
            }
            this.ssid = this.password = null;
        }

        public void setCallback(LocalOnlyHotspotCallback callback) {
            this.callback = callback;
        }

        @Override
        public String getSsid() {
            return ssid;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    /**
     * Switches the access point through the reflective setWifiApEnabled. The ssid is stored only if
     * that call succeeds; the network is open, so no password is kept.
     */
    public static class LegacyApImpl implements HotspotController {
        private String ssid;
        private String password;
        private WifiManager wifiManager;

        LegacyApImpl(WifiManager wifiManager) {
            this.wifiManager = wifiManager;
        }

        public void open(String ssid, String password) {
            try {
                // getMethod finds only a public setWifiApEnabled, inherited ones included.
                Method method = this.wifiManager.getClass().getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE});
                WifiConfiguration config = this.buildConfig(ssid, password);
                method.invoke(this.wifiManager, new Object[]{config, true});
                this.ssid = ssid;
                this.password = null;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

        private WifiConfiguration buildConfig(String ssid, String password) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            // The legacy hotspot is always opened without a password
            if (TextUtils.isEmpty(null)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = null;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            }

            return config;
        }

        public void close() {
            try {
                Method method = this.wifiManager.getClass().getMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE});
                // A null configuration with false switches the access point off. The fields are
                // cleared only if the call does not throw, so getSsid keeps the old name after a
                // failed close.
                method.invoke(this.wifiManager, new Object[]{null, false});
                this.ssid = this.password = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public String getSsid() {
            // Trims surrounding whitespace from the name given to open; null before a successful
            // open or after a successful close.
            return ssid == null ? null : this.ssid.trim();
        }

        @Override
        public String getPassword() {
            return password;
        }
    }
}
