/*
 * Listens on the given port and hands each accepted connection to a new CommandReceiver on the
 * background executor. Calling close stops the loop, because it makes the blocking accept throw.
 */
package share_files.com.sharesdk.sockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import share_files.com.sharesdk.BackgroundExecutor;

import unnamed.Closer;

/**
 * Command 服务端
 */
public class CommandServerThread extends SocketWorker {

    private ServerSocket serverSocket;
    private int port;

    public CommandServerThread(int port) {
        this.port = port;
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            // The isClosed check stops the loop after close, and a close during accept surfaces as
            // the IOException below.
            while (serverSocket != null && !serverSocket.isClosed()) {
                Socket accept = serverSocket.accept();
                // Each connection is handled on its own executor task. These receivers are not
                // added to Server.runningTasks.
                BackgroundExecutor.getInstance().execute(new CommandReceiver(accept));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(serverSocket);
        }
    }


}
