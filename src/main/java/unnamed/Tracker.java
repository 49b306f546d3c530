/*
 * report ignores both arguments and does nothing.
 */
package unnamed;

public class Tracker {
    public static void report(String event, String value) {}
}
