package com.lanmevia.shareit;

import static com.lanmevia.shareit.Screens.frames;
import static com.lanmevia.shareit.Screens.next;
import static com.lanmevia.shareit.Screens.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.server.HotspotService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PrefsUtils;

/**
 * The app's start from the launcher: the first run asks for a name and avatar, which the home
 * screen's drawer shows and the receiver's hotspot name carries; later starts go straight home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunSavesTheProfileThatHomeAndTheHotspotNameShow() {
        launch();
        ProFileActivity profile = next(ProFileActivity.class);
        EditText name = profile.findViewById(R.id.name);

        // An empty name is refused: the screen stays and nothing is saved.
        name.setText("");
        profile.findViewById(R.id.save).performClick();
        assertFalse(profile.isFinishing());
        assertEquals(-1, PrefsUtils.loadInt("profile", -1));

        RecyclerView avatars = profile.findViewById(R.id.recyclerview);
        avatars.measure(0, 0);
        avatars.layout(0, 0, 1000, 1000);
        avatars.findViewHolderForAdapterPosition(3).itemView.performClick();
        name.setText("Robin");
        profile.findViewById(R.id.save).performClick();

        MainActivity main = next(MainActivity.class);
        assertEquals("Robin", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals((int) AvatarList.avatarIds.get(3),
                shadowOf(((ImageView) main.findViewById(R.id.header)).getDrawable()).getCreatedFromResId());

        // The receiver's hotspot is named after the profile.
        Robolectric.buildActivity(WaitingActivity.class).setup();
        Intent open = startedService(HotspotService.class);
        assertEquals("Robins-/t_3", new String(Base64.decode(open.getStringExtra("ssid"), Base64.DEFAULT)));
    }

    @Test
    public void laterStartsGoStraightHome() {
        PrefsUtils.saveInt("profile", 2);
        launch();
        MainActivity main = next(MainActivity.class);
        // The action bar's home button opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    private static void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
