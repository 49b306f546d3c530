/*
 * Toggles the keep-screen-on window flag for a live activity and creates partial wake locks for
 * transfers.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;

public class ScreenUtils {
    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        // Null or finishing activities are skipped.
        if ((activity == null) || (activity.isFinishing()))
            return;
        Window window = activity.getWindow();

        // 128 = FLAG_KEEP_SCREEN_ON
        if (keepOn) {
            window.addFlags(128);
        } else {
            window.clearFlags(128);
        }

    }

    /**
     * The lock is returned unacquired, tagged "Transfer:" plus tagName, and the caller must
     * acquire and release it.
     */
    public static PowerManager.WakeLock createWakeLock(Context context,
                                                       String tagName) {
        PowerManager pm = (PowerManager) context.getApplicationContext()
                .getSystemService("power");

        // 1 = PARTIAL_WAKE_LOCK
        return pm.newWakeLock(1, "Transfer:" + tagName);
    }
}
