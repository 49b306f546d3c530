/*
 * Reports whether Wi-Fi is on for the roles that need it. check() returns false and stores
 * ErrorInfo code -1 when it is off, and getError() returns that error afterwards.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import share_files.com.sharesdk.AppContext;

public class WifiChecker {
    //    1:发送方 2、3:接收方
    private int mode;
    private ErrorInfo error;

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }

    public WifiChecker(int mode) {
        this.mode = mode;
    }

    /**
     * Reads only whether the Wi-Fi radio is switched on; being connected to a network is not
     * required.
     */
    public boolean isWifiEnabled2() {
        WifiManager manager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return manager.isWifiEnabled();
    }

    /**
     * Only modes 1 and 4 are checked; modes 2, 3 and any other value always pass. A recorded error
     * is not cleared by a later successful call.
     */
    public boolean check() {
        boolean result = true;
        if (mode == 1) {
            if (!isWifiEnabled2()) {
                result = false;
                setError(new ErrorInfo(-1, "Wifi did not open"));
            }
        } else if (mode == 4) {
            if (!isWifiEnabled2()) {
                result = false;
                setError(new ErrorInfo(-1, "Wifi did not open"));
            }
        }

        return result;
    }
}
