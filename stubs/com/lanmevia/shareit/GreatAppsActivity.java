// Stand-in for the ad SDK's cross-promotion screen (an ad service, not rebuilt here): it
// promotes no apps, and says so.
package com.lanmevia.shareit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class GreatAppsActivity extends Activity
{
    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity, GreatAppsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("No other apps to show.");
        setContentView(text);
    }
}
