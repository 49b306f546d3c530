/*
 * Static shortcuts that hand out the App singleton as a Context and forward runnables to its
 * UI-thread posting methods, optionally after a delay in milliseconds.
 */
package com.lanmevia.shareit;

import android.content.Context;

public class AppUtils {
    public static Context getAppContext() {
        return App.getInstance();
    }

    public static void postRunnable(Runnable runnable) {
        App.getInstance().postToUi(runnable);
    }

    public static void postRunnableDelayed(Runnable runnable, long delayMs) {
        App.getInstance().postToUiDelayed(runnable, delayMs);
    }
}
