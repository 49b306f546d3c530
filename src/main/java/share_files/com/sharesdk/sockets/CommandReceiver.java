/*
 * Handles one accepted command connection. It reads the whole request until the peer closes its
 * output, checks for the "_end_" marker, passes the command to SocketHub.inbound and answers
 * "_ok_". CommandSender is the matching client. It shuts down its output after writing, which is
 * what ends the read loop here.
 */
package share_files.com.sharesdk.sockets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Command Receiver
 */
public class CommandReceiver extends SocketWorker {

    private byte[] buffer = new byte[1024];
    private Socket socket;
    private BufferedInputStream input;

    /**
     * Socket options and the input stream are set up here. If getInputStream fails, the exception
     * is only printed and input stays null.
     */
    public CommandReceiver(Socket socket) {
        this.socket = socket;
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            input = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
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
            readCommand();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The socket is closed after every request, whether or not the command was valid.
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void readCommand() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len;
        // Reading continues until end of stream, so a peer that never shuts down its output keeps
        // this worker blocked.
        while ((len = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        String buf = bytes.toString();
        // Data without the marker is dropped silently, and no reply is sent. For "play_end_", the
        // command "play" is dispatched.
        if (buf.toString().endsWith("_end_")) {
            String cmd = buf.toString().substring(0, buf.toString().length() - "_end_".length());
            // Listeners run on this worker thread before the reply is sent, so the sender waits
            // while they run.
            SocketHub.inbound.receive(cmd);
            OutputStream out = socket.getOutputStream();
            out.write("_ok_".getBytes());
            out.flush();
            // The half-close tells the sender's blocking read that the reply is complete.
            socket.shutdownOutput();
        }
    }
}
