package com.lanmevia.shareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.TabPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.FakeMediaStore;
import unnamed.FileCategoryLoaderTest;
import unnamed.FileUtils;
import unnamed.Item;
import unnamed.SelectionManager;

/**
 * Picking files to send: the tabs of FileSelectActivity list what the phone's package manager and
 * media index hold, ticks fill the shared selection, search adds to it, the sheet removes from it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
    private File storage;
    private FileSelectActivity select;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        storage = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", storage, "Internal", UserHandle.CURRENT, "mounted").build());
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Test
    public void picksFromEveryTabAndSearchAndDropsOneInTheSheet() throws Exception {
        FileCategoryLoaderTest.install("com.example.notes", "Notes", 0);
        File app = new File("/data/app/com.example.notes.apk");
        File apk = media("Download/game.apk");
        // A package archive: the build's own resources APK, which the package manager can parse.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File photo = media("DCIM/Camera/beach.jpg");
        File song = media("Music/rain.mp3");
        File tune = media("Music/melody.mp3");
        media("Movies/party.mp4");
        File report = media("Docs/report.docx");
        File backup = file("Backup/old.dat").getParentFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send).performClick();
        select = Robolectric.buildActivity(FileSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        tick(page(), "Notes");
        subTab(1);
        tick(page(), "game.apk");
        tab(3);
        tick(page(), "beach.jpg");
        tab(4);
        tick(page(), "rain.mp3");
        tab(2);
        tick(page(), "party.mp4");
        tab(1);
        tick(page(), "Documents");
        tick(page(), "report.docx");
        select.onBackPressed();
        tick(page(), "Internal storage");
        tick(page(), "Backup", R.id.checkbox);

        shadowOf(select).clickMenuItem(R.id.search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.input_text)).setText("MELO");
        tick(search.getWindow().getDecorView(), "melody.mp3");
        search.finish();

        select.findViewById(R.id.selected).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        tick(sheet.getWindow().getDecorView(), "party.mp4", R.id.delete);

        assertEquals(keys(app, apk, photo, song, report, backup, tune), selectedKeys());
        assertEquals(select.getString(R.string._selected, 7), ((TextView) select.findViewById(R.id.selected)).getText().toString());
        assertEquals(select.getString(R.string._of_, FileUtils.formatSize(apk.length() + 500), 7), ((TextView) sheet.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aTickedFolderGivesWayToItsOtherFilesWhenOneIsUntickedAndAllTicksEveryRow() throws Exception {
        File snaps = media("DCIM/Snaps/a.jpg").getParentFile();
        File photo = media("DCIM/Snaps/b.jpg");
        File trip = media("Movies/Trip/one.mp4").getParentFile();
        File clip = media("Movies/Trip/two.mp4");
        File song = media("Music/storm.mp3");
        File tune = media("Music/tide.mp3");
        select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();

        tab(3);
        subTab(1);
        tick(page(), "Snaps", R.id.select);
        assertEquals(keys(snaps), selectedKeys());
        tick(page(), "Snaps");
        tick(page(), "a.jpg");
        assertEquals(keys(photo), selectedKeys());

        tab(2);
        subTab(1);
        tick(page(), "Trip", R.id.select);
        assertEquals(keys(photo, trip), selectedKeys());
        tick(page(), "Trip");
        tick(page(), "one.mp4");
        assertEquals(keys(photo, clip), selectedKeys());

        tab(4);
        tick(page(), "storm.mp3");
        View all = page().findViewById(R.id.select);
        all.performClick();
        assertEquals(keys(photo, clip, song, tune), selectedKeys());
        all.performClick();
        assertEquals(keys(photo, clip), selectedKeys());
    }

    @Test
    public void foldersOpenByRowAndCloseByBackCrumbAndHeader() throws Exception {
        file("DCIM/Camera/a.jpg");
        select = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        tab(1);
        tick(page(), "Internal storage");
        tick(page(), "DCIM");
        tick(page(), "Camera");
        assertEquals(List.of("Files", "Internal storage", "DCIM", "Camera"), crumbs());
        tick(page(), "a.jpg");
        assertEquals(1, selectedKeys().size());

        select.onBackPressed();
        assertEquals(List.of("Files", "Internal storage", "DCIM"), crumbs());
        tick(page(), "Camera");
        clickCrumb("Internal storage");
        assertEquals(List.of("Files", "Internal storage"), crumbs());
        tick(page(), "DCIM");
        clickCrumb("Files");
        tick(page(), "Documents");
        select.onBackPressed();
        select.onBackPressed();
        assertTrue(select.isFinishing());
    }

    private List<String> crumbs() {
        layout(page().getRootView());
        List<String> names = new ArrayList<>();
        ViewGroup row = page().findViewById(R.id.child_content);
        for (int i = 0; i < row.getChildCount(); i++) {
            View crumb = row.getChildAt(i);
            names.add(((TextView) (crumb instanceof TextView ? crumb : crumb.findViewById(R.id.name))).getText().toString());
        }
        return names;
    }

    private void clickCrumb(String name) {
        ViewGroup row = page().findViewById(R.id.child_content);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (crumbs().get(i).equals(name)) {
                row.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private static Set<String> keys(File... files) {
        Set<String> keys = new TreeSet<>();
        for (File file : files) {
            keys.add(file.getAbsolutePath());
        }
        return keys;
    }

    private static Set<String> selectedKeys() {
        Set<String> keys = new TreeSet<>();
        for (Item item : SelectionManager.getInstance().getItems()) {
            keys.add(item.getKey());
        }
        return keys;
    }

    private void tab(int index) {
        ((TabLayout) select.findViewById(R.id.tablayout)).getTabAt(index).select();
    }

    private void subTab(int index) {
        ((ViewGroup) page().findViewById(R.id.tabview)).getChildAt(index).performClick();
    }

    private View page() {
        ViewPager pager = select.findViewById(R.id.viewpager);
        return ((TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static void tick(View root, String name) throws InterruptedException {
        tick(root, name, 0);
    }

    /**
     * Taps the row of name (its title, or its file's name) in a list under root once its loader
     * has filled it: the row itself, or the view box inside it.
     */
    private static void tick(View root, String name, int box) throws InterruptedException {
        View[] row = new View[1];
        FakeMediaStore.await(() -> {
            layout(root.getRootView());
            row[0] = find(root, name);
            return row[0] != null;
        });
        (box == 0 ? row[0] : row[0].findViewById(box)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String name) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                Object item = list.getAdapter() instanceof BaseListAdapter
                        ? ((BaseListAdapter<?>) list.getAdapter()).getItem(list.getChildAdapterPosition(child)) : null;
                if (shows(child, name) || item instanceof Item && ((Item) item).getKey().endsWith("/" + name)) {
                    return child;
                }
            }
            // Brings a row the list holds but does not show into view for the next look.
            for (int i = 0; list.getAdapter() instanceof BaseListAdapter && i < list.getAdapter().getItemCount(); i++) {
                Object item = ((BaseListAdapter<?>) list.getAdapter()).getItem(i);
                if (item instanceof Item && ((Item) item).getKey().endsWith("/" + name)) {
                    list.scrollToPosition(i);
                }
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String name) {
        if (view instanceof TextView) {
            return name.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(exactly(480), exactly(1600));
        root.layout(0, 0, 480, 1600);
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private File media(String path) throws Exception {
        File file = file(path);
        FakeMediaStore.files.add(file);
        return file;
    }

    private File file(String path) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        return file;
    }
}
