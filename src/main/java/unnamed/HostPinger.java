/*
 * Watches whether a host answers UDP probes and, once three probes in a row have failed, posts
 * onReachable(false) through App.postToUi. After setHost and setListener, start runs a loop that
 * sleeps two seconds, probes the host, and then updates a failure count. That count is shared with
 * resetFailCount under this object's lock. stop interrupts the thread, which leaves the loop at
 * its next check, and a null host stops it the same way.
 */
package unnamed;

import android.os.SystemClock;

import com.lanmevia.shareit.App;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class HostPinger {
    /**
     * 服务器对象
     */
    private String host;
    /**
     * Consecutive failed probes; a successful probe sets it back to 0. Read and written only under
     * this object's monitor.
     */
    private int failCount;
    private Thread pingThread = createPingThread();
    private PingListener listener;

    public void setListener(PingListener listener) {
        this.listener = listener;
    }

    public void setHost(String host) {
        this.host = host;
    }

    private Thread createPingThread() {
        return new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    SystemClock.sleep(2000L);
                    boolean reachable = HostPinger.this.checkReachable();
                    boolean unreachable;
                    synchronized (HostPinger.this) {
                        if (!reachable) {
                            ++HostPinger.this.failCount;
                        } else {
                            HostPinger.this.failCount = 0;
                        }
                        // From the third failure on, the listener is told on every further failed
                        // cycle, not just once, until a probe succeeds or resetFailCount runs;
                        // e.g. failures 3, 4 and 5 each post onReachable(false), and true is never
                        // sent.
                        unreachable = HostPinger.this.failCount >= 3;
                    }

                    if (unreachable) {
                        App.getInstance().postToUi(new Runnable() {
                            public void run() {
                                if (HostPinger.this.listener != null) {
                                    HostPinger.this.listener.onReachable(false);
                                }

                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * A Thread can be started only once, so start drops the current thread and always runs a fresh
     * one.
     */
    public void start() {
        this.stop();
        if (this.pingThread == null) {
            this.pingThread = this.createPingThread();
        }

        this.pingThread.start();
    }

    public void stop() {
        if (this.pingThread != null) {
            this.pingThread.interrupt();
            this.pingThread = null;
        }

    }

    public void resetFailCount() {
        synchronized (this) {
            this.failCount = 0;
        }
    }

    private boolean checkReachable() {
        if (this.host == null) {
            // Marks the ping thread interrupted so the loop ends after this cycle; the false
            // result still counts as a failure.
            Thread.currentThread().interrupt();
            return false;
        } else {
            return this.pingHost();
        }
    }

    private boolean pingHost() {
        byte[] data = "1".getBytes();
        DatagramPacket packet;
        SocketAddress targetAddress = new InetSocketAddress(this.host, 45639);
        packet = new DatagramPacket(data, 0, data.length, targetAddress);
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(10000);
            socket.send(packet);
            // Any datagram arriving within the ten-second timeout counts as reachable, whatever it
            // holds; a timeout throws an IOException and the probe fails.
            socket.receive(new DatagramPacket(new byte[2], 2));
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close();
            }
        }

        return false;
    }

    public interface PingListener {
        void onReachable(boolean reachable);
    }
}
