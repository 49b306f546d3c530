/*
 * Answers every UDP datagram arriving on port 45639 with the one-byte reply "1", sent back to the
 * sender's address on a worker thread. start spawns that thread to run the receive loop. stop
 * interrupts it and closes the socket, which unblocks receive with an exception that ends the
 * loop.
 */
package com.lanmevia.shareit.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpResponder implements Runnable {

    /**
     * The worker thread writes this field and stop reads it from another thread, hence volatile.
     */
    private volatile DatagramSocket socket;
    private Thread thread;

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        try {
            socket = new DatagramSocket(45639);
        } catch (SocketException e) {
            e.printStackTrace();
            stop();
            return;
        }
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Content is ignored, and datagrams longer than two bytes are truncated.
                DatagramPacket dp = new DatagramPacket(new byte[2], 2);
                socket.receive(dp);
                byte[] msg = "1".getBytes();
                DatagramPacket response = new DatagramPacket(msg, msg.length, dp.getSocketAddress());
                // The reply leaves from a fresh ephemeral port, not from 45639.
                DatagramSocket replySocket = new DatagramSocket();
                try {
                    replySocket.send(response);
                } finally {
                    replySocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                stop();
                break;
            }
        }
        // A stop before the loop's first turn leaves the socket open otherwise.
        socket.close();
    }
}
