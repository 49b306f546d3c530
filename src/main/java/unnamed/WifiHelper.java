/*
 * Wraps the system WifiManager for the sharing code. It switches wifi on and off, scans, holds a
 * wifi lock, forgets the current network, reads this device's and the gateway's address, and
 * builds network configurations. It is a lazy singleton whose constructor reads the context given
 * to init, so init must run before the first getInstance. The share.host system property, when
 * set, overrides both address lookups.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

public class WifiHelper {
    /**
     * 获取Wifi操作对象
     */
    private final WifiManager wifiManager;
    private static WifiHelper instance;
    private static Context appContext;
    /**
     * Wifi锁
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * A system property, unset on a phone. When set, it is both this device's and the peer's
     * address, e.g. 127.0.0.1 to run the sending and the receiving side on one machine.
     */
    public static final String HOST_SETTING = "share.host";

    /**
     * Throws NullPointerException if init has not supplied a context.
     */
    private WifiHelper() {
        this.wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiHelper getInstance() {
        if (instance == null) {
            instance = new WifiHelper();
        }
        return instance;
    }

    /**
     * acquireWifiLock
     */
    public void acquireLock() {
        // Each call creates a new lock. A second acquireLock replaces the stored one and
        // releaseLock releases only the latest, so pair each acquire with one release.
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, this.getClass().getSimpleName());
        this.wifiLock.acquire();
    }

    /**
     * releaseWifiLock
     */
    public void releaseLock() {
        // Does nothing when no lock is held; clearing the field lets the next acquireLock start
        // over.
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
        }
    }


    public static void init(Context context) {
        appContext = context;
        // A new context (a new application) gets a new instance on the next getInstance.
        instance = null;
    }

    //打开wifi
    public void enableWifi() {
        // The system call is made only when the state differs; an exception it throws is printed
        // and the method returns normally.
        if (!wifiManager.isWifiEnabled()) {
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //关闭wifi
    public void disableWifi() {
        if (wifiManager.isWifiEnabled()) {
            try {
                wifiManager.setWifiEnabled(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Asks for a scan; the results arrive with the SCAN_RESULTS_AVAILABLE broadcast.
     */
    public void startScan() {
        wifiManager.startScan();
    }

    //判读wifi是否打开
    public boolean isWifiEnabled() {
        boolean bRet = wifiManager.isWifiEnabled();
        return bRet;
    }

    public void forgetCurrentNetwork() {
        if (wifiManager.isWifiEnabled()) {
            // getSSID usually returns the quoted name, which matches the quoted SSID that
            // createConfig stores, so networks added through it are found.
            WifiConfiguration config = findConfiguredNetwork(wifiManager.getConnectionInfo().getSSID());
            if (config != null) {
                wifiManager.disableNetwork(config.networkId);
                wifiManager.removeNetwork(config.networkId);
                wifiManager.saveConfiguration();
            }

            // Disconnects even when no saved configuration matched.
            wifiManager.disconnect();
        }

    }

    /**
     * 获取本机IP
     */
    public String getIpAddress() {
        if (System.getProperty(HOST_SETTING) != null) {
            return System.getProperty(HOST_SETTING);
        }
        int ip = wifiManager.getDhcpInfo().ipAddress;
        String ret = ApkFileFilter.intToIp(ip);
        return ret;
    }

    /**
     * 获取网关地址
     */
    public String getGatewayAddress() {
        if (System.getProperty(HOST_SETTING) != null) {
            return System.getProperty(HOST_SETTING);
        }
        int gateway = wifiManager.getDhcpInfo().gateway;
        String gatewayString = ApkFileFilter.intToIp(gateway);
        if (gatewayString.equals("127.0.0.1")) {
            gatewayString = "192.168.43.1";
        }

        return gatewayString;
    }

    /**
     * One above the highest priority among saved networks, never below 1 because the search starts
     * at 0. For example, priorities 3 and 7 give 8, an empty list gives 1 and a null list gives 0.
     */
    private int nextPriority() {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) {
            return 0;
        }

        int priority = 0;
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            WifiConfiguration config = (WifiConfiguration) iterator.next();
            if (config != null && priority < config.priority) {
                priority = config.priority;
            }
        }

        ++priority;
        return priority;
    }

    /**
     * A security value of 1 is open, 2 is WEP with the password as key 0, and 3 is WPA/WPA2 PSK.
     * Any other value yields a config holding only the quoted SSID. Only the open case gets a
     * priority, and all three set hiddenSSID.
     */
    public WifiConfiguration createConfig(String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        // Literal SSIDs, passwords and WEP keys are wrapped in double quotes as WifiConfiguration
        // expects; unquoted values would be read as hex.
        config.SSID = "\"" + ssid + "\"";
        if (security == 1) {
            config.priority = this.nextPriority();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.hiddenSSID = true;

        }

        if (security == 2) {
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        }

        if (security == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }

        return config;
    }

    /**
     * Exact string match, so ssid must be in the same quoted form as stored. Returns the first
     * match, or null when nothing matches or the list is unavailable.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) {
            return null;
        }

        for (int i = 0; i < list.size(); ++i) {
            WifiConfiguration config = (WifiConfiguration) list.get(i);
            if (config != null && config.SSID != null && config.SSID.equals(ssid)) {
                return config;
            }
        }

        return null;
    }

}
