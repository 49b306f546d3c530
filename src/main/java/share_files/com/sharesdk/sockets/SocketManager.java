/*
 * A process-wide singleton that caches strings to be sent over sockets. BluetoothServerThread
 * reads the payload for each Bluetooth client.
 */
package share_files.com.sharesdk.sockets;

/**
 * Socket需要传递的信息缓存
 */

public class SocketManager {

    /**
     * The instance is created eagerly when the class loads, so getInstance never returns null.
     */
    private static SocketManager instance = new SocketManager();

    private String text;
    /**
     * A null payload makes the Bluetooth server close on its next client, so it must be set before
     * clients connect.
     */
    private String payload;

    private SocketManager() {

    }

    public static SocketManager getInstance() {
        return instance;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
