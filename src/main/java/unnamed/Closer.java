package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class Closer {

    /**
     * Closes sockets, streams, channels and cursors; null is ignored and a failure is only printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
