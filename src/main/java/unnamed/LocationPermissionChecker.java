/*
 * Checks that the app holds the coarse-location permission when the caller's role and Android
 * version require it. check() returns false and records an ErrorInfo with code -5 on failure,
 * which getError() then returns.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import share_files.com.sharesdk.AppContext;

public class LocationPermissionChecker {
    //    1: 发送方 2: 接收方
    private int mode;
    private ErrorInfo error;

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }

    public LocationPermissionChecker(int mode) {
        this.mode = mode;
    }

    private boolean hasLocationPermission() {
        // Only ACCESS_COARSE_LOCATION is consulted; the fine-location permission is not looked at.
        int res = ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean result = true;
        if (res != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        return result;
    }

    /**
     * Mode 1 needs the permission from API 23 (M) up and mode 4 never does. Every other mode,
     * including 2, 3 and unknown values, needs it from API 26 (O) up. A failure stays recorded
     * after later successful calls, because nothing clears the error.
     */
    public boolean check() {
        boolean result = true;
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasLocationPermission()) {
                    result = false;
                    setError(new ErrorInfo(-5, "Sender with and above android M needs location permission"));
                }
            }
        } else if (mode == 4) {
            //  模式 4 无需检查
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!hasLocationPermission()) {
                    result = false;
                    setError(new ErrorInfo(-5, "Receiver with and above android Oreo needs location permission"));
                }
            }
        }

        return result;
    }
}
