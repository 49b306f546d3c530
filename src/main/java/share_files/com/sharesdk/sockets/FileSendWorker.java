/*
 * Sends one task to a receiver over a plain TCP socket as a SocketWorker. run drives a text
 * handshake: a JSON header ending in "_end_", then a reply that must end in "_ok_" and may ask to
 * resume or report low storage. After that it streams either one file from the task's offset or,
 * for multi-file tasks, a second sub-header handshake followed by each unfinished file with a
 * per-file acknowledgement. buildHeaderJson and buildSubTaskHeaderJson produce the headers, and
 * updateSubTaskProgress applies the receiver's resume data. Progress, state and outcome are
 * written to the shared Task and reported through TaskNotifier.
 */
package share_files.com.sharesdk.sockets;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.task.SubTask;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskNotifier;

import unnamed.Closer;

public class FileSendWorker extends SocketWorker {
    private Task task;
    private String host;
    /**
     * Null until run opens it; close only closes it when set, so calling close before run does
     * nothing.
     */
    private Socket socket;
    private int port;


    public FileSendWorker(String host, int port, Task task) {
        this.host = host;
        this.task = task;
        this.port = port;
    }

    /**
     * Each return path closes the socket first, and cancellation is signalled by throwing an
     * IOException, so the catch at the end chooses between notifyCancel and the error state -2 by
     * checking task.isCancelled() again.
     */
    @Override
    public void run() {
        try {
            // Stored as a time in milliseconds; Task.getTransferSize subtracts it from
            // endPosition.
            task.setStartPosition(System.currentTimeMillis());
            socket = new Socket(Proxy.NO_PROXY);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // A read that waits longer than 30 seconds throws SocketTimeoutException, an
            // IOException, so a silent receiver ends in the catch block as an error, or as a
            // cancel if the task was cancelled meanwhile.
            socket.setSoTimeout(30 * 1000);
            // Ranks bandwidth highest, then latency, then connection time.
            socket.setPerformancePreferences(0, 1, 2);
            socket.connect(new InetSocketAddress(host, port));
            //发送header头
            String header = buildHeaderJson();
            // buildHeaderJson returns null only when building the JSON fails; the task gets state
            // -2 while nothing has been written to the socket yet.
            if (header == null) {
                task.setState(-2);
                TaskNotifier.notifyError(task, task.getGroupId());
                close();
                return;
            }
            BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
            // The header is sent with "_end_" appended as its terminator; the same marker ends the
            // sub-header further down.
            outputStream.write((header + "_end_").getBytes());
            outputStream.flush();
            //接收响应
            BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
            byte[] buffer = new byte[8 * 1024];
            // The reply is taken from one read of at most 8 KB, and the same buffer is later
            // reused for file data. End of stream here closes the socket without changing the task
            // state or notifying.
            int read = inputStream.read(buffer);
            if (read == -1) {
                close();
                return;
            }
            String response = new String(buffer, 0, read);
            if (response.endsWith("_ok_")) {
                if (response.contains("_low_mem")) {
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("action_storage_low").putExtra("task_id", task.getId()).putExtra("side", "rec"));
                    close();
                    return;
                } else {
                    if (response.contains("_resend_")) {
                        // Removes the marker and parses what is left as the resume offset, e.g. a
                        // reply of "4096header_resend_ok_" leaves "4096", so sending restarts at
                        // byte 4096.
                        String temp = response.replace("header_resend_ok_", "");
                        task.setCurrent(Long.parseLong(temp));
                    }
                    // A zero-size task sends no body: it is set to state 2 and reported through
                    // notifyPause right after the handshake.
                    if (task.getSize() == 0) {
                        //表示若是发送空文件,直接模拟成功
                        task.setState(2);
                        TaskNotifier.notifyPause(task);
                        socket.close();
                        return;
                    }
                    TaskNotifier.notifyStart(task);
                    // Transfer type 0 streams the single file at task.getPath(); any other value
                    // takes the multi-file branch.
                    if (task.getTransferType() == 0) {
                        if (task.isCancelled()) {//表示任务已经被取消了
                            close();
                            throw new IOException("Task has been cancelled");
                        }
                        task.setState(1);
                        // Opened read-only and positioned at task.getCurrent(), so a resume offset
                        // from the reply skips the bytes already received.
                        RandomAccessFile accessFile = new RandomAccessFile(new File(task.getPath()), "r");
                        if (task.getCurrent() > 0) {
                            accessFile.seek(task.getCurrent());
                        }
                        long lastNotify = System.currentTimeMillis();
                        while ((read = accessFile.read(buffer)) != -1) {
                            // Cancellation is checked once per chunk of up to 8 KB; the file is
                            // closed here because the thrown IOException skips the close after the
                            // loop.
                            if (task.isCancelled()) {//表示任务已经被取消了
                                accessFile.close();
                                close();
                                throw new IOException("Task has been cancelled");
                            }
                            // A failed write releases the file before rethrowing, so the outer
                            // catch reports the error.
                            try {
                                outputStream.write(buffer, 0, read);
                                outputStream.flush();
                            } catch (IOException e) {
                                Closer.closeQuietly(accessFile);
                                throw e;
                            }
                            // Progress counts bytes handed to the socket, not bytes confirmed by
                            // the receiver.
                            task.setCurrent(task.getCurrent() + read);
                            // Notifications are throttled to about one per 100 ms, and
                            // notifyProgress gets only the latest chunk's size, e.g. with
                            // 8192-byte chunks it receives 8192 even if many chunks went out since
                            // the previous call.
                            if (System.currentTimeMillis() - lastNotify > 100) {
                                TaskNotifier.notifyProgress(read, task, task.getGroupId());
                                TaskNotifier.notifyComplete(task);
                                lastNotify = System.currentTimeMillis();
                            }
                        }
                        accessFile.close();
                    } else {
                        // Second handshake: the sub-header lists the sub-files, and the reply is
                        // read until it ends with "sub_header_ok_", since it may arrive over
                        // several reads.
                        String subHeader = buildSubTaskHeaderJson();
                        Log.i("fkpwekfpsf", subHeader);
                        outputStream.write((subHeader + "_end_").getBytes());
                        outputStream.flush();
                        StringBuffer response1 = new StringBuffer();
                        while (!response1.toString().endsWith("sub_header_ok_")) {
                            read = inputStream.read(buffer);
                            // End of stream before the terminator leaves the loop with an
                            // incomplete reply, which the check below turns into a close with no
                            // state change.
                            if (read == -1) {
                                break;
                            }
                            response1.append(new String(buffer, 0, read));
                        }
                        String temp = response1.toString();
                        if (!temp.endsWith("sub_header_ok_")) {
                            close();
                            return;
                        }
                        // A resume reply has the form "_resend_" + JSON + "sub_header_ok_"; both
                        // markers are cut off, e.g. "_resend_{...}sub_header_ok_" leaves "{...}"
                        // for updateSubTaskProgress.
                        if (temp.startsWith("_resend_")) {
                            temp = temp.substring("_resend_".length());
                            temp = temp.substring(0, temp.length() - "sub_header_ok_".length());
                            //更新子任务状态
                            updateSubTaskProgress(temp);
                        }
                        if (task.isCancelled()) {
                            close();
                            throw new IOException("Task has been cancelled");
                        }
                        task.setState(1);
                        TaskNotifier.notifyStart(task);
                        //对所有的子任务进行发送
                        List<String> filePaths = task.getFilePaths();
                        List<SubTask> subTasks = task.getSubTasks();
                        // filePaths and subTasks are read by the same index, so entry i of both
                        // lists must describe the same file, and subTasks must be at least as long
                        // as filePaths.
                        for (int i = 0; i < filePaths.size(); i++) {
                            String path = filePaths.get(i);
                            Log.i("fkpwekfpsf", path);
                            File file = new File(path);
                            SubTask subTask = subTasks.get(i);
                            Log.i("fjewjfosofje", subTask.getParentId() + "   ========size: " + subTask.getCurrent() + "/" + subTask.getSize());
                            // A sub-task whose current equals its size, as updateSubTaskProgress
                            // may set it, counts as already delivered and is skipped without
                            // waiting for an acknowledgement.
                            if (file.isDirectory() || file.length() == 0 || subTask.getCurrent() == subTask.getSize()) {//跳过目录、空文件和已经传输完成的任务
                                continue;
                            }
                            RandomAccessFile accessFile = new RandomAccessFile(file, "r");
                            // The sub-task's offset resumes this file part way through; the
                            // sub-task's own current is not advanced while sending.
                            if (subTask.getCurrent() > 0) {//需要设置起始位置
                                accessFile.seek(subTask.getCurrent());
                            }
                            Log.i("fjewjfosofje", subTask.getPath() + "   ========size: " + subTask.getCurrent() + "/" + subTask.getSize());
                            long lastNotify = System.currentTimeMillis();
                            while ((read = accessFile.read(buffer)) != -1) {
                                if (task.isCancelled()) {//表示任务已经被取消了
                                    accessFile.close();
                                    close();
                                    throw new IOException("Task has been cancelled");
                                }
                                try {
                                    outputStream.write(buffer, 0, read);
                                    outputStream.flush();
                                } catch (IOException e) {
                                    Closer.closeQuietly(accessFile);
                                    throw e;
                                }
                                // Only the task-wide counter grows here, summing bytes across all
                                // files.
                                task.setCurrent(task.getCurrent() + read);
                                if (System.currentTimeMillis() - lastNotify > 100) {
                                    TaskNotifier.notifyProgress(read, task, task.getGroupId());
                                    TaskNotifier.notifyComplete(task);
                                    lastNotify = System.currentTimeMillis();
                                }
                            }
                            Log.i("fjewjfosofje", "send finished");
                            accessFile.close();
                            // After each file the sender waits for one reply ending in "_ok_";
                            // anything else, or end of stream, closes the socket without changing
                            // the task state.
                            read = inputStream.read(buffer);
                            if (read == -1) {
                                close();
                                return;
                            }
                            String ok = new String(buffer, 0, read);
                            Log.i("fjewjfosofje", ok);
                            if (!ok.endsWith("_ok_")) {
                                close();
                                return;
                            }
                        }
                        // Marks the end of all sub-file bodies.
                        outputStream.write("sub_body_end_".getBytes());
                        outputStream.flush();
                    }
                }
            } else {
                task.setState(-2);
                TaskNotifier.notifyError(task, task.getGroupId());
                close();
                return;
            }
            // Half-closes the connection so the receiver sees end of stream, then waits for its
            // last message.
            socket.shutdownOutput();
            //表示发送完成
            read = inputStream.read(buffer);
            // End of stream here ends with a close and no state change or notification; if bytes
            // arrive instead, the task moves to state 2 and notifyPause is called.
            if (read == -1) {
                //正常关闭
                close();
                return;
            }
            Closer.closeQuietly(outputStream);
            Closer.closeQuietly(inputStream);
            Closer.closeQuietly(socket);
            task.setState(2);
            TaskNotifier.notifyPause(task);
        } catch (IOException e) {
            // Also reached by the cancellation IOExceptions thrown above; isCancelled separates
            // those from network or file errors.
            e.printStackTrace();
            Log.i("fjlwejf", "run: 1111111111111111111");
            Closer.closeQuietly(socket);
            if (task.isCancelled()) {
                TaskNotifier.notifyCancel(task);
            } else {
                task.setState(-2);
                TaskNotifier.notifyError(task, task.getGroupId());
            }
        }
    }

    /**
     * 根据接收端返回的续传信息更新子任务及任务的进度
     */
    private void updateSubTaskProgress(String json) {
        // Expects an object with top-level size and current plus a list of entries with id, size
        // and current. Each id is matched to a sub-task by its name, the value
        // buildSubTaskHeaderJson sent as id, and entries with no matching sub-task are ignored.
        try {
            JSONObject object = new JSONObject(json);
            long size = object.getLong("size");
            long current = object.getLong("current");
            JSONArray array = object.getJSONArray("list");
            List<SubTask> subTasks = task.getSubTasks();
            // Without sub-tasks the task-wide size and current stay unchanged too.
            if (subTasks == null) {
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject object1 = array.getJSONObject(i);
                String id = object1.getString("id");
                if (id != null) {
                    SubTask temp = null;
                    // Linear search where the first sub-task with that name wins, so with
                    // duplicate names only the first is updated.
                    for (int j = 0; j < subTasks.size(); j++) {
                        SubTask subTask = subTasks.get(j);
                        if (id.equals(subTask.getName())) {
                            temp = subTask;
                            break;
                        }
                    }
                    if (temp != null) {
                        long sz = object1.getLong("size");
                        long cu = object1.getLong("current");
                        temp.setSize(sz);
                        temp.setCurrent(cu);
                    }
                }
            }
            // Task totals are set last, so a JSONException partway through leaves some sub-tasks
            // updated while the task keeps its old size and current.
            task.setSize(size);
            task.setCurrent(current);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建header的json
     */
    private String buildHeaderJson() {
        // Collects the task fields sent before any transfer; size is the task's stored size and is
        // not re-read from disk.
        String name = task.getName2();
        String id = task.getId();
        int tType = task.getTransferType();
        int mType = task.getMediaType();
        int type = task.getType();
        long size = task.getSize();
        String groupId = task.getGroupId();
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("id", id);
            object.put("t_type", tType);
            object.put("m_type", mType);
            object.put("type", type);
            object.put("size", size);
            object.put("groupId", groupId);
            // Returns null only if a put fails, which run treats as an error.
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the sub-header with parent path, name, task id and one entry per sub-task that has a
     * path, and returns null when there are no sub-tasks. Unlike buildHeaderJson, a JSONException
     * here still returns the partly filled object.
     */
    private String buildSubTaskHeaderJson() {
        List<SubTask> subTasks = task.getSubTasks();
        if (subTasks == null || subTasks.isEmpty()) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("parent", task.getPath());
            object.put("name", task.getName2());
            //添加任务信息
            object.put("id", task.getId());
            //添加子任务列表
            JSONArray array = new JSONArray();
            for (SubTask subTask : subTasks) {
                if (subTask.getPath() == null) {
                    continue;
                }
                File file = new File(subTask.getPath());
                JSONObject temp = new JSONObject();
                temp.put("name", file.getName());
                temp.put("path", subTask.getPath());
                temp.put("isFile", file.isFile());
                // Name, type and size are read from disk at this moment, so they reflect the file
                // now rather than the sub-task's stored size.
                temp.put("size", file.length());
                //子任务对应的id
                temp.put("id", subTask.getName());
                array.put(temp);
            }
            object.put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Closes only the socket; the file opened by run is closed on run's own paths.
     */
    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
