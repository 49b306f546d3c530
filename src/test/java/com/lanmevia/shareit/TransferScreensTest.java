package com.lanmevia.shareit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static share_files.com.sharesdk.sockets.ServerTest.assertSameBytes;
import static share_files.com.sharesdk.sockets.ServerTest.finished;
import static share_files.com.sharesdk.sockets.ServerTest.mountStorage;
import static share_files.com.sharesdk.sockets.ServerTest.write;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.view.ConnectionInterruptDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import share_files.com.sharesdk.sockets.BluetoothServerHolder;
import share_files.com.sharesdk.sockets.Server;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskGroupRegistry;
import share_files.com.sharesdk.task.TaskStatistics;

import unnamed.FakeMediaStore;
import unnamed.Prefs;
import unnamed.PrefsUtils;
import unnamed.SelectionManager;
import unnamed.StoragePaths;
import unnamed.TransferDatabase;
import unnamed.WifiHelper;

/**
 * Both phones in one process, driven through their screens. The test plays Android: it opens each
 * started activity, hands each started service to one instance of its class, and fires what the
 * Wi-Fi, hotspot and connectivity services would report.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {
    private static final String SSID = "AndroidShare_4711";
    private static final String KEY = "k3y-4711";

    private Application app;
    private WifiManager wifi;
    private File outbox;
    private final Map<String, Service> services = new HashMap<>();
    private final ArrayDeque<Intent> started = new ArrayDeque<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** While set, the sender's "send_group" starts wait here, as if Android were slow to deliver them. */
    private boolean holdSends;
    private final List<Intent> held = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(WifiHelper.HOST_SETTING, "127.0.0.1");
        mountStorage(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        wifi = app.getSystemService(WifiManager.class);
        outbox = Files.createTempDirectory("outbox").toFile();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Servers whose start is still queued bind first, so that they are closed too.
        Thread.sleep(300);
        for (Service service : services.values()) {
            service.onDestroy();
        }
        new Server().onStartCommand(new Intent("shutdown_all_sockets"), 0, 0);
        System.clearProperty(WifiHelper.HOST_SETTING);
    }

    @Test
    public void sendsFilesFromOnePhoneToTheOtherThroughTheScreens() throws Exception {
        File video = write(new File(outbox, "clip.mp4"), 300_000);
        File photo = write(new File(outbox, "photo.png"), 20_000);
        File apk = write(new File(outbox, "game.apk"), 50_000);
        File album = new File(outbox, "album");
        File first = write(new File(album, "a.txt"), 10_000);
        File second = write(new File(album, "sub/b.bin"), 40_000);
        // One radio for both phones: Wi-Fi starts off, so the sender passes the check screen.
        wifi.setWifiEnabled(false);

        // Receiver: home, the check screen lets it through, the waiting screen opens the hotspot.
        ActivityController<MainActivity> receiverHome = launch(MainActivity.class);
        receiverHome.get().findViewById(R.id.receive).performClick();
        assertEquals(2, open(ConnectionCheckActivity.class).get().getIntent().getIntExtra("code", 0));
        ActivityController<WaitingActivity> waiting = open(WaitingActivity.class);
        pump(() -> services.containsKey("com.lanmevia.shareit.server.HotspotService"));
        startLocalOnlyHotspot();
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        pumpFor(500);
        assertEquals(" " + SSID, text(waiting.get(), R.id.hotspot));
        assertEquals(" " + KEY, text(waiting.get(), R.id.pwd));
        // A phone that pairs with the receiver's Bluetooth is told the password.
        pump(() -> BluetoothServerHolder.getServerSocket() != null);
        BluetoothServerSocket bluetooth = BluetoothServerHolder.getServerSocket();
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(bluetooth, "mSocket"), "mEncrypt"));
        InputStream told = shadowOf(shadowOf(bluetooth).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))).getOutputStreamSink();
        assertEquals(KEY, new String(told.readAllBytes()));
        assertTrue(text(waiting.get(), R.id.save_path).contains(StoragePaths.getStorageRoot()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pumpFor(300);
        assertEquals(SSID + ":" + KEY, readQr((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.qr_code)));

        // Sender: picks files, the check screen waits for Wi-Fi, the scan finds the receiver.
        ActivityController<MainActivity> senderHome = launch(MainActivity.class);
        senderHome.get().findViewById(R.id.send).performClick();
        ActivityController<FileSelectActivity> select = open(FileSelectActivity.class);
        select(video, photo, apk, album);
        shadowOf(Looper.getMainLooper()).idle();
        select.get().findViewById(R.id.send).performClick();
        assertEquals(1, open(ConnectionCheckActivity.class).get().getIntent().getIntExtra("code", 0));
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ScanActivity> scan = open(ScanActivity.class);
        ScanResult found = new ScanResult();
        found.SSID = SSID;
        shadowOf(wifi).setScanResults(Collections.singletonList(found));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The radar draws itself behind the phones it found.
        assertFalse(scan.get().findViewById(R.id.scan_view).willNotDraw());
        ((ViewGroup) scan.get().findViewById(R.id.scan_view)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No Bluetooth device tells the password, so it is typed.
        ((EditText) scan.get().findViewById(R.id.edittext)).setText(KEY);
        scan.get().findViewById(R.id.ok).performClick();
        joinNetwork(SSID, KEY);

        // The handshake moves both phones to their transfer screens; the files go over.
        ActivityController<ReceiveActivity> receive = open(ReceiveActivity.class);
        ActivityController<SendActivity> send = open(SendActivity.class);
        assertEquals("127.0.0.1", send.get().getIntent().getStringExtra("host"));
        TaskGroup sent = lastSent();
        assertEquals(4, sent.getTaskCount());
        pump(() -> finished(sent));
        assertSameBytes(video, new File(StoragePaths.getVideoDir(), "clip.mp4"));
        assertSameBytes(photo, new File(StoragePaths.getImageDir(), "photo.png"));
        assertSameBytes(apk, new File(StoragePaths.getAppDir(), "game.apk"));
        assertSameBytes(first, new File(StoragePaths.getFilesDir(), "album/a.txt"));
        assertSameBytes(second, new File(StoragePaths.getFilesDir(), "album/sub/b.bin"));

        // Each side keeps a history record per finished task.
        pump(() -> new TransferDatabase().queryAll().size() == 8);
        int[] records = new int[3];
        for (TaskRecord record : new TransferDatabase().queryAll()) {
            records[record.state] += record.kind == 2 ? 1 : 0;
        }
        assertEquals(4, records[1]);
        assertEquals(4, records[2]);

        // Each screen lists the group and its rows; the received APK opens in the installer.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = layOut(receive.get());
        assertEquals(5, rows.getAdapter().getItemCount());
        View apkRow = rows.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("game.apk", text(apkRow, R.id.title));
        // The rows follow the transfer: done on the sender's side, "open" on the receiver's.
        assertEquals(View.VISIBLE, apkRow.findViewById(R.id.open).getVisibility());
        assertEquals(View.VISIBLE, layOut(send.get()).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.done).getVisibility());
        apkRow.findViewById(R.id.open).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().endsWith("game.apk"));
        // The sender answers the icon that the receiver's row names.
        Task receivedPhoto = TaskGroupManager.getInstance().findGroup(sent.getGroupId()).findTaskById(sent.getTasks().get(1).getId());
        try (InputStream in = new URL(receivedPhoto.getIconUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        // The notification tells of the finished transfer.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(46456));

        // The sender leaves: the receiver learns it from the command channel and turns its hotspot
        // off, and the sender's home shows the totals.
        send.get().onBackPressed();
        send.pause().stop().destroy();
        pump(() -> receive.get().connectionInterrupted && stopped(HotspotService.class));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectionInterruptDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        senderHome.pause().resume();
        Intent complete = next(CompleteActivity.class);
        long total = video.length() + photo.length() + apk.length() + first.length() + second.length();
        assertEquals(total, complete.getLongExtra("trans_size", 0));
        assertEquals(4, complete.getIntExtra("count", 0));
        assertTrue(complete.getLongExtra("speed", 0) > 0);
        screens.add(Robolectric.buildActivity(CompleteActivity.class, complete).setup());

        // Leaving ended the session: a next one's notification counts none of its files. Here, in
        // one process, that empties the receiver's lists too, so it leaves with no totals to show.
        assertTrue(TaskStatistics.getGroups().isEmpty());
        receive.get().onBackPressed();
        receive.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(stopped(HotspotService.class));
    }

    @Test
    public void joinsTheNetworkThatTheWaitingScreensQrCodeNames() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrefsUtils.saveBoolean("qr_wait_page", true);
        ActivityController<WaitingActivity> waiting = launch(WaitingActivity.class);
        pump(() -> services.containsKey("com.lanmevia.shareit.server.HotspotService"));
        startLocalOnlyHotspot();
        pumpFor(500);
        String code = readQr((ImageView) waiting.get().findViewById(R.id.qr_code));
        assertEquals(SSID + ":" + KEY, code);

        ActivityController<ScanActivity> scan = launch(ScanActivity.class);
        scan.get().findViewById(R.id.scan_qr).performClick();
        Intent capture = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
        ActivityController<QRScanActivity> camera = Robolectric.buildActivity(QRScanActivity.class, capture).setup();
        screens.add(camera);
        // The camera's decoder hands over what it read.
        camera.get().a(code);
        assertTrue(camera.get().isFinishing());
        shadowOf(scan.get()).receiveResult(capture, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
        joinNetwork(SSID, KEY);
    }

    @Test
    public void sendsMoreAndSendsBackOverTheSameConnection() throws Exception {
        File first = write(new File(outbox, "first.txt"), 30_000);
        File more = write(new File(outbox, "more.txt"), 40_000);
        File back = write(new File(outbox, "back.txt"), 50_000);
        connected();
        ActivityController<ReceiveActivity> receive = launch(ReceiveActivity.class);
        select(first);
        ActivityController<SendActivity> send = open(SendActivity.class, new Intent(app, SendActivity.class).putExtra("host", "127.0.0.1"));
        pump(() -> finished(lastSent()));

        send.get().findViewById(R.id.more).performClick();
        pickAndSend("get_data_s", more);
        send.newIntent(next(SendActivity.class));
        TaskGroup second = lastSent();
        pump(() -> finished(second));
        assertSameBytes(more, new File(StoragePaths.getDocumentsDir(), "more.txt"));

        receive.get().findViewById(R.id.more).performClick();
        pickAndSend("get_data_r", back);
        receive.newIntent(next(ReceiveActivity.class));
        TaskGroup third = lastSent();
        assertEquals("back.txt", third.getTasks().get(0).getName2());
        pump(() -> finished(third));
        assertSameBytes(back, new File(StoragePaths.getDocumentsDir(), "back.txt"));
        assertEquals(6, layOut(send.get()).getAdapter().getItemCount());
        assertEquals(6, layOut(receive.get()).getAdapter().getItemCount());

        // The receiver leaves: the sender's screen tells of it.
        receive.get().onBackPressed();
        receive.pause().stop().destroy();
        pump(() -> send.get().connectionInterrupted);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectionInterruptDialog);
    }

    @Test
    public void cancelsATaskFromEitherSide() throws Exception {
        File kept = write(new File(outbox, "kept.txt"), 30_000);
        File dropped = write(new File(outbox, "dropped.txt"), 30_000);
        File stopped = write(new File(outbox, "stopped.txt"), 30_000);
        connected();
        ActivityController<ReceiveActivity> receive = launch(ReceiveActivity.class);
        select(kept, dropped, stopped);
        holdSends = true;
        ActivityController<SendActivity> send = open(SendActivity.class, new Intent(app, SendActivity.class).putExtra("host", "127.0.0.1"));
        TaskGroup group = lastSent();
        pump(() -> held.size() == 1 && receive.get().<RecyclerView>findViewById(R.id.recyclerview).getAdapter().getItemCount() == 4);
        // Before the files go, the receiver cancels one and the sender another.
        layOut(receive.get()).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cancel).performClick();
        layOut(send.get()).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cancel).performClick();
        TaskGroup received = TaskGroupManager.getInstance().findGroup(group.getGroupId());
        pump(() -> group.getTasks().get(1).isCancelled() && received.getTasks().get(2).isCancelled());
        holdSends = false;
        for (Intent intent : held) {
            services.get(Server.class.getName()).onStartCommand(intent, 0, 0);
        }
        pump(() -> group.getTasks().get(0).getState() == 2 && received.getTasks().get(0).getState() == 2);
        assertSameBytes(kept, new File(StoragePaths.getDocumentsDir(), "kept.txt"));
        assertTrue(received.getTasks().get(1).isCancelled());
        assertTrue(group.getTasks().get(2).isCancelled());
        pumpFor(300);
        assertEquals(View.VISIBLE, layOut(send.get()).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.canceled).getVisibility());
        assertEquals(View.VISIBLE, layOut(receive.get()).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.canceled).getVisibility());
    }

    @Test
    public void asksForRoomOnTheReceiverThenResendsTheFile() throws Exception {
        File storage = new File(StoragePaths.getInternalRoot()).getParentFile();
        File old = write(new File(storage, "Movies/old.mp4"), 200_000);
        FakeMediaStore.install();
        FakeMediaStore.files.add(old);
        ShadowStatFs.registerStats(storage, 1 << 20, 25, 25);
        File video = write(new File(outbox, "trip.mp4"), 300_000);
        connected();
        ActivityController<ReceiveActivity> receive = launch(ReceiveActivity.class);
        select(video);
        open(SendActivity.class, new Intent(app, SendActivity.class).putExtra("host", "127.0.0.1"));
        TaskGroup group = lastSent();
        View decor = receive.get().getWindow().getDecorView();
        pump(() -> decor.findViewById(R.id.large_file_list) != null
                && ((RecyclerView) decor.findViewById(R.id.large_file_list)).getAdapter().getItemCount() == 1);
        View resume = decor.findViewById(R.id.continue_share);
        assertFalse(resume.isEnabled());
        layOut((RecyclerView) decor.findViewById(R.id.large_file_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // Deleting frees the room on the device.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertTrue(resume.isEnabled());
        resume.performClick();
        pump(() -> finished(group));
        assertSameBytes(video, new File(StoragePaths.getVideoDir(), "trip.mp4"));
    }

    /** What the rows of the file lists put in the selection when ticked. */
    private static void select(File... files) {
        for (File file : files) {
            FileListItem item = new FileListItem();
            item.file = file;
            SelectionManager.getInstance().addItem(item);
        }
    }

    private void startLocalOnlyHotspot() throws Exception {
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(SSID)
                .setPassphrase(KEY, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        Field proxy = WifiManager.class.getDeclaredField("mLOHSCallbackProxy");
        proxy.setAccessible(true);
        Object callback = proxy.get(wifi);
        callback.getClass().getMethod("onHotspotStarted", SoftApConfiguration.class).invoke(callback, config);
    }

    /**
     * Once the app has asked the Wi-Fi service to join (the shadow then connects), the service
     * reports the connection, and after the monitor's check the connectivity service offers the
     * network.
     */
    private void joinNetwork(String ssid, String key) throws Exception {
        pump(() -> joined(ssid, key) && wifi.getConnectionInfo().getSSID().equals("\"" + ssid + "\""));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        pump(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        pump(() -> hasStarted(SendActivity.class) && hasStarted(ReceiveActivity.class));
    }

    private boolean joined(String ssid, String key) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"") && ("\"" + key + "\"").equals(config.preSharedKey)) {
                return true;
            }
        }
        return false;
    }


    /** The state the handshake leaves: both phones' servers listen, the receiver knows the sender. */
    private void connected() throws Exception {
        Service server = Robolectric.setupService(Server.class);
        services.put(Server.class.getName(), server);
        server.onStartCommand(new Intent("ap_server_new").putExtra("send_port", 35541).putExtra("msg_port", 35561), 0, 0);
        server.onStartCommand(new Intent("open_cmd_server").putExtra("port", 55236), 0, 0);
        server.onStartCommand(new Intent("ap_server_new").putExtra("send_port", 35542).putExtra("msg_port", 35562), 0, 0);
        server.onStartCommand(new Intent("open_cmd_server").putExtra("port", 55235), 0, 0);
        Prefs.putString2("myIp", "127.0.0.1");
        Thread.sleep(200);
    }

    /** On the file screen that "send more" or "send back" opened: ticks the files and taps send. */
    private void pickAndSend(String action, File... files) {
        ActivityController<FileSelectActivity> select = open(FileSelectActivity.class);
        assertEquals(action, select.get().getIntent().getStringExtra("action_"));
        select(files);
        select.get().findViewById(R.id.send).performClick();
    }

    private static TaskGroup lastSent() {
        List<TaskGroup> groups = TaskGroupRegistry.getInstance().getGroups();
        return groups.get(groups.size() - 1);
    }

    /** Whether the service was stopped since the last look. */
    private boolean stopped(Class<?> type) {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** Opens the next started activity of this type, as Android would. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, next(type));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    private Intent next(Class<?> type) {
        drainStarted();
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                started.remove(intent);
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private boolean hasStarted(Class<?> type) {
        drainStarted();
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private void drainStarted() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
    }

    /** Hands started services to their instances and runs the main looper until done. */
    private void pump(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pumpOnce();
        }
    }

    private void pumpFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pumpOnce();
        }
    }

    private void pumpOnce() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (holdSends && "send_group".equals(intent.getAction())) {
                held.add(intent);
                continue;
            }
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.setupService(Class.forName(name).asSubclass(Service.class));
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Android destroys the screens that finished.
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        Thread.sleep(20);
    }

    private static RecyclerView layOut(Activity activity) {
        return layOut((RecyclerView) activity.findViewById(R.id.recyclerview));
    }

    private static RecyclerView layOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String readQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
