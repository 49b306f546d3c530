package unnamed;

public class LogUtils {
    /**
     * Does nothing; both arguments are discarded.
     */
    public static void logEvent(String screenName, String action) {
    }
}
