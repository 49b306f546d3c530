package unnamed;

import com.lanmevia.shareit.App;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accepts TCP connections on a fixed port and runs each one as a SocketRequestHandler on the app
 * executor. The handlers are kept so stopServer can close them.
 */
public class UploadServer implements Runnable {
    /**
     * True while requests other than the page are refused: after stopServer, or once the hint
     * screen has closed until the page is loaded again.
     */
    private boolean enabled;
    private List<SocketRequestHandler> connections = Collections.synchronizedList(new ArrayList<SocketRequestHandler>());
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public UploadServer() {
        try {
            // If binding port 8853 fails, serverSocket stays null and run() returns at once.
            this.serverSocket = new ServerSocket(8853);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startServer() {
        acceptThread = new Thread(this);
        acceptThread.setName("web_upload_server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stopServer() throws IOException {
        if (this.serverSocket != null && !this.serverSocket.isClosed()) {
            // Closing the listening socket first makes a blocked accept() throw, so the accept
            // loop ends on its next check. The port is let go only once that accept has returned,
            // so the loop is waited for: after this no connection is taken.
            this.serverSocket.close();
            this.serverSocket = null;
            try {
                acceptThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (UploadServer.class) {
                for (SocketRequestHandler conn : connections) {
                    conn.closeSocket();
                }
                this.connections.clear();
            }
        }
        setEnabled(true);
    }

    public void run() {
        // Only a closed or null serverSocket ends this loop; other accept failures are logged and
        // the loop keeps accepting.
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                SocketRequestHandler handler = new SocketRequestHandler(socket, this);
                App.getInstance().executeInPool(handler);
                connections.add(handler);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
