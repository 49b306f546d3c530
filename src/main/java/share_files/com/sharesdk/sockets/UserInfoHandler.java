/*
 * Serves one handshake connection accepted by ListenerThread. It reads the peer's info until
 * "_end_" or end of stream, broadcasts it, records the peer's IP, then replies with the local info
 * terminated by "_ok_". This is the server counterpart of UserInfoClient, and the two must agree
 * on both markers and on the JSON keys.
 */
package share_files.com.sharesdk.sockets;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;

import unnamed.WifiHelper;
import unnamed.Prefs;
import unnamed.Tracker;

/**
 * 用户信息处理
 */
public class UserInfoHandler extends SocketWorker {

    private Socket socket;

    public UserInfoHandler(Socket socket) {
        this.socket = socket;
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
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int len;
            String userInfo = "";
            // The loop stops at the "_end_" suffix or at end of stream. No read timeout is set, so
            // a silent peer keeps this handler blocked.
            while (!userInfo.endsWith("_end_") && (len = in.read(data)) != -1) {
                buffer.write(data, 0, len);
                userInfo = buffer.toString();
            }
            // An empty request sends no reply. The finally block still closes the socket.
            if (buffer.size() == 0) {
                return;
            }
            if (userInfo.endsWith("_end_")) {
                // Malformed JSON yields null, which is still broadcast as the "get_user_info"
                // extra.
                UserInfo info = parseUserInfo(userInfo.substring(0, userInfo.length() - "_end_".length()));

                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("get_user_info")
                        .putExtra("info", info));

                if (info != null) {
                    // The peer's reported IP is stored under the key "myIp" and reported to
                    // Tracker.
                    Prefs.putString2("myIp", info.getUserIp());
                    Tracker.report("accepted_ip", info.getUserIp());
                }
            }

            // The reply is sent whether or not the request ended with "_end_".
            BufferedOutputStream writer = new BufferedOutputStream(socket.getOutputStream());
            // The local IP comes from WifiHelper, so the peer learns this device's address.
            writer.write((UserInfo.buildLocalInfoJson(WifiHelper.getInstance().getIpAddress()) + "_ok_").getBytes());
            writer.flush();
            // Half-closing lets the client's read loop see end of stream if it has not already
            // matched "_ok_".
            socket.shutdownOutput();
            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("connect_success"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The socket is closed on every path, including the early return for an empty
                // request.
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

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
