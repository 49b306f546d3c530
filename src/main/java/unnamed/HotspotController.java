/*
 * Contract for opening and closing a hotspot and reading its current name and password.
 */
package unnamed;

public interface HotspotController {
    void open(String ssid, String password);

    void close();

    String getSsid();

    String getPassword();
}
