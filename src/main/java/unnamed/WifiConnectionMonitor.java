/*
 * Joins a given wifi network and reports the outcome to ConnectListeners. The constructor
 * registers a receiver for wifi state changes at once, so release must be called to unregister it.
 * connect stores the target, marks a connection as pending and runs WifiConnector.connect in the
 * background. While a connection is pending, each CONNECTED broadcast either retries, when the
 * joined network fails WifiConnector.isShareSsid, or schedules a check three seconds later. That
 * check reports success if the current SSID matches the target and otherwise connects again.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanmevia.shareit.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiConnectionMonitor {
    /**
     * wifi网络名称
     */
    private String ssid;
    /**
     * wifi密码
     */
    private String password;
    /**
     * 正在连接
     */
    private boolean pendingConnect;
    /**
     * A plain list iterated during notification, so a listener must not add or remove listeners
     * from inside its callback.
     */
    private List<ConnectListener> listeners = new ArrayList();
    private Context context;
    /**
     * Wifi管理器
     */
    private WifiManager wifiManager;
    /**
     * 状态变化
     */
    private WifiConnectionMonitor.StateChangeReceiver stateReceiver;

    public WifiConnectionMonitor(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.stateReceiver = new WifiConnectionMonitor.StateChangeReceiver(this);
        context.registerReceiver(this.stateReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
    }

    public void connect(final String ssid, final String password) {
        this.ssid = ssid;
        this.password = password;
        this.pendingConnect = true;
        // The runnable uses the parameters, not the fields, so a later connect call cannot change
        // what this background call joins.
        App.getInstance().runInBackground(new Runnable() {
            public void run() {
                WifiConnector.connect(WifiConnectionMonitor.this.wifiManager, ssid, password);
            }
        });
    }

    public void reconnect() {
        this.connect(this.ssid, this.password);
    }

    /**
     * Unregisters once and drops the context, and later calls do nothing. A connect after release
     * gets no state broadcasts and so never reports an outcome.
     */
    public void release() {
        if (this.stateReceiver != null && this.context != null) {
            this.context.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
            this.context = null;
        }

    }

    private void scheduleCheck() {
        App.getInstance().postToUiDelayed(new Runnable() {
            public void run() {
                App.getInstance().removeAllUiCallbacks();
                WifiInfo info = WifiConnectionMonitor.this.wifiManager.getConnectionInfo();
                // getSSID usually returns the name in double quotes, so both the bare and the
                // quoted form are accepted.
                if (info != null && (info.getSSID().equals(WifiConnectionMonitor.this.ssid) || info.getSSID().equals("\"" + WifiConnectionMonitor.this.ssid + "\""))) {
                    WifiConnectionMonitor.this.notifySucceeded();
                } else {
                    // A mismatch reconnects without touching the receiver's retry counter.
                    WifiConnectionMonitor.this.reconnect();
                }

            }
        }, 3000L);
    }

    public void addListener(ConnectListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ConnectListener listener) {
        this.listeners.remove(listener);
    }

    private void notifyFailed() {
        // pendingConnect is cleared before the listeners run, so later broadcasts are ignored
        // until the next connect.
        this.pendingConnect = false;
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ConnectListener listener = (ConnectListener) iterator.next();
            listener.onConnectFailed(this.ssid, this.password);
        }

    }

    private void notifySucceeded() {
        this.pendingConnect = false;
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ConnectListener listener = (ConnectListener) iterator.next();
            listener.onConnected(this.ssid, this.password);
        }

    }

    static class StateChangeReceiver extends BroadcastReceiver {
        private WifiConnectionMonitor owner;
        /**
         * Counts reconnects made after joining a non-share network. It is reset only when failure
         * is reported, so it carries over between connect calls.
         */
        private int retryCount;

        public StateChangeReceiver(WifiConnectionMonitor owner) {
            this.owner = owner;
        }

        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction()) && this.owner.pendingConnect) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    return;
                }

                WifiInfo wifiInfo = this.owner.wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return;
                }

                if (!WifiConnector.isShareSsid(wifiInfo.getSSID())) {
                    // Values 0 through 8 reconnect, so nine reconnects are made; the tenth such
                    // broadcast reports failure and resets the counter to 0.
                    if (this.retryCount <= 8) {
                        this.owner.reconnect();
                        ++this.retryCount;
                    } else {
                        this.retryCount = 0;
                        this.owner.notifyFailed();
                    }

                    return;
                }

                this.owner.scheduleCheck();
            }

        }
    }
}
