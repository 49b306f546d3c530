package com.lanmevia.shareit.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static share_files.com.sharesdk.sockets.ServerTest.mountStorage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.ConnectionCheckActivity;
import com.lanmevia.shareit.MainActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WebConnectHintActivity;
import com.lanmevia.shareit.WebShareActivity;
import com.lanmevia.shareit.WebShareExpActivity;
import com.lanmevia.shareit.WebShareModeSelectActivity;
import com.lanmevia.shareit.WebTransferActivity;
import com.lanmevia.shareit.WifiModeActivity;
import com.lanmevia.shareit.FileSelectActivity;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TaskRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskGroupRegistry;
import share_files.com.sharesdk.task.TaskStatistics;

import unnamed.SelectionManager;
import unnamed.StoragePaths;
import unnamed.TransferDatabase;
import unnamed.WifiHelper;

/**
 * The browser's side of web share: the page, downloads and uploads on 127.0.0.1:8853 while
 * WebTransferService runs, started from the app's screens; nothing answers once it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTransferServiceTest {
    private Application app;
    private File outbox;
    private ServiceController<WebTransferService> service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(WifiHelper.HOST_SETTING, "127.0.0.1");
        mountStorage(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        outbox = Files.createTempDirectory("outbox").toFile();
        SelectionManager.getInstance().clear();
        // The transfers of earlier tests in this process.
        TaskStatistics.clearGroups();
        TaskGroupRegistry.getInstance().clearAll();
        TaskGroupManager.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        System.clearProperty(WifiHelper.HOST_SETTING);
    }

    @Test
    public void browserDownloadsSharedFilesAndUploadsToThePhone() throws Exception {
        // The phone is on a Wi-Fi network.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.connect_to_pc).performClick();
        Activity intro = next(main, WebShareExpActivity.class);
        intro.findViewById(R.id.next).performClick();
        Activity mode = next(intro, WebShareModeSelectActivity.class);
        mode.findViewById(R.id.wifi_mode).performClick();
        Activity wifiMode = next(mode, WifiModeActivity.class);
        startService();

        String page = get("/");
        assertTrue(page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("http://127.0.0.1:8853"));
        assertTrue(page.contains("/list_info"));
        assertFalse(page.contains("_la_") || page.contains("_hint_msg_"));
        Activity hint = next(wifiMode, WebConnectHintActivity.class);
        assertEquals("http://127.0.0.1:8853", ((TextView) hint.findViewById(R.id.url_tv)).getText().toString());

        // The user picks two files to share.
        hint.findViewById(R.id.send).performClick();
        Activity picker = next(hint, FileSelectActivity.class);
        File photo = write(new File(outbox, "photo.png"), 20_000);
        File notes = write(new File(outbox, "notes.txt"), 30_000);
        SelectionManager.getInstance().addItems(Arrays.asList(item(photo), item(notes)));
        picker.findViewById(R.id.send).performClick();
        WebTransferActivity transfer = (WebTransferActivity) next(picker, WebTransferActivity.class);

        // The browser lists what the phone shares and downloads each file.
        JSONArray shared = new JSONArray(body(get("/get/download_info")));
        assertEquals(2, shared.length());
        for (int i = 0; i < shared.length(); i++) {
            JSONObject file = shared.getJSONObject(i);
            String bytes = get("/get/download_item?item_id=" + file.getString("id") + "&g_id=" + file.getString("g_id"));
            assertArrayEquals(Files.readAllBytes(new File(outbox, file.getString("name")).toPath()), body(bytes).getBytes("ISO-8859-1"));
        }

        // The browser uploads two files: first their list, then each one as a form.
        byte[] song = bytes(50_000);
        byte[] report = bytes(700);
        request(post("/list_info", "text/plain", 0) + "[{\"id\":\"up1\",\"name\":\"song.mp3\",\"size\":50000},"
                + "{\"id\":\"up2\",\"name\":\"report.pdf\",\"size\":700}]_end_");
        upload("up1", "song.mp3", song);
        upload("up2", "report.pdf", report);
        assertArrayEquals(song, Files.readAllBytes(new File(StoragePaths.getAudioDir(), "song.mp3").toPath()));
        assertArrayEquals(report, Files.readAllBytes(new File(StoragePaths.getFilesDir(), "report.pdf").toPath()));

        // The transfer screen shows all four done, and the history holds them.
        await(() -> new TransferDatabase().queryAll().size() == 4);
        RecyclerView list = transfer.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, row(list, "photo.png").findViewById(R.id.done).getVisibility());
        assertEquals(View.VISIBLE, row(list, "notes.txt").findViewById(R.id.done).getVisibility());
        assertEquals(View.VISIBLE, row(list, "song.mp3").findViewById(R.id.open).getVisibility());
        assertEquals(View.VISIBLE, row(list, "report.pdf").findViewById(R.id.open).getVisibility());
        for (TaskRecord record : new TransferDatabase().queryAll()) {
            assertEquals(2, record.kind);
        }
    }

    @Test
    public void aFailedCheckLeadsThroughConnectionCheck() {
        // Wi-Fi is off and location is not granted.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        Activity mode = open(WebShareModeSelectActivity.class, null);
        mode.findViewById(R.id.wifi_mode).performClick();
        Intent wifi = shadowOf(mode).getNextStartedActivity();
        assertEquals(ConnectionCheckActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(4, wifi.getIntExtra("code", 0));
        mode.findViewById(R.id.hotspot_mode).performClick();
        Intent hotspot = shadowOf(mode).getNextStartedActivity();
        assertEquals(ConnectionCheckActivity.class.getName(), hotspot.getComponent().getClassName());
        assertEquals(3, hotspot.getIntExtra("code", 0));
    }

    @Test
    public void hotspotModeShowsTheNetworkAndServes() throws Exception {
        Activity share = open(WebShareActivity.class, null);
        Intent open = shadowOf(app).getNextStartedService();
        assertEquals("transfer.open_ap", open.getAction());
        // The hotspot is up, as HotspotService reports it.
        app.sendBroadcast(new Intent("transfer.ap.status.opened").putExtra("ssid", "DIRECT-web").putExtra("pwd", "k3y-0f-ap"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" DIRECT-web", ((TextView) share.findViewById(R.id.hotspot)).getText().toString());
        assertEquals(" k3y-0f-ap", ((TextView) share.findViewById(R.id.pwd)).getText().toString());
        assertEquals("http://127.0.0.1:8853", ((TextView) share.findViewById(R.id.web_share_url)).getText().toString());
        await(() -> ((ImageView) share.findViewById(R.id.qr_code)).getDrawable() != null);
        startService();
        assertTrue(get("/").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void thumbnailAndCancelOfASharedFile() throws Exception {
        service = Robolectric.buildService(WebTransferService.class).create();
        File picture = write(new File(outbox, "picture.jpg"), 5_000);
        SelectionManager.getInstance().addItems(Arrays.asList(item(picture)));
        SelectionManager.getInstance().setUpdating(true);
        WebTransferActivity transfer = open(WebTransferActivity.class, new Intent().putExtra("type", 1));
        JSONArray shared = new JSONArray(body(get("/get/download_info")));
        JSONObject file = shared.getJSONObject(0);
        assertEquals("picture.jpg", file.getString("name"));
        String query = "item_id=" + file.getString("id") + "&g_id=" + file.getString("g_id");

        assertArrayEquals(Files.readAllBytes(picture.toPath()), body(get("/img/" + file.getString("id"))).getBytes("ISO-8859-1"));
        assertTrue(get("/cancel_item?" + query).startsWith("HTTP/1.1 200"));
        assertEquals("", get("/get/download_item?" + query));
        await(() -> new TransferDatabase().queryAll().size() == 1);
        assertEquals(-1, new TransferDatabase().queryAll().get(0).kind);
        assertEquals(View.VISIBLE, row(transfer.findViewById(R.id.recyclerview), "picture.jpg").findViewById(R.id.canceled).getVisibility());
    }

    @Test
    public void aFailedDownloadOffersRetry() throws Exception {
        service = Robolectric.buildService(WebTransferService.class).create();
        File album = new File(outbox, "album");
        album.mkdir();
        SelectionManager.getInstance().addItems(Arrays.asList(item(album)));
        SelectionManager.getInstance().setUpdating(true);
        WebTransferActivity transfer = open(WebTransferActivity.class, new Intent().putExtra("type", 1));
        // A browser can't download a folder, so the download fails.
        JSONObject file = new JSONArray(body(get("/get/download_info"))).getJSONObject(0);
        get("/get/download_item?item_id=" + file.getString("id") + "&g_id=" + file.getString("g_id"));
        await(() -> new TransferDatabase().queryAll().size() == 1);
        TextView retry = row(transfer.findViewById(R.id.recyclerview), "album").findViewById(R.id.open);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(app.getString(R.string.please_retry), retry.getText().toString());
        retry.performClick();
        assertEquals(1, TaskStatistics.getGroups().get(0).getTasks().get(0).getState());
    }

    @Test
    public void exitEndsTheSessionSoTheNextSharesNoneOfItsFiles() throws Exception {
        service = Robolectric.buildService(WebTransferService.class).create();
        SelectionManager.getInstance().addItems(Arrays.asList(item(write(new File(outbox, "old.pdf"), 3_000))));
        SelectionManager.getInstance().setUpdating(true);
        WebTransferActivity transfer = open(WebTransferActivity.class, new Intent().putExtra("type", 1));
        JSONObject file = new JSONArray(body(get("/get/download_info"))).getJSONObject(0);
        transfer.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transfer.isFinishing());
        // Android stops the service the exit stopped; a new web share starts it with nothing picked.
        service.destroy();
        service = Robolectric.buildService(WebTransferService.class).create();
        WebTransferActivity next = open(WebTransferActivity.class, new Intent().putExtra("type", 1));
        assertEquals("[]", body(get("/get/download_info")));
        assertEquals("", get("/get/download_item?item_id=" + file.getString("id") + "&g_id=" + file.getString("g_id")));
        assertEquals(0, ((RecyclerView) next.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void refusesWhileTheHintIsClosedAndOnceStopped() throws Exception {
        service = Robolectric.buildService(WebTransferService.class).create();
        List<Boolean> switches = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switches.add(intent.getBooleanExtra("status", false));
            }
        }, new IntentFilter("share_files.inshare.connection_changed"));
        get("/");
        await(() -> switches.size() == 1);
        assertTrue(get("/get/download_info").startsWith("HTTP/1.1 200"));

        // Leaving the hint screen shuts the browser out until it loads the page again.
        Activity hint = open(WebConnectHintActivity.class, new Intent().putExtra("type", 1));
        hint.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), switches);
        assertEquals("", get("/get/download_info"));
        get("/");
        await(() -> switches.size() == 3);
        assertTrue(get("/get/download_info").startsWith("HTTP/1.1 200"));

        service.destroy();
        service = null;
        try {
            new Socket("127.0.0.1", 8853).close();
            fail("still serving after stop");
        } catch (ConnectException expected) {
        }
    }

    /** Plays Android for the service the screens started. */
    private void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(WebTransferService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        service = Robolectric.buildService(WebTransferService.class, started).create();
    }

    /** The row of the transfer screen that shows the file title. */
    private static View row(RecyclerView list, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private void upload(String id, String name, byte[] file) throws Exception {
        String part = "--b0und\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        String end = "\r\n--b0und--\r\n";
        String head = post("/upload?item_id=" + id, "multipart/form-data; boundary=b0und", part.length() + file.length + end.length());
        assertTrue(request(head + part, file, end.getBytes()).startsWith("HTTP/1.1 200"));
    }

    private static String post(String path, String type, int length) {
        return "POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8853\r\nContent-Type: " + type
                + (length > 0 ? "\r\nContent-Length: " + length : "") + "\r\n\r\n";
    }

    /** Runs the main looper until done holds. */
    private static void await(Condition done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the screen from started last, once it has started one. */
    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(0, controller);
        return controller.get();
    }

    private static FileListItem item(File file) {
        FileListItem item = new FileListItem();
        item.file = file;
        return item;
    }

    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    private static String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8853\r\n\r\n");
    }

    /** Sends one request and reads the answer to its end, byte for byte as ISO-8859-1. */
    private static String request(String head, byte[]... body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8853)) {
            socket.getOutputStream().write(head.getBytes("UTF-8"));
            for (byte[] part : body) {
                socket.getOutputStream().write(part);
            }
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return out.toString("ISO-8859-1");
        }
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static File write(File file, int size) throws Exception {
        Files.write(file.toPath(), bytes(size));
        return file;
    }
}
