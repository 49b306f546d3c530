package com.lanmevia.shareit;

import static com.lanmevia.shareit.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevia.shareit.bean.TaskRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.LocaleUtil;
import unnamed.PrefsUtils;
import unnamed.StoragePaths;
import unnamed.TransferDatabase;

/**
 * The settings, opened from the home screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The ad stand-in's start.
        }
    }

    private SettingActivity open() {
        home.get().findViewById(R.id.setting).performClick();
        return next(SettingActivity.class);
    }

    @Test
    public void aChosenLanguageBringsTheScreensBackInIt() {
        SettingActivity settings = open();
        settings.findViewById(R.id.language_pane).performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(36, languages.getCount());
        assertEquals("Deutsch", languages.getItemAtPosition(7));
        shadowOf(languages).performItemClick(7);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isFinishing());
        SettingActivity again = next(SettingActivity.class);
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", ((TextView) again.findViewById(R.id.language)).getText().toString());
        assertEquals("Einstellungen", again.getSupportActionBar().getTitle().toString());
        // Home is made again in the new language when it comes back.
        home.pause().stop().restart().start().resume();
        assertEquals("de", home.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // It asks to be made again, which Robolectric leaves to the test: its texts are German.
        assertEquals("Senden", text(home.recreate().get(), R.id.send));
    }

    @Test
    public void everyTranslationKeepsTheFormatArgumentsOfTheDefault() throws Exception {
        Map<String, List<String>> defaults = formatArguments(new File("src/main/res/values/strings.xml"));
        File[] translations = new File("src/main/res").listFiles((dir, name) -> name.startsWith("values-"));
        assertEquals(LocaleUtil.languageNames.length - 1, translations.length);
        for (File folder : translations) {
            for (Map.Entry<String, List<String>> string : formatArguments(new File(folder, "strings.xml")).entrySet()) {
                assertEquals(folder.getName() + " " + string.getKey(), defaults.get(string.getKey()), string.getValue());
            }
        }
    }

    /** Each string's format arguments (%1$s, %d, ...), by name; the files hold a string a line. */
    private static Map<String, List<String>> formatArguments(File strings) throws Exception {
        Map<String, List<String>> arguments = new HashMap<>();
        for (String line : Files.readAllLines(strings.toPath())) {
            Matcher string = Pattern.compile("<string name=\"(\\w+)\">(.*)</string>").matcher(line);
            if (string.find()) {
                List<String> found = new ArrayList<>();
                for (Matcher argument = Pattern.compile("%(\\d+\\$)?[sdf]").matcher(string.group(2)); argument.find(); ) {
                    found.add(argument.group());
                }
                Collections.sort(found);
                arguments.put(string.group(1), found);
            }
        }
        return arguments;
    }

    @Test
    public void anSdCardCanBeChosenToSaveTo() throws Exception {
        SettingActivity internalOnly = open();
        assertEquals(View.GONE, internalOnly.findViewById(R.id.save_path).getVisibility());
        assertFalse(internalOnly.findViewById(R.id.storage).isEnabled());

        // An SD card is put in: the app's folder on it is where received files may go.
        File card = app.getExternalFilesDir(null);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sd", card, "SD card", UserHandle.CURRENT, "mounted").setIsRemovable(true).build());
        SettingActivity settings = open();
        settings.findViewById(R.id.save_path).performClick();
        ListView places = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, places.getCount());
        shadowOf(places).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrefsUtils.loadInt("storage", 0));
        assertEquals(card.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path)).getText().toString());
        assertEquals(card.getAbsolutePath(), StoragePaths.getStorageRoot());
    }

    @Test
    public void totalsCountFinishedTransfersWhoseFilesAreStillThere() throws Exception {
        File kept = File.createTempFile("kept", ".bin");
        TransferDatabase db = new TransferDatabase();
        db.insert(record(kept, 2, 1, 2048));                          // sent
        db.insert(record(kept, 2, 2, 3 * 1024 * 1024));               // received
        db.insert(record(kept, 1, 2, 5000));                          // unfinished
        db.insert(record(new File(kept + ".gone"), 2, 1, 7000));      // deleted since
        SettingActivity settings = open();
        for (long end = System.currentTimeMillis() + 5000; !"2".equals(text(settings, R.id.file_count))
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2", text(settings, R.id.file_count));
        assertEquals("2KB", text(settings, R.id.sent_size) + text(settings, R.id.send_unit));
        assertEquals("3.0MB", text(settings, R.id.receive_size) + text(settings, R.id.rec_unit));
        assertEquals(app.getString(R.string.version) + ":1.0", text(settings, R.id.version));
    }

    @Test
    public void rowsEditTheProfileSendFeedbackShareTheAppAndShowThePolicyAndBatteryGuide() {
        SettingActivity settings = open();
        settings.findViewById(R.id.edit).performClick();
        ProFileSettingActivity profile = next(ProFileSettingActivity.class);
        ((EditText) profile.findViewById(R.id.name)).setText("Kim");
        profile.findViewById(R.id.save).performClick();
        assertTrue(profile.isFinishing());
        settings.onResume();
        assertEquals("Kim", text(settings, R.id.name));

        settings.findViewById(R.id.feedback_pane).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        View submit = feedback.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(submit.isEnabled());
        ((EditText) feedback.findViewById(R.id.suggest_feedback_et)).setText("More themes");
        assertTrue(submit.isEnabled());
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("More themes"));

        settings.findViewById(R.id.share_pane).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());

        settings.findViewById(R.id.policy).performClick();
        WebActivity policy = next(WebActivity.class);
        assertTrue(shadowOf(findWebView(policy)).getLastLoadedUrl().contains("policy"));

        assertEquals(View.VISIBLE, settings.findViewById(R.id.battery).getVisibility());
        settings.findViewById(R.id.set_battery).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private static TaskRecord record(File file, int state, int type, long size) {
        TaskRecord record = new TaskRecord();
        record.name = file.getAbsolutePath();
        record.path = file.getName();
        record.kind = state;
        record.state = type;
        record.totalSize = size;
        record.doneSize = size;
        record.createTime = System.currentTimeMillis();
        return record;
    }

    private static WebView findWebView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
