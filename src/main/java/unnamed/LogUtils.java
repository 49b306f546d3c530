/*
 * Writes info-level messages through Android's Log; logEvent ignores its arguments.
 */
package unnamed;

import android.util.Log;

public class LogUtils {
    public static void logEvent(String screenName, String action) {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
