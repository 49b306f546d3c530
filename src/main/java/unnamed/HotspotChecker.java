/*
 * Decides whether the Wi-Fi hotspot must be off before the chosen mode can proceed.
 * checkHotspotState asks isHotspotEnabled, which probes the WifiManager by reflection. When it
 * refuses, it stores an ErrorInfo with code -3 for getResult. The WifiManager is taken from the
 * application context once, at construction.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

import share_files.com.sharesdk.AppContext;

public class HotspotChecker {
    private final WifiManager wifiManager;
    private int type;
    private ErrorInfo result;

    public HotspotChecker(int type) {
        this.type = type;
        this.wifiManager = (WifiManager) AppContext.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isHotspotEnabled() {
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean checkHotspotState() {
        if (type == 1) {
            if (Build.VERSION.SDK_INT >= 26 && isHotspotEnabled()) {
                setResult(new ErrorInfo(-3, "Android Oreo and above needs to close hotspot manually"));
                return false;
            }
            return true;
        } else if(type == 4) {
            return true;
        }

        // the remaining types need the hotspot closed so the access point can be recreated
        if (Build.VERSION.SDK_INT >= 26 && isHotspotEnabled()) {
            setResult(new ErrorInfo(-3, "Android Oreo and above needs to close hotspot manually" +
                    " so that we can recreate Access point"));
            return false;
        }
        return true;
    }

    public void setResult(ErrorInfo result) {
        this.result = result;
    }

    public ErrorInfo getResult() {
        return result;
    }
}
