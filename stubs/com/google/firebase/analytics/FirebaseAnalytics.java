// Stand-in for Firebase Analytics (Google's SDK is not served here): there is no analytics
// server, so each event is written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    /**
     * Logs the event (AnalyticsLogger.logContentSelect).
     */
    public void a(String event, Bundle params)
    {
        Log.i("FirebaseAnalytics", event + " " + params);
    }
}
