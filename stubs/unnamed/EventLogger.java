// Stand-in for the ad SDK's event log that AdLoader reports to (an analytics service, not
// rebuilt here): there is no server, so each event is written to the log.
package unnamed;

import android.util.Log;

public class EventLogger
{
    public static void log(String event, String placement, boolean option)
    {
        Log.i("EventLogger", event + " " + placement + " " + option);
    }
}
