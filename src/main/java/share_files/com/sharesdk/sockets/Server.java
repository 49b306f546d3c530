/*
 * An Android Service that turns intent actions into socket work: file and command servers,
 * clients, Bluetooth password exchange, and sending task lists and files. Each start method builds
 * a worker, adds most of them to the static runningTasks list, and runs it on a background
 * executor. That list is what stopAll closes, either on "shutdown_all_sockets" or when the service
 * is destroyed. Port extras that are missing default to 0.
 */
package share_files.com.sharesdk.sockets;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.BackgroundExecutor;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupRegistry;

import unnamed.Closer;
import unnamed.SocketExecutor;

/**
 * Socket操作管理
 */

public class Server extends Service {

    /**
     * This static list is shared by every worker registry call in the process. UserInfoClient
     * reaches it indirectly by calling startApServers and startCommandServer from its own thread.
     */
    public static final ArrayList<SocketWorker> runningTasks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, which happens when the system restarts the service.
        if (intent != null) {
            if ("ap_server_new".equals(intent.getAction())) {
                int sendPort = intent.getIntExtra("send_port", 0);
                int msgPort = intent.getIntExtra("msg_port", 0);
                startApServers(sendPort, msgPort);
            } else if ("send_list_header".equals(intent.getAction())) {
                String host = intent.getStringExtra("host");
                String gid = intent.getStringExtra("groupId");
                int port = intent.getIntExtra("port", 0);
                startSendList(host, port, gid);
            } else if ("open_accept_server".equals(intent.getAction())) {
                startAcceptServer();
            } else if ("connect_accept_server".equals(intent.getAction())) {
                String userInfo = intent.getStringExtra("userInfo");
                String host = intent.getStringExtra("host");
                startUserInfoClient(userInfo, host);
            } else if ("send_group".equals(intent.getAction())) {
                String id = intent.getStringExtra("groupId");
                int port = intent.getIntExtra("port", 0);
                String host = intent.getStringExtra("host");
                sendGroupTasks(id, port, host);
            } else if ("open_cmd_server".equals(intent.getAction())) {
                int port = intent.getIntExtra("port", 0);
                startCommandServer(port);
            } else if ("connect_cmd_server".equals(intent.getAction())) {
                String host = intent.getStringExtra("host");
                int port = intent.getIntExtra("port", 0);
                String cmd = intent.getStringExtra("cmd");
                startCommandSender(host, port, cmd);
            } else if ("shutdown_all_sockets".equals(intent.getAction())) {
                stopAll();
            } else if ("connect_bt_pwd".equals(intent.getAction())) {
                startBluetoothPasswordReader(intent);
            } else if ("bluetooth_server".equals(intent.getAction())) {
                startBluetoothServer();
            } else if ("send_single_task".equals(intent.getAction())) {
                String id = intent.getStringExtra("task_id");
                String gid = intent.getStringExtra("group_id");
                int port = intent.getIntExtra("port", 0);
                String host = intent.getStringExtra("host");
                sendSingleTask(id, gid, port, host);
            }
        }
        // The return value of the superclass decides how the system restarts the service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startBluetoothServer() {
        // Only one Bluetooth server runs at a time, as long as the holder still references its
        // socket.
        if (BluetoothServerHolder.getServerSocket() != null) {
            return;
        }
        BackgroundExecutor.getInstance().execute(new BluetoothServerThread());
    }

    private void startBluetoothPasswordReader(Intent intent) {
        // The Bluetooth reader is not added to runningTasks, so stopAll cannot close it.
        if (intent != null) {
            BluetoothDevice device = intent.getParcelableExtra("device");
            BackgroundExecutor.getInstance().execute(new BluetoothPasswordReader(device));
        }
    }

    /**
     * Synchronized on the service instance. Workers are closed first, so blocked accepts and reads
     * fail, and then the list is cleared, so a later start begins from an empty registry.
     */
    synchronized void stopAll() {
        for (SocketWorker t : runningTasks) {
            Closer.closeQuietly(t);
        }
        runningTasks.clear();

        // The Bluetooth server is stopped through the holder, because its thread is not a
        // SocketWorker.
        BluetoothServerHolder.closeServerSocket();
    }

    private void sendGroupTasks(String groupId, int port, String host) {
        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(groupId);
        if (group == null) {
            return;
        }
        // Tasks are sent in list order, one FileSendWorker each, all to the same host and port.
        ArrayList<Task> tasks = group.getTasks();
        if (tasks == null) {
            return;
        }
        for (Task t : tasks) {
            sendTask(t, port, host);
        }
    }

    private void sendTask(Task t, int port, String host) {
        // A null task, for example when findTaskById returns none, is skipped without any error.
        if (t == null) {
            return;
        }
        FileSendWorker w = new FileSendWorker(host, port, t);
        runningTasks.add(w);
        // File transfers use SocketExecutor, while the other workers use BackgroundExecutor.
        SocketExecutor.execute(w);
    }

    private void sendSingleTask(String id, String gid, int port, String host) {
        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(gid);
        if (group == null) {
            return;
        }
        Task t = group.findTaskById(id);
        sendTask(t, port, host);
    }

    private void startCommandSender(String host, int port, String cmd) {
        CommandSender sender = new CommandSender(host, port, cmd);
        runningTasks.add(sender);
        BackgroundExecutor.getInstance().post(sender);
    }

    private void startSendList(String host, int port, String groupId) {
        try {
            String data = buildTaskListJson(groupId);
            // An unknown group id produces null, and nothing is sent.
            if (data == null) {
                return;
            }
            SendClient client = new SendClient(host, port, data, this);
            runningTasks.add(client);
            BackgroundExecutor.getInstance().execute(client);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes a group to the JSON sent by SendClient. It returns null when the group is not
     * registered. For a group "g1" of total size 10 with one task, the result is
     * {"id":"g1","size":10,"list":[{"name":...,"id":...,"size":...,"type":...,"t_type":...,"origin_path":...,"host":...}]}.
     */
    private String buildTaskListJson(String groupId) throws JSONException {
        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(groupId);
        if (group == null) {
            return null;
        }
        String id = group.getGroupId();
        JSONObject group_ = new JSONObject();
        group_.put("id", id);
        group_.put("size", group.getTotalSize());
        ArrayList<Task> list = group.getTasks();
        JSONArray array = new JSONArray();
        for (Task o : list) {
            JSONObject o_ = new JSONObject();
            o_.put("name", o.getName2());
            o_.put("id", o.getId());
            o_.put("size", o.getSize());
            o_.put("type", o.getMediaType());
            o_.put("t_type", o.getTransferType());
            // The "origin_path" key carries the value of getHash().
            o_.put("origin_path", o.getHash());
            o_.put("host", o.getHost());
            array.put(o_);
        }
        group_.put("list", array);

        return group_.toString();
    }

    /**
     * Starts the two servers together, a SocketServer on send_port and a ServerListener on
     * msg_port. Both are registered so stopAll closes them. UserInfoClient calls this directly
     * with fixed ports after a successful handshake.
     */
    void startApServers(int send_port, int msg_port) {
        SocketServer server = new SocketServer(send_port);
        runningTasks.add(server);
        BackgroundExecutor.getInstance().execute(server);

        ServerListener w = new ServerListener(msg_port);
        runningTasks.add(w);
        BackgroundExecutor.getInstance().execute(w);
    }

    private void startAcceptServer() {
        ListenerThread listener = new ListenerThread();
        runningTasks.add(listener);
        BackgroundExecutor.getInstance().execute(listener);
    }

    private void startUserInfoClient(String userInfo, String host) {
        // The service instance is passed in, so the client can start the servers after it receives
        // the peer's info.
        UserInfoClient client = new UserInfoClient(host, userInfo, this);
        runningTasks.add(client);
        BackgroundExecutor.getInstance().execute(client);
    }

    /**
     * UserInfoClient also calls this directly with port 55235.
     */
    void startCommandServer(int port) {
        CommandServerThread server = new CommandServerThread(port);
        runningTasks.add(server);
        BackgroundExecutor.getInstance().execute(server);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every registered socket so no worker keeps a port bound after the service ends.
        stopAll();
    }
}
