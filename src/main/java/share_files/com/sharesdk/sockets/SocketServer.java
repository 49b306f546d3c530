/*
 * Accepts incoming TCP connections on one port and hands each one to a FileTransferHandler run on
 * BackgroundExecutor, while keeping a registry of handlers by id. run binds the server channel and
 * blocks in accept until close shuts the channel, which also closes and drops every registered
 * handler.
 */
package share_files.com.sharesdk.sockets;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import share_files.com.sharesdk.BackgroundExecutor;

import unnamed.Closer;

public class SocketServer extends SocketWorker {
    /**
     * Static, so every SocketServer shares one registry; HashMap is unsynchronized, and
     * registering the same id again replaces the earlier handler.
     */
    private static final HashMap<String, SocketWorker> handlers = new HashMap<>();
    private ServerSocketChannel serverChannel;
    private int port;

    public void registerHandler(String id, SocketWorker handler) {
        handlers.put(id, handler);
    }

    public SocketWorker getHandler(String id) {
        return handlers.get(id);
    }

    /**
     * A FileTransferHandler gets the stopped flag before it is closed; an unknown id gives null,
     * which is not a FileTransferHandler and is passed on to closeQuietly as is.
     */
    public void removeHandler(String id, boolean stopped) {
        SocketWorker handler = getHandler(id);
        if (handler instanceof FileTransferHandler) {
            ((FileTransferHandler) handler).setStopped(stopped);
        }
        Closer.closeQuietly(handler);

        handlers.remove(id);
    }

    public SocketServer(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        // If setup or bind fails, the channel is closed and the loop does not run.
        serverChannel = null;
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            InetSocketAddress socketAddress = new InetSocketAddress(port);
            serverChannel.socket().bind(socketAddress);
            serverChannel.configureBlocking(true);
        } catch (IOException e) {
            e.printStackTrace();
            Closer.closeQuietly(serverChannel);
        }
        // Closing serverChannel from close makes the blocked accept throw; the exception is
        // printed and isOpen then ends the loop, while other IOExceptions are printed and
        // accepting continues.
        while (serverChannel != null && serverChannel.isOpen()) {
            try {
                if (!serverChannel.socket().isBound()) {
                    SystemClock.sleep(100);
                } else {
                    SocketChannel socketChannel = serverChannel.accept();
                    // Each accepted channel is switched to non-blocking before its handler
                    // receives it.
                    socketChannel.configureBlocking(false);
                    socketChannel.socket().setTcpNoDelay(true);
                    BackgroundExecutor.getInstance().execute(new FileTransferHandler(socketChannel, this));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (serverChannel != null) {
            serverChannel.close();
        }
        // Closes every registered handler and then empties the shared map, which affects all
        // SocketServer instances.
        for (Map.Entry<String, SocketWorker> entry : handlers.entrySet()) {
            Closer.closeQuietly(entry.getValue());
        }
        handlers.clear();
    }
}
