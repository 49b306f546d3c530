package com.lanmevia.shareit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the app in Robolectric from the manifest's launcher, as
 * Android would, and prints each screen it reaches with its visible texts. On the profile screen
 * it gives a name and saves. Not a test: the normal test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launcher);
        while (screen != null) {
            if (screen instanceof ProFileActivity) {
                ((EditText) screen.findViewById(R.id.name)).setText("Robin");
                System.out.println("  (gives the name \"Robin\" and taps save)");
                screen.findViewById(R.id.save).performClick();
            } else if (screen instanceof MainActivity) {
                DrawerLayout drawer = screen.findViewById(R.id.drawer);
                shadowOf(screen).clickMenuItem(android.R.id.home);
                Screens.frames(drawer);
                System.out.println("  (taps the action bar's home button" + (drawer.isDrawerOpen(Gravity.START) ? ", which opens the drawer)" : "; the drawer stays shut)"));
                print(drawer.getChildAt(1));
            }
            // The splash moves on after its timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Robolectric hands the started intents back newest first.
            LinkedList<Intent> started = new LinkedList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.addFirst(next);
            }
            screen = null;
            for (Intent next : started) {
                Activity activity = open(next);
                if (!activity.isFinishing()) {
                    screen = activity;
                }
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishes)" : ""));
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
