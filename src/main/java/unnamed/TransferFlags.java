/*
 * Holds one process-wide boolean flag, false until some code sets it.
 */
package unnamed;

public class TransferFlags {

    public static boolean enabled;

}
