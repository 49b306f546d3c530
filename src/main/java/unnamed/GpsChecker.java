/*
 * Decides whether location services must be on for the caller's role and Android version. check()
 * returns false and stores an ErrorInfo with code -4 when the role needs location and neither GPS
 * nor network location is enabled. Callers read the reason through getError() after a failed
 * check().
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import share_files.com.sharesdk.AppContext;

public class GpsChecker {
    //    1:发送方  2:接收方
    private int mode;
    private ErrorInfo error;

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }

    public GpsChecker(int mode) {
        this.mode = mode;
    }

    /**
     * Network location counts as enabled too, so either provider being on is enough.
     */
    public static boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Mode 1 needs location from API 23 (M) up, modes 2 and 3 from API 26 (O) up, and any other
     * mode always passes. The error is set only on failure, so an error from an earlier failed
     * call is still returned by getError() after a later pass.
     */
    public boolean check() {
        boolean result = true;
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isGpsEnabled()) {
                    result = false;
                    setError(new ErrorInfo(-4, "Sender with and above android M needs gps to detect hotspot nearby"));
                }
            }
        } else if (mode == 2 || mode == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isGpsEnabled()) {
                    result = false;
                    setError(new ErrorInfo(-4, "Receiver with and above android Oreo needs gps to open hotspot"));
                }
            }
        }
        return result;
    }
}
