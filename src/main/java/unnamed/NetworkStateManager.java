/*
 * Takes a snapshot of wifi, hotspot and Bluetooth settings when activated and puts them back when
 * deactivated. All state is static, so there is one snapshot per process; a second activate
 * overwrites the first. Handlers are saved and restored in the order wifi, hotspot, Bluetooth. As
 * a result, the wifi restore can still find the hotspot on and must wait until the hotspot handler
 * has stopped the service.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.lanmevia.shareit.AppUtils;
import com.lanmevia.shareit.server.HotspotService;

import java.util.ArrayList;

/**
 * 网络状态管理
 */
public class NetworkStateManager {
    /**
     * True between activate and deactivate; keeps deactivate from restoring a snapshot that was
     * never taken.
     */
    private static boolean active = false;
    private static final StateHandlerList handlers = new StateHandlerList();

    /**
     * Activate the network state manager
     */
    public static void activate() {
        handlers.saveAll();
        active = true;
    }

    /**
     * 将网络设置恢复到之前的状态，并重置网络管理状态.
     * If the network manager is not started, it will do nothing.
     */
    public static void deactivate() {
        if (!active) {
            return;
        }
        handlers.restoreAll();
        active = false;
    }

    private static class BluetoothState implements StateHandler {
        public boolean wasEnabled;
        public String savedName;

        @Override
        public void save() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter is saved as disabled, and the name is kept only when the adapter
            // was on.
            wasEnabled = adapter != null && adapter.isEnabled();
            savedName = wasEnabled ? adapter.getName() : null;
        }

        @Override
        public void restore() {
            if (wasEnabled) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                boolean currentlyEnabled = adapter != null && adapter.isEnabled();
                if (!currentlyEnabled) {
                    if (savedName != null) {
                        // A Bluetooth name can only be applied once the adapter is on, so a
                        // one-shot receiver is registered before enable(). It sets the name when
                        // the STATE_ON broadcast arrives and then unregisters itself.
                        final String name = savedName;
                        AppUtils.getAppContext().registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                                    AppUtils.getAppContext().unregisterReceiver(this);
                                    adapter.setName(name);
                                }
                            }
                        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    }
                    adapter.enable();
                } else if (savedName != null) {
                    adapter.setName(savedName);
                }
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                boolean currentlyEnabled = adapter != null && adapter.isEnabled();
                if (currentlyEnabled) {
                    if (savedName != null) {
                        adapter.setName(savedName);
                    }
                    adapter.disable();
                }
            }
        }
    }

    private interface StateHandler {
        void save();

        void restore();
    }

    private static class StateHandlerList {
        private final ArrayList<StateHandler> handlers = new ArrayList<>();

        public StateHandlerList() {
            handlers.add(new WifiState());
            handlers.add(new HotspotState());
            handlers.add(new BluetoothState());
        }

        public void saveAll() {
            for (StateHandler handler : handlers) {
                handler.save();
            }
        }

        public void restoreAll() {
            for (StateHandler handler : handlers) {
                handler.restore();
            }
        }
    }

    /**
     * 热点
     */
    private static class HotspotState implements StateHandler {
        @Override
        public void save() {
            // nothing to save; restoring simply stops the hotspot service
        }

        @Override
        public void restore() {
            // isApEnabled returns false when its reflective lookup fails, and in that case the
            // service is not stopped.
            boolean isTetheringOn = WifiApManager.getInstance().isApEnabled();
            if (isTetheringOn) {
                Intent serviceIntent = new Intent(AppUtils.getAppContext(), HotspotService.class);
                AppUtils.getAppContext().stopService(serviceIntent);
            }
        }
    }

    /**
     * wifi
     */
    private static class WifiState implements StateHandler {
        public boolean wasEnabled;
        public String savedSsid;
        public WifiManager wifiManager;
        private Handler handler;
        private int retryCount;

        WifiState() {
            // The main looper is used so that the polling in restore runs on the UI thread
            // whatever thread calls it.
            this.wifiManager = (WifiManager) AppUtils.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void save() {
            this.wasEnabled = this.wifiManager.isWifiEnabled();
            WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
            this.savedSsid = wifiInfo == null ? null : wifiInfo.getSSID();
        }

        @Override
        public void restore() {
            // If wifi was off at save time, restore only turns it off; if it was on and still is,
            // nothing happens.
            if (this.wasEnabled) {
                if (!this.wifiManager.isWifiEnabled()) {
                    // While the access point is on, enabling wifi is deferred: the handler checks
                    // once a second and turns wifi on as soon as the access point reports off.
                    if (WifiApManager.getInstance().isApEnabled()) {
                        this.retryCount = 0;
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clears anything this handler still has queued, so only one poll
                                // chain runs even if restore is called again.
                                WifiState.this.handler.removeCallbacksAndMessages(null);
                                // At most ten re-posts: checks happen at about 1 s through 10 s,
                                // and the run at about 11 s gives up without enabling wifi.
                                if (WifiState.this.retryCount >= 10) {
                                    return;
                                }

                                if (WifiApManager.getInstance().isApEnabled()) {
                                    WifiState.this.handler.postDelayed(this, 1000L);
                                    WifiState.this.retryCount++;
                                } else {
                                    WifiState.this.enableWifi();
                                }
                            }
                        }, 1000L);
                    } else {
                        enableWifi();
                    }
                }
            } else {
                if (this.wifiManager.isWifiEnabled()) {
                    this.wifiManager.setWifiEnabled(false);
                }
            }
        }

        private void enableWifi() {
            wifiManager.setWifiEnabled(true);
        }
    }
}
