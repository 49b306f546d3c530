package unnamed;

import android.content.Context;

/**
 * Counts the app's launches: the first call in each process counts one.
 */
public class LaunchTracker {
    private static boolean counted;

    public static synchronized int getLaunchCount(Context context) {
        int count = PrefsUtils.loadInt("launch_count", 0);
        if (!counted) {
            counted = true;
            PrefsUtils.saveInt("launch_count", ++count);
        }
        return count;
    }
}
