/*
 * Reports current JVM heap total and free bytes, converted to megabytes.
 */
package unnamed;

public class MemoryUtils {

    public static float getTotalMemoryMb() {
        return Runtime.getRuntime().totalMemory() / 1024f / 1024f;
    }

    public static float getFreeMemoryMb() {
        return Runtime.getRuntime().freeMemory() / 1024f / 1024f;
    }
}
