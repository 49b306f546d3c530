/*
 * Sends one command string to a host and port as a single request. The command is followed by the
 * "_end_" marker, and the sender then waits for the receiver's acknowledgement before the socket
 * is closed. This is the client side of the protocol that CommandReceiver serves.
 */
package share_files.com.sharesdk.sockets;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import unnamed.Closer;

/**
 * 命令发送
 */
public class CommandSender extends SocketWorker {

    private String host;
    private String data;
    private Socket socket;
    private BufferedOutputStream output;
    private int port;

    public CommandSender(String host, int port, String cmd) {
        this.host = host;
        data = cmd;
        this.port = port;
    }

    /**
     * Closing from another thread, as stopAll does, interrupts a pending connect or read. Before
     * run has created the socket, it does nothing.
     */
    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        // Connect is called without a timeout.
        socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port));
            output = new BufferedOutputStream(socket.getOutputStream());
            sendData(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Closer.closeQuietly(socket);
        }
    }

    void sendData(String json) throws IOException {
        // The marker lets CommandReceiver tell a complete command from a truncated one. For
        // example, "play" is sent as "play_end_".
        String data = json + "_end_";

        // When output is null, nothing is sent.
        if (output == null) {
            return;
        }

        output.write(data.getBytes());
        output.flush();
        // Half-closing signals end of stream, which ends CommandReceiver's read-until-EOF loop.
        // Without it, both sides would wait forever.
        socket.shutdownOutput();
        // Blocks until the first reply byte or end of stream arrives. The rest of "_ok_" is not
        // checked.
        socket.getInputStream().read();
    }
}
