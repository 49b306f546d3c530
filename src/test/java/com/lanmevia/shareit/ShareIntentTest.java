package com.lanmevia.shareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import unnamed.FakeMediaStore;
import unnamed.Item;
import unnamed.PrefsUtils;
import unnamed.SelectionManager;

/**
 * Sharing files in from another app: the splash screen turns the shared URIs into the selection and
 * opens the choice between sending in the app and web share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        PrefsUtils.saveInt("profile", 2);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void twoSharedFilesReachTheChoiceSelectedAndPrivateOnesStayOut() throws Exception {
        File photo = file(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        File report = file(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        FakeMediaStore.files.add(report);
        File secret = file(app.getFilesDir(), "secret.txt");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(photo));
        uris.add(Uri.parse("content://media/external/file/7"));
        uris.add(Uri.fromFile(secret));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // What the system does with a shared stream before delivering the intent.
        send.migrateExtraStreamToClipData(app);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EntrySelectActivity.class.getName(), next.getComponent().getClassName());

        EntrySelectActivity entry = Robolectric.buildActivity(EntrySelectActivity.class, next).setup().get();
        Set<String> keys = new TreeSet<>();
        for (Item item : SelectionManager.getInstance().getItems()) {
            keys.add(item.getKey());
        }
        assertEquals(new TreeSet<>(Set.of(photo.getAbsolutePath(), report.getAbsolutePath())), keys);

        entry.findViewById(R.id.inshare).performClick();
        assertTrue(shadowOf(entry).getNextStartedActivity().getBooleanExtra("entry", false));
        entry.findViewById(R.id.webshare).performClick();
        assertEquals(WebShareExpActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    private static File file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        return file;
    }
}
