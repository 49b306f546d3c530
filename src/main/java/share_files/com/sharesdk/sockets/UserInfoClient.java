/*
 * Runs the client side of the user-info handshake on fixed port 45312. It sends the local info
 * terminated by "_end_", half-closes, then reads the peer's reply until "_ok_" or end of stream.
 * The parsed peer info is broadcast as "get_user_info". When parsing succeeds, it starts the AP
 * servers and the command server through the owning Server. Any IOException, including a read
 * timeout, results in a null-info broadcast.
 */
package share_files.com.sharesdk.sockets;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;

import unnamed.Closer;

/**
 * Socket客户端, 发送本地用户信息并接收对方用户信息
 */
public class UserInfoClient extends SocketWorker {

    private Socket socket;
    private String host;
    private String userInfo;
    private Server server;

    public UserInfoClient(String host, String userInfo, Server server) {
        this.host = host;
        this.userInfo = userInfo;
        this.server = server;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        try {
            // NO_PROXY makes the connection go directly to the peer and not through a configured
            // proxy.
            socket = new Socket(Proxy.NO_PROXY);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // This must match ListenerThread's port.
            socket.connect(new InetSocketAddress(host, 45312));
            // The timeout is set after connect, so it limits only the reads below to 15 seconds.
            // The connect itself is not limited by it.
            socket.setSoTimeout(15000);

            BufferedOutputStream writer = new BufferedOutputStream(socket.getOutputStream());
            writer.write((userInfo + "_end_").getBytes());
            writer.flush();
            // Half-closing ends the handler's read loop, so it can reply.
            socket.shutdownOutput();

            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int len;
            String userInfo = "";
            // The whole buffer is decoded again after each chunk. The suffix check runs before
            // each read, so reading stops as soon as "_ok_" has arrived, even if the peer keeps
            // the connection open. A reply split into "{...}_o" and "k_" ends after the second
            // chunk.
            while (!userInfo.endsWith("_ok_") && (len = in.read(data)) != -1) {
                buffer.write(data, 0, len);
                userInfo = buffer.toString();
            }
            // A peer that closes without sending anything is treated as a failure, and the catch
            // block broadcasts null info.
            if (buffer.size() == 0) {
                throw new IOException("Server closed");
            }
            if (userInfo.endsWith("_ok_")) {
                // The "_ok_" marker is stripped before parsing. Malformed JSON yields null, which
                // is still broadcast.
                UserInfo info = parseUserInfo(userInfo.substring(0, userInfo.length() - "_ok_".length()));

                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("get_user_info")
                        .putExtra("info", info));

                // Servers start only for a successfully parsed peer, on fixed ports 35542, 35562
                // and 55235. Those start methods register the new workers in runningTasks.
                if (info != null) {
                    server.startApServers(35542, 35562);
                    server.startCommandServer(55235);
                }
            }
            writer.close();
            in.close();
            // This is broadcast even when the reply lacked the "_ok_" marker.
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("connect_success"));
        } catch (IOException e) {
            // The cast selects the Parcelable overload of putExtra, so a null extra of that kind
            // is sent.
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("get_user_info")
                    .putExtra("info", (Parcelable) null));
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(socket);
        }
    }

    /**
     * Returns null if any of the five keys is missing or has the wrong type.
     */
    private UserInfo parseUserInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new UserInfo(object.getString("userName"), object.getInt("avatar"),
                    object.getString("ip"), object.getString("versionName"), object.getInt("versionCode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
