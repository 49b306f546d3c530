package com.lanmevia.shareit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.TabPagerAdapter;
import com.lanmevia.shareit.bean.TaskRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.task.Task;
import unnamed.FakeMediaStore;
import unnamed.PrefsUtils;
import unnamed.StoragePaths;
import unnamed.TransferDatabase;

/**
 * The transfer history: records written at the end of a transfer, as the sender and the receiver
 * write them, shown by type and direction, opened, installed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private File outbox;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        outbox = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outbox");
    }

    @Test
    public void eachTabListsItsRecordsInTheirDirection() throws Exception {
        writeTransfers();
        HistoryActivity history = openHistory();

        String[][] received = {{"r.mp4", "r.apk", "r.mp3", "r.jpg", "r.pdf", "r.dir"}, {"r.apk"}, {"r.mp4"},
                {"r.mp3"}, {"r.jpg"}, {"r.pdf", "r.dir"}};
        for (int tab = 0; tab < received.length; tab++) {
            assertEquals(sorted(received[tab]), sorted(rows(history, tab, false)));
            assertEquals(sorted(received[tab]).replace("r.", "s."), sorted(rows(history, tab, true)));
        }
        assertEquals("[part.zip]", rows(history, 6, false).toString());
    }

    // The screen has the size that row() lays the lists out in, so a pressed row stays on it.
    @Test
    @Config(qualifiers = "w480dp-h2400dp")
    public void rowsOpenInstallAndDeleteAndTheListsKeepFollowing() throws Exception {
        writeTransfers();
        HistoryActivity history = openHistory();

        row(list(history, 2, false), "r.mp4").performClick();
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("/r.mp4"));

        // The APK waits for the "install unknown apps" grant, then opens in the installer.
        row(list(history, 1, false), "r.apk").performClick();
        Intent settings = shadowOf(history).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(history).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Select by a long press, delete from the bottom pane: file and record go.
        RecyclerView all = list(history, 0, false);
        row(all, "r.mp4").performLongClick();
        screen(history, 0).getView().findViewById(R.id.delete_file).performClick();
        confirm();
        FakeMediaStore.await(() -> !rows(all).contains("r.mp4"));
        assertFalse(new File(StoragePaths.getFilesDir(), "r.mp4").exists());
        assertEquals(0, new TransferDatabase().queryWhere("_name=?", new String[]{"r.mp4"}).size());

        // A delete in another list reaches this one too.
        RecyclerView apps = list(history, 1, false);
        row(apps, "r.apk").findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        FakeMediaStore.await(() -> !rows(all).contains("r.apk"));
        assertEquals("[]", rows(apps).toString());
        assertEquals(sorted(new String[]{"r.mp3", "r.jpg", "r.pdf", "r.dir"}), sorted(rows(all)));

        // A long press selects a row, and lifting the finger leaves it selected.
        RecyclerView songs = list(history, 3, false);
        longPress(row(songs, "r.mp3"));
        assertTrue(((CompoundButton) row(songs, "r.mp3").findViewById(R.id.select)).isChecked());
    }

    @Test
    public void aDaySelectedTogetherIsClearedFromTheHistoryKeepingItsFiles() throws Exception {
        writeTransfers();
        HistoryActivity history = openHistory();
        RecyclerView sentFiles = list(history, 5, true);
        shadowOf(history).clickMenuItem(R.id.select_more);
        // While it selects, the screen keeps its tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) history.findViewById(R.id.tablayout)).getChildAt(0);
        assertFalse(tabs.getChildAt(0).isEnabled());
        row(sentFiles, "s.pdf");
        // The day's header selects each of its records.
        sentFiles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select).performClick();
        View pane = screen(history, 5).getView();
        // A sent folder is the sender's own: its record can be cleared, it cannot be deleted here.
        assertFalse(pane.findViewById(R.id.delete_file).isEnabled());
        pane.findViewById(R.id.clear_history).performClick();
        confirm();
        FakeMediaStore.await(() -> rows(sentFiles).isEmpty());
        assertTrue(tabs.getChildAt(0).isEnabled());
        assertEquals(0, new TransferDatabase().queryWhere("_type=? and _media_type>?", new String[]{"1", "4"}).size());
        assertTrue(new File(outbox, "s.pdf").exists() && new File(outbox, "s.dir").exists());

        // An unfinished file is deleted from its row.
        RecyclerView unfinished = list(history, 6, false);
        row(unfinished, "part.zip").findViewById(R.id.delete).performClick();
        confirm();
        FakeMediaStore.await(() -> rows(unfinished).isEmpty());
        assertFalse(new File(StoragePaths.getFilesDir(), "part.zip").exists());
    }

    @Test
    public void afterAReceiveTheResultListsJustItsFilesAndLeadsToTheHistory() throws Exception {
        write(received(file(new File(StoragePaths.getFilesDir()), "old.txt"), 2));
        Thread.sleep(5);
        // A receive of three files, one lost: its start time, its records as each file ends, then
        // the totals.
        PrefsUtils.saveLong("cur_time_stamp", System.currentTimeMillis());
        write(received(file(new File(StoragePaths.getFilesDir()), "r.apk"), 2));
        File dir = new File(StoragePaths.getFilesDir(), "r.dir");
        file(dir, "a.txt");
        write(received(dir, 2));
        write(received(file(new File(StoragePaths.getFilesDir()), "lost.zip"), -2));
        PrefsUtils.saveLong("trans_size", 200);
        PrefsUtils.saveLong("speed", 100);
        PrefsUtils.saveInt("task_count", 3);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CompleteActivity.class.getName(), intent.getComponent().getClassName());
        CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class, intent).setup().get();
        FakeMediaStore.await(() -> true);
        // The remote values the home screen fetched ask for the rate prompt (rate type 2 unless set
        // otherwise).
        assertTrue(PrefsUtils.loadBoolean("_showed", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView list = complete.findViewById(R.id.recyclerview);
        assertEquals(sorted(new String[]{"r.apk", "r.dir"}), sorted(rows(list)));
        row(list, "r.dir").findViewById(R.id.open).performClick();
        assertEquals(OpenDirActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
        row(list, "r.apk").findViewById(R.id.open).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(complete).getNextStartedActivity().getAction());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void aReceivedFolderOpensAndIsBrowsedByItsBreadcrumb() throws Exception {
        writeTransfers();
        HistoryActivity history = openHistory();
        row(list(history, 5, false), "r.dir").performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(OpenDirActivity.class.getName(), intent.getComponent().getClassName());

        OpenDirActivity folder = Robolectric.buildActivity(OpenDirActivity.class, intent).setup().get();
        assertEquals("[files, r.dir]", crumbs(folder).toString());
        entry(folder, "sub").performClick();
        FakeMediaStore.await(() -> crumbs(folder).size() == 3);
        assertEquals("[files, r.dir, sub]", crumbs(folder).toString());
        entry(folder, "b.txt").performClick();
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath().endsWith("/sub/b.txt"));

        ((ViewGroup) folder.findViewById(R.id.container)).getChildAt(1).performClick();
        FakeMediaStore.await(() -> crumbs(folder).size() == 2);
        entry(folder, "sub");
    }

    private static List<String> crumbs(OpenDirActivity folder) {
        ViewGroup container = folder.findViewById(R.id.container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            names.add(((TextView) container.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The row of the shown folder's entry with that name. */
    private static View entry(OpenDirActivity folder, String name) {
        RecyclerView list = (RecyclerView) folder.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ViewGroup root = (ViewGroup) list.getRootView();
        root.measure(exactly(480), exactly(800));
        root.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.name)).getText().toString().equals(name)) {
                return child;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** Sends and receives a video, an APK, a song, a photo, a document and a folder; one receive stops half-way. */
    private void writeTransfers() throws IOException {
        String[] names = {"mp4", "apk", "mp3", "jpg", "pdf"};
        for (String ext : names) {
            write(sent(file(outbox, "s." + ext), 2));
            write(received(file(new File(StoragePaths.getFilesDir()), "r." + ext), 2));
        }
        File sentDir = new File(outbox, "s.dir");
        file(sentDir, "a.txt");
        write(sent(sentDir, 2));
        File receivedDir = new File(StoragePaths.getFilesDir(), "r.dir");
        file(new File(receivedDir, "sub"), "b.txt");
        write(received(receivedDir, 2));
        write(received(file(new File(StoragePaths.getFilesDir()), "part.zip"), -1));
    }

    private static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        return file;
    }

    /** The sender's task: built from the picked path, type 1. */
    private static Task sent(File file, int state) {
        Task task = new Task(file.getName(), file.getAbsolutePath());
        task.setSize(100);
        task.setType(1);
        task.setCurrent(state == 2 ? 100 : 50);
        task.setState(state);
        return task;
    }

    /** The receiver's task: type 2 and the sender's media type, then the saved file's path. */
    private static Task received(File file, int state) {
        Task task = new Task();
        task.setMediaType(new Task("", file.getAbsolutePath()).getMediaType());
        task.setName(file.getName());
        task.setSize(100);
        task.setType(2);
        task.setPath(file.getAbsolutePath());
        task.setCurrent(state == 2 ? 100 : 50);
        task.setState(state);
        return task;
    }

    private static void write(Task task) {
        new TransferDatabase().insert(TaskRecord.fromTask(task));
    }

    /** From the home screen's "received" entry. */
    private static HistoryActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.received).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /** The rows (display names) of a tab's received or sent list. */
    private static List<String> rows(HistoryActivity history, int tab, boolean sent) throws InterruptedException {
        return rows(list(history, tab, sent));
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Object item : ((BaseListAdapter) list.getAdapter()).getItems()) {
            TaskRecord record = record(item);
            if (record != null) {
                names.add(record.path);
            }
        }
        return names;
    }

    private static TaskRecord record(Object item) {
        if (item instanceof Pair) {
            item = ((Pair) item).second;
        }
        return item instanceof TaskRecord ? (TaskRecord) item : null;
    }

    /** Shows a tab, picks its received or sent side, and waits for the list to load. */
    private static RecyclerView list(HistoryActivity history, int tab, boolean sent) throws InterruptedException {
        Fragment screen = screen(history, tab);
        Fragment listFragment = screen;
        if (tab < 6) {
            String tag = sent ? "send" : "receive";
            screen.getView().findViewById(sent ? R.id.send : R.id.receive).performClick();
            FakeMediaStore.await(() -> screen.getChildFragmentManager().findFragmentByTag(tag) != null);
            listFragment = screen.getChildFragmentManager().findFragmentByTag(tag);
        }
        RecyclerView list = listFragment.getView().findViewById(R.id.recyclerview);
        FakeMediaStore.await(() -> ((BaseListAdapter) list.getAdapter()).getItems() != null);
        return list;
    }

    private static Fragment screen(HistoryActivity history, int tab) throws InterruptedException {
        ViewPager pager = history.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab, false);
        FakeMediaStore.await(() -> true);
        return ((TabPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** The laid-out row that shows the named record. */
    private static View row(RecyclerView list, String name) {
        ViewGroup root = (ViewGroup) list.getRootView();
        root.measure(exactly(480), exactly(2400));
        root.layout(0, 0, 480, 2400);
        List items = ((BaseListAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            TaskRecord record = record(items.get(i));
            if (record != null && record.path.equals(name)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** Presses the view until its long press runs, then lifts the finger, as a touch would. */
    private static void longPress(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The tap's check runs first and only then schedules the long press's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String sorted(String[] names) {
        List<String> list = new ArrayList<>(List.of(names));
        java.util.Collections.sort(list);
        return list.toString();
    }

    private static String sorted(List<String> names) {
        return sorted(names.toArray(new String[0]));
    }
}
