/*
 * Builds a Bundle with content_type and item_id from the arguments and passes it, under the event
 * name select_content, to a() on the FirebaseAnalytics instance looked up for App.getInstance() on
 * every call.
 */
package unnamed;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmevia.shareit.App;

public class AnalyticsLogger
{
    private static FirebaseAnalytics getAnalytics()
    {
        return FirebaseAnalytics.getInstance(App.getInstance());
    }

    public static void logContentSelect(String type, String name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        bundle.putString("item_id", name);
        getAnalytics().a("select_content", bundle);
    }
}
