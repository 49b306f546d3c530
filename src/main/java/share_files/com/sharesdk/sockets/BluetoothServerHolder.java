/*
 * Keeps the single Bluetooth server socket in a static field so other code, such as
 * Server.stopAll, can close it and stop the accept loop in BluetoothServerThread.
 */
package share_files.com.sharesdk.sockets;

import android.bluetooth.BluetoothServerSocket;

import unnamed.Closer;

/**
 * Bluetooth ServerSocket持有类, 用于关闭ServerSocket来停止服务端
 */
public class BluetoothServerHolder {

    private static BluetoothServerSocket serverSocket;

    public static void setServerSocket(BluetoothServerSocket serverSocket) {
        BluetoothServerHolder.serverSocket = serverSocket;
    }

    public static void closeServerSocket() {
        if (serverSocket != null) {
            Closer.closeQuietly(serverSocket);
            // Clearing the field lets Server.startBluetoothServer start a new server, since it
            // returns early while a socket is held.
            serverSocket = null;
        }
    }

    public static BluetoothServerSocket getServerSocket() {
        return serverSocket;
    }
}
