package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheDirectoryProvider {

    public static File getDirectory(Context context) {
        return context.getCacheDir();
    }

    /**
     * Copies until the end of in. A read or write failure stops the copy and is only printed.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8 * 1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
