/*
 * Joins a Wi-Fi network by name and password. It drops the current connection, removes one saved
 * entry with the same SSID, then adds a fresh configuration from WifiHelper and enables it while
 * disabling the others. It also decides whether a scanned name belongs to a share network, either
 * by decoding it with ShareCodec or by its prefix.
 */
package unnamed;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiConnector {
    public static void connect(WifiManager wifiManager, String ssid, String pwd) {
        connectToNetwork(wifiManager, ssid, pwd);
    }

    private static void connectToNetwork(WifiManager wifiManager, String ssid, String pwd) {
        disconnectCurrent(wifiManager);
        removeSavedNetwork(wifiManager, ssid);
        // create a config and connect
        WifiConfiguration config = WifiHelper.getInstance().createConfig(ssid, pwd, ssid.startsWith("AndroidShare") ? 3 : 1);
        int netId = wifiManager.addNetwork(config);
        wifiManager.disconnect();
        // addNetwork returns -1 on failure, which makes this return false; true as second argument
        // disables every other saved network so the device picks this one.
        boolean result = wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();

        LogUtils.logEvent("jfowjeof", "connect: " + result);
    }

    private static void disconnectCurrent(WifiManager wifiManager) {
        // 当同一个wifi更改了密码之后执行连接，则原来的会使用旧密码连接，如果新密码连接失败，(wifi管理器会一直记录旧密码，连接也因为旧密码连接失败)
        // 先disconn, 再disable，可以清除android已经存在的密码缓冲区, 有效的防止了这种问题
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            wifiManager.disconnect();
            wifiManager.disableNetwork(wifiInfo.getNetworkId());
        }
    }

    private static void removeSavedNetwork(WifiManager wifiManager, String ssid) {
        final List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) return;
        for (final WifiConfiguration item : list) {
            boolean removed = false;
            if (item != null && item.SSID != null) {
                // Saved SSIDs are usually stored in double quotes, so both forms match; only the
                // first match is removed, and saveConfiguration persists that removal.
                if (item.SSID.equals(ssid) || item.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.removeNetwork(item.networkId);
                    wifiManager.saveConfiguration();
                    removed = true;
                }
            }
            if (removed) {
                break;
            }
        }
    }

    public static boolean isShareSsid(String ssid) {
        if (ssid == null) return false;
        //尝试解码wifi名，如果解码成功，也是可连接的wifi
        if (ShareCodec.decodeWifiCode(ssid) != null) {
            return true;
        }
        return ShareSsid.isShareSsid(ssid);
    }
}
