/*
 * Listens for SocketHub commands while alive and winds the network state back when told to.
 * Registration in onCreate is paired with removal in onDestroy. A "restore_state" intent or an
 * "exit_ok" command ends with NetworkStateManager.deactivate and stopSelf.
 */
package com.lanmevia.shareit.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanmevia.shareit.App;

import share_files.com.sharesdk.sockets.CommandListener;
import share_files.com.sharesdk.sockets.Server;
import share_files.com.sharesdk.sockets.SocketHub;

import unnamed.NetworkStateManager;
import unnamed.WifiHelper;

/**
 * Service for reviving
 */
public class StateRestoreService extends Service implements CommandListener {

    @Override
    public void onCreate() {
        super.onCreate();
        SocketHub.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("restore_state".equals(action)) {
                restoreState();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Deactivation runs before stopSelf, so the listener is still registered until onDestroy
     * removes it.
     */
    private void restoreState() {
        NetworkStateManager.deactivate();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SocketHub.removeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCommand(String command) {

        Log.i("jfowejofe", "onCommandIn: "+command);
        // Example: a command "exit_ok" containing "server" stops Server, then forgets the current
        // Wi-Fi on the UI thread before restoring. A plain "exit_ok" stops Server and
        // HotspotService, then restores directly.
        if (command.startsWith("exit_ok")) {
            stopServer();
            if (command.contains("server")) {
                // Forgetting the network and the restore are posted to the UI thread rather than
                // run on the thread that delivered the command.
                App.getInstance().postToUi(new Runnable() {
                    @Override
                    public void run() {
                        WifiHelper.getInstance().forgetCurrentNetwork();
                        restoreState();
                    }
                });
            } else {
                stopService(new Intent(this, HotspotService.class));
                restoreState();
            }
        }
    }

    private void stopServer() {
        stopService(new Intent(this, Server.class));
    }
}
