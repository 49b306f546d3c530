/*
 * Checks the WRITE_SETTINGS grant that receivers need on some Android versions. check() returns
 * false and records ErrorInfo code -6 when the grant is missing.
 */
package unnamed;

import android.os.Build;
import android.provider.Settings;

import share_files.com.sharesdk.AppContext;

public class WriteSettingsChecker {
    //    1:发送方 2、3:接收方
    private int mode;
    private ErrorInfo error;

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }

    public WriteSettingsChecker(int mode) {
        this.mode = mode;
    }

    /**
     * Below API 23 the grant is not checked, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(AppContext.getContext())) {
                result = false;
            }
        }

        return result;
    }

    public boolean check() {
        boolean result = true;
        if (mode == 2 || mode == 3) {
            // Only API 23 through 25 (M to N_MR1) are checked. For example, on API 22 or API 26
            // check() returns true whatever the setting, and mode 1 is never checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if (!canWriteSettings()) {
                    result = false;
                    setError(new ErrorInfo(-6, "Receiver between android M and N needs Write setting permission to open hotspot"));
                }
            }

        }

        return result;
    }
}
