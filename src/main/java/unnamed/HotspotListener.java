/*
 * Callbacks fired when a hotspot opens, with its name and password, and on a closed status.
 */
package unnamed;

public interface HotspotListener {
    void onHotspotOpened(String ssid, String password);

    void clearCurrentActivity();
}
