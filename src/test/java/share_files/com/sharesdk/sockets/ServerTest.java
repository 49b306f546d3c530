package share_files.com.sharesdk.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import share_files.com.sharesdk.task.SubTask;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskGroupRegistry;

import unnamed.FileUtils;
import unnamed.Prefs;
import unnamed.StoragePaths;
import unnamed.TaskDao;
import unnamed.WifiHelper;

/**
 * Both phones in one process: the receiver's Server listens on 127.0.0.1 and the sender's
 * Server sends to it. The test plays Android, handing each started intent to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Application app;
    private Server sender;
    private Server receiver;
    private File outbox;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(WifiHelper.HOST_SETTING, "127.0.0.1");
        mountStorage(app);
        outbox = Files.createTempDirectory("outbox").toFile();
        sender = Robolectric.setupService(Server.class);
        receiver = Robolectric.setupService(Server.class);
    }

    @After
    public void tearDown() {
        receiver.onStartCommand(new Intent("shutdown_all_sockets"), 0, 0);
        System.clearProperty(WifiHelper.HOST_SETTING);
    }

    @Test
    public void receivesTaskListThenFileAndFolderByteIdentical() throws Exception {
        File video = write(new File(outbox, "clip.mp4"), 300_000);
        File folder = new File(outbox, "album");
        File first = write(new File(folder, "a.txt"), 20_000);
        File second = write(new File(folder, "sub/b.bin"), 70_000);
        TaskGroup group = registerGroup("g1", fileTask("t1", video), folderTask("t2", folder));

        startReceiver();
        sender.onStartCommand(new Intent("send_list_header").putExtra("host", WifiHelper.getInstance().getGatewayAddress())
                .putExtra("port", 35561).putExtra("groupId", group.getGroupId()), 0, 0);

        awaitFinished(group);
        TaskGroup received = TaskGroupManager.getInstance().findGroup("g1");
        assertEquals(2, received.getTaskCount());
        assertEquals(2, received.findTaskById("t1").getType());
        assertSameBytes(video, new File(StoragePaths.getVideoDir(), "clip.mp4"));
        File receivedFolder = new File(StoragePaths.getFilesDir(), "album");
        assertSameBytes(first, new File(receivedFolder, "a.txt"));
        assertSameBytes(second, new File(receivedFolder, "sub/b.bin"));
    }

    @Test
    public void handshakeExchangesUserInfo() throws Exception {
        Prefs.putString2("user_name", "Alice");
        List<Object> events = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.hasExtra("info") ? intent.getParcelableExtra("info") : intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("get_user_info");
        filter.addAction("connect_success");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        receiver.onStartCommand(new Intent("open_accept_server"), 0, 0);
        Thread.sleep(200);
        sender.onStartCommand(new Intent("connect_accept_server").putExtra("host", WifiHelper.getInstance().getGatewayAddress())
                .putExtra("userInfo", UserInfo.buildLocalInfoJson(WifiHelper.getInstance().getIpAddress())), 0, 0);

        await(() -> events.size() == 4);
        int infos = 0;
        for (Object event : events) {
            if (event instanceof UserInfo) {
                assertTrue(event.toString().contains("userName='Alice'"));
                assertEquals("127.0.0.1", ((UserInfo) event).getUserIp());
                infos++;
            }
        }
        assertEquals(2, infos);
        assertEquals("127.0.0.1", Prefs.getString2("myIp", null));
    }

    @Test
    public void interruptedFileResumesFromRecordedOffset() throws Exception {
        File song = write(new File(outbox, "song.mp3"), 200_000);
        byte[] bytes = Files.readAllBytes(song.toPath());
        startReceiver();
        // An earlier session: the list arrived, then the connection dropped after 80 000 bytes of
        // the file, as when the sending phone walks out of range.
        String hash = song.getAbsolutePath();
        try (Socket socket = new Socket("127.0.0.1", 35561)) {
            socket.getOutputStream().write(("{\"id\":\"lost\",\"size\":200000,\"list\":[{\"name\":\"song.mp3\",\"id\":\"t1\","
                    + "\"size\":200000,\"type\":2,\"t_type\":0,\"origin_path\":\"" + hash + "\"}]}").getBytes());
            socket.shutdownOutput();
            socket.getInputStream().read(new byte[64]);
        }
        try (Socket socket = new Socket("127.0.0.1", 35541)) {
            OutputStream out = socket.getOutputStream();
            out.write("{\"name\":\"song.mp3\",\"id\":\"t1\",\"t_type\":0,\"m_type\":2,\"type\":1,\"size\":200000,\"groupId\":\"lost\"}_end_".getBytes());
            socket.getInputStream().read(new byte[64]);
            out.write(bytes, 0, 80_000);
        }
        await(() -> new TaskDao().findTask(hash) != null);
        File target = new File(StoragePaths.getAudioDir(), "song.mp3");
        assertEquals(80_000, target.length());

        TaskGroup again = registerGroup("again", fileTask("t9", song));
        sender.onStartCommand(new Intent("send_list_header").putExtra("host", "127.0.0.1")
                .putExtra("port", 35561).putExtra("groupId", "again"), 0, 0);
        awaitFinished(again);
        // The rest went into the same file, not a new copy, and the record is deleted (just after
        // the task is marked done).
        assertEquals(target.getAbsolutePath(), TaskGroupManager.getInstance().findGroup("again").findTaskById("t9").getPath());
        assertSameBytes(song, target);
        await(() -> new TaskDao().findTask(hash) == null);
    }

    private void startReceiver() throws InterruptedException {
        receiver.onStartCommand(new Intent("ap_server_new").putExtra("send_port", 35541).putExtra("msg_port", 35561), 0, 0);
        Thread.sleep(200);
    }

    private Task fileTask(String id, File file) {
        Task task = new Task(id, file.getAbsolutePath());
        task.setHash(file.getAbsolutePath());
        task.setSize(file.length());
        task.setType(1);
        return task;
    }

    private Task folderTask(String id, File folder) {
        Task task = fileTask(id, folder);
        List<String> paths = FileUtils.listFilePaths(folder);
        List<SubTask> subTasks = new ArrayList<>();
        long size = 0;
        for (String path : paths) {
            File file = new File(path);
            subTasks.add(new SubTask(path, id + "_" + subTasks.size(), file.length(), 0, file.isFile() ? 0 : 1));
            size += file.length();
        }
        task.setTransferType(1);
        task.setFilePaths(paths);
        task.setSubTasks(subTasks);
        task.setSize(size);
        return task;
    }

    private TaskGroup registerGroup(String groupId, Task... tasks) {
        TaskGroup group = new TaskGroup();
        group.setGroupId(groupId);
        group.setType(1);
        for (Task task : tasks) {
            task.setGroupId(groupId);
            task.setHost("127.0.0.1");
            group.addTask(task);
        }
        TaskGroupRegistry.getInstance().addGroup(group);
        return group;
    }

    /** Waits until every task of the sender's group and of its received copy has finished. */
    private void awaitFinished(TaskGroup group) throws InterruptedException {
        await(() -> finished(group));
    }

    /** True once every task of the sender's group and of its received copy has finished. */
    public static boolean finished(TaskGroup group) {
        TaskGroup received = TaskGroupManager.getInstance().findGroup(group.getGroupId());
        if (received == null) {
            return false;
        }
        for (Task task : group.getTasks()) {
            if (task.getState() != 2 || received.findTaskById(task.getId()).getState() != 2) {
                return false;
            }
        }
        return true;
    }

    /** The phone's storage: one volume with room to spare. */
    public static void mountStorage(Application app) {
        File storage = new File(StoragePaths.getInternalRoot()).getParentFile();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", storage, "Internal", UserHandle.CURRENT, "mounted").build());
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
    }

    /** Hands started services to the sender's Server and runs the main looper until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                sender.onStartCommand(started, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static void assertSameBytes(File expected, File actual) throws Exception {
        assertTrue(actual + " missing", actual.exists());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
