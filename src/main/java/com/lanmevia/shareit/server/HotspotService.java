package com.lanmevia.shareit.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import unnamed.HotspotController;
import unnamed.WifiApManager;

/**
 * Service used to open the hotspot
 */
public class HotspotService extends Service {

    /**
     * Set by the transfer.cache.pid command, and 0 when the extra is absent.
     */
    private int cachedPid;

    private BroadcastReceiver apStateReceiver;
    private UdpResponder udpResponder = new UdpResponder();

    @Override
    public void onCreate() {
        super.onCreate();
        registerApStateReceiver();
        // Answers the peers' reachability pings (HostPinger) while the hotspot service lives.
        udpResponder.start();

        // Published so other code can reach the live service; releaseHotspot clears it.
        ServiceHolder.service = this;
        Log.i("fpwjfpsdfe", "onCreate: "+Process.myPid());
    }

    /**
     * Monitors and sends the hotspot status (eg: opened/closed)
     */
    private void registerApStateReceiver() {
        apStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    int state = intent.getIntExtra("wifi_state", -1);
                    Log.i("owfjoejojfoe", "onReceive: "+state);
                    // 13 = AP enabled, 11 = AP disabled
                    if (state == 13) {
                        // On API 26 and up the opened broadcast comes from onStarted in openAp,
                        // which knows the actual SSID and key, so this state change is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return;
                        }
                        sendApOpenedBroadcast(WifiApManager.getInstance().getSsid(), WifiApManager.getInstance().getPassword());
                    } else if (state == 11) {
                        sendApClosedBroadcast();
                    }
                }
            }
        };

        registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }

    private void sendApOpenedBroadcast(String ssid, String password) {
        Log.i("jfoemoce", "sendOpenedInfo: "+ssid);
        // Send out hotspot credentials
        Intent broadcast = new Intent("transfer.ap.status.opened");
        // Limiting the broadcast to this package keeps the SSID and password from reaching other
        // apps.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("ssid", ssid);
        broadcast.putExtra("pwd", password);
        sendBroadcast(broadcast);
    }

    private void sendApClosedBroadcast() {
        sendBroadcast(new Intent("transfer.ap.status.closed"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("transfer.open_ap".equals(action)) {
                openAp(intent.getStringExtra("ssid"));
            } else if ("transfer.close_ap".equals(action)) {
                closeAp();
            } else if ("transfer.cache.pid".equals(action)) {
                storePid(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void storePid(Intent intent) {
        cachedPid = intent.getIntExtra("pid", 0);
    }

    /**
     * Opens hotspot
     */
    private void openAp(String ssid) {
        HotspotController impl = WifiApManager.getInstance().getImpl();
        // The callback must be set before openAp below starts the local-only hotspot, or onStarted
        // would not be reported. Other implementations rely on the state receiver instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && impl instanceof WifiApManager.LocalHotspotImpl) {
            ((WifiApManager.LocalHotspotImpl) impl).setCallback(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    sendApOpenedBroadcast(reservation.getWifiConfiguration().SSID, reservation.getWifiConfiguration().preSharedKey);
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                }

                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                }
            });
        }
        // With the local-only implementation, the broadcast credentials come from the reservation,
        // not from these arguments.
        WifiApManager.getInstance().openAp(ssid, "ir6N3Op3u4L9Wf");
    }

    /**
     * Closes hotspot when needed
     */
    private void closeAp() {
        WifiApManager.getInstance().closeAp();
        Log.i("jfeojfoejo", "closeAp: ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseHotspot();
        udpResponder.stop();

        Log.i("jfpepkfep", "onDestroy: ");
    }

    private void releaseHotspot() {
        // The holder is cleared first so no caller reaches a service that is going away. The
        // hotspot is closed next, and only then does the receiver stop listening.
        ServiceHolder.service = null;
        closeAp();
        unregisterReceiver(apStateReceiver);
    }
}
