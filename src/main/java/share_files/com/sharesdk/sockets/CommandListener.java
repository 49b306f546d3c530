/*
 * Callback that SocketHub's inbound dispatcher calls with each received command, with the trailing
 * "_end_" marker already removed.
 */
package share_files.com.sharesdk.sockets;

/**
 * Command的Listener
 */
public interface CommandListener {

    void onCommand(String cmd);
}
