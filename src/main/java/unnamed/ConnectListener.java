/*
 * Callbacks reporting whether joining a network by name and password succeeded or failed.
 */
package unnamed;

public interface ConnectListener {
    void onConnected(String ssid, String pwd);

    void onConnectFailed(String ssid, String pwd);
}
