/*
 * Holds the application Context in a static field for code that has no Context of its own, such as
 * the socket workers' broadcasts.
 */
package share_files.com.sharesdk;

import android.content.Context;

import unnamed.StoragePaths;

/**
 * App全局Context
 */
public class AppContext {

    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
        // Storage setup runs each time a context is set, and only after the field is assigned, in
        // case it reads the context.
        StoragePaths.initStorage();
    }

    public static Context getContext() {
        return context;
    }


}
