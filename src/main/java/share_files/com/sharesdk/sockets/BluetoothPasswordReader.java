/*
 * Connects as a client to a paired Bluetooth device over RFCOMM, reads one block of text from it
 * and reports the result to the app through a local broadcast. The service UUID matches the one
 * BluetoothServerThread listens on, so this reader gets whatever payload that server writes. Both
 * success and failure are broadcast under the action "connect_bt_pwd". Listeners can tell them
 * apart only by the "result" extra, which is empty on failure.
 */
package share_files.com.sharesdk.sockets;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.UUID;

import share_files.com.sharesdk.AppContext;

import unnamed.Closer;

/**
 * Bluetooth 密码读取
 */
public class BluetoothPasswordReader implements Runnable {

    private BluetoothDevice device;

    public BluetoothPasswordReader(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        BufferedInputStream in = null;
        String pwd = "";
        try {
            // The socket is created once and reused across the connect attempts below.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

            boolean success = false;
            // Up to three connect attempts are made. Each IOException is only printed, and the
            // loop stops at the first success.
            for (int i = 0; i < 3; i++) {
                try {
                    socket.connect();
                    success = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!success) {
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                        .putExtra("result", ""));
                return;
            }

            in = new BufferedInputStream(socket.getInputStream());

            byte[] buf = new byte[1024];
            // Only a single read is made, so the result is whatever arrived in that one read,
            // capped at 1024 bytes. A stream that closes before sending anything returns -1 and is
            // treated as a failure.
            int len = in.read(buf);
            if (len == -1) {
                throw new IOException("Socket closed!");
            }
            // The bytes are decoded with the platform default charset.
            pwd = new String(buf, 0, len);
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                    .putExtra("result", pwd));
        } catch (IOException e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                    .putExtra("result", ""));
        } finally {
            // Both close calls run on every path, including the early return after failed
            // connects.
            Closer.closeQuietly(in);
            Closer.closeQuietly(socket);
        }
        // Only the length is logged. It is 0 after any failure.
        Log.i("pwd_pwd_", "" + pwd.length());
    }


}
