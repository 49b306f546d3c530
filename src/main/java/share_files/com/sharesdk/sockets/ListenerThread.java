/*
 * Accepts user-info handshake connections on a fixed port and posts one UserInfoHandler per
 * connection to the background executor. Calling close ends the loop, because it makes accept
 * throw.
 */
package share_files.com.sharesdk.sockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import share_files.com.sharesdk.BackgroundExecutor;

import unnamed.Closer;

/**
 * 监听远端用户信息的Server监听
 */
public class ListenerThread extends SocketWorker {

    private ServerSocket serverSocket;

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    @Override
    public void run() {
        try {
            // The fixed port 45312 is the same one UserInfoClient connects to. Changing one
            // requires changing the other.
            serverSocket = new ServerSocket(45312);
            while (serverSocket != null && !serverSocket.isClosed()) {
                Socket accept = serverSocket.accept();
                // Handlers are queued with post, unlike CommandServerThread, which uses execute.
                BackgroundExecutor.getInstance().post(new UserInfoHandler(accept));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(serverSocket);
        }
    }


}
