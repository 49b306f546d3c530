/*
 * Runs an UploadServer for the life of the service and lets local broadcasts toggle whether it
 * serves requests. onCreate starts the server and then registers the receiver. onDestroy stops the
 * server, unregisters the receiver, and broadcasts "share_files.inshare.transfer.died" so
 * listeners learn the service ended.
 */
package com.lanmevia.shareit.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

import unnamed.UploadServer;

public class WebTransferService extends Service {

    private UploadServer webServer;
    private BroadcastReceiver connectionReceiver;
    /**
     * This tracks registration so a second unregister call, such as an external call followed by
     * onDestroy, becomes a no-op.
     */
    private boolean registered;

    @Override
    public void onCreate() {
        super.onCreate();

        startServer();

        registerConnectionReceiver();
    }

    private void registerConnectionReceiver() {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After stopServer clears the reference, late broadcasts are ignored.
                if (webServer != null) {
                    // status true (the hint screen closed) makes the server refuse all but the
                    // page; false (the page was loaded) and a missing extra let requests through.
                    webServer.setEnabled(intent.getBooleanExtra("status", false));
                }
            }
        };

        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(connectionReceiver, new IntentFilter("share_files.inshare.connection_changed"));
        registered = true;
    }

    /**
     * This is public, so callers may detach the receiver before destruction; the flag keeps
     * onDestroy from unregistering twice.
     */
    public void unregisterConnectionReceiver() {
        if (connectionReceiver != null && registered) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(connectionReceiver);
            registered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
        unregisterConnectionReceiver();

        // The broadcast goes out only after the server is stopped and the receiver removed.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent("share_files.inshare.transfer.died"));
    }

    private void startServer() {
        // An existing instance is reused; a fresh one exists only after stopServer has cleared the
        // field.
        if (webServer == null) {
            webServer = new UploadServer();
        }
        webServer.startServer();
        Log.i("foejfoo", "startServer: ");
    }

    private void stopServer() {
        if (webServer == null) {
            return;
        }
        try {
            webServer.stopServer();
        } catch (IOException e) {
            // A failed stop is only logged, and the reference is still cleared below.
            e.printStackTrace();
        }
        webServer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
