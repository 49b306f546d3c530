/*
 * Runs a Bluetooth RFCOMM server that hands the current SocketManager payload to every client that
 * connects, one client at a time. Each client gets the payload bytes, and then its socket is
 * closed. The server stops when a client connects while the payload is null, or when an
 * IOException occurs. An IOException is also raised when another thread closes the socket through
 * BluetoothServerHolder.
 */
package share_files.com.sharesdk.sockets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth 密码分发服务端
 */
public class BluetoothServerThread implements Runnable {

    @Override
    public void run() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // On a device without a Bluetooth adapter the thread ends without registering any
            // server socket.
            if (adapter == null) {
                return;
            }
            BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(adapter.getName(),
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // The socket is registered before the first accept, so stopAll can close it and
            // unblock accept.
            BluetoothServerHolder.setServerSocket(server);

            OutputStream out;
            BluetoothSocket socket;
            while (true) {
                socket = server.accept();
                // A null payload acts as the stop signal. The connecting client is dropped without
                // data, and the server socket is closed.
                if (SocketManager.getInstance().getPayload() == null) {
                    socket.close();
                    server.close();
                    break;
                }

                out = new BufferedOutputStream(socket.getOutputStream());
                // The payload is fetched again here and encoded with the platform default charset.
                // For a payload "abc", three bytes are written.
                byte[] buf = SocketManager.getInstance().getPayload().getBytes();
                out.write(buf, 0, buf.length);
                out.flush();
                out.close();
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // This also clears the holder, so a later "bluetooth_server" request can start a new
            // server.
            BluetoothServerHolder.closeServerSocket();
        }
    }
}
