/*
 * Keeps an ApkResponder running on port 10089 from service creation until destruction. Start
 * commands add no behaviour of their own. If start throws, the responder is stopped at once, and
 * onDestroy stops it again.
 */
package com.lanmevia.shareit.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

import unnamed.ApkResponder;

public class ShareService extends Service {

    private ApkResponder apkResponder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apkResponder = new ApkResponder(10089);
        try {
            apkResponder.start();
        } catch (IOException e) {
            e.printStackTrace();
            apkResponder.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apkResponder != null) {
            apkResponder.stop();
        }
    }
}
