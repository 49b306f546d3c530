/*
 * Serves one connection of a small built-in web server. run reads the request head, hands it to
 * HttpRequestParser and dispatches on the method. OPTIONS gets an empty 200. POST to /list_info
 * registers a JSON file list as a task group, and any other POST streams a multipart upload to
 * disk. GET serves the localized page, bundled images, thumbnails, the JSON task list, file
 * downloads and cancels. Each handler writes raw HTTP and ends its response by shutting down
 * output. Progress goes out through TaskNotifier and local broadcasts.
 */
package unnamed;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WebShareActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskGroupRegistry;
import share_files.com.sharesdk.task.TaskNotifier;
import share_files.com.sharesdk.task.TaskStatistics;

/*
* 处理 Web 分享的单个 HTTP 请求
* */
public class SocketRequestHandler implements Runnable {
    private HttpRequestParser   parser;
    /**
     * Shared buffered stream. readHeader and handleUpload use mark/reset on it to give back bytes
     * read past a header, so body reads must go through this stream and not through
     * socket.getInputStream() directly.
     */
    private BufferedInputStream input;
    private Socket              socket;
    /**
     * Checked before POST handling and before every GET path except "/". When getEnabled() returns
     * true, those requests are dropped by closing the socket.
     */
    private UploadServer        stopCheck;

    public SocketRequestHandler(Socket socket, UploadServer stopCheck) throws IOException {
        this.socket = socket;
        this.stopCheck = stopCheck;
        // setting 连接超时时间
        this.socket.setSoTimeout(30 * 1000);
        // Disables Nagle's algorithm so the many small write-and-flush pairs below go out without
        // delay.
        this.socket.setTcpNoDelay(true);
        this.input = new BufferedInputStream(socket.getInputStream());
        parser = new HttpRequestParser();
    }

    /**
     * Closes the socket quietly through Closer. Every failure path calls it, so one bad request
     * ends only its own connection.
     */
    public void closeSocket() {
        Closer.closeQuietly(socket);
    }

    /**
     * Methods are tested in the order OPTIONS, POST, GET. A request that matches none of them
     * returns without writing a response or closing the socket.
     */
    @Override public void run() {
        //1.解析头
        try {
            String header = readHeader();
            parser.parse(header);
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
            return;
        }
        // Preflight requests are answered before the stop check, so cross-origin setup still works
        // while the server refuses uploads.
        if (parser.isOptions()) {
            Log.i("fjosjeofjeofj", "run: option request");
            //处理option的header说明
            sendOptionsResponse();
            return;
        }
        if (parser.isPost()) {
            //上传
            if (stopCheck.getEnabled()) {
                closeSocket();
                return;
            }
            //获得请求的路径
            String path = parser.getPath();
            // The parser's path is the whole request line, and extractPath keeps the text between
            // its first and last space; for example, "POST /list_info HTTP/1.1" gives
            // "/list_info".
            String subPath = extractPath(path);
            if ("/list_info".equals(subPath)) {
                try {
                    //上报Hotspot_Receive 事件
                    AnalyticsLogger.logContentSelect("WebShare", "Hotspot_Receive");
                    this.receiveTaskList();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeSocket();
                    return;
                }
            } else {
                try {
                    // 广播上传开始
                    LocalBroadcastManager.getInstance(App.getInstance())
                                         .sendBroadcast(new Intent("share_files.inshare.bro.msg_upload_started"));
                    // The upload-started broadcast goes out before the body is read, so listeners
                    // hear of the upload even if it later fails.
                    handleUpload();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeSocket();
                }
            }
            return;
        }

        if (parser.isGet()) {
            try {
                handleGet();
            } catch (IOException e) {
                e.printStackTrace();
                closeSocket();
            }
            return;
        }
    }

    /**
     * @throws IOException
     */
    private void receiveTaskList() throws IOException {
        // 把text/plain以流的方式传到客户端
        byte[] buf = new byte[1024];
        int len;
        // Accumulates the body until it ends with the _end_ marker. Reading also stops at end of
        // stream, and a missing marker then raises IOException. For example,
        // [{"id":"a","name":"x.jpg","size":10}]_end_ yields one task.
        StringBuffer taskList = new StringBuffer();
        while ((len = input.read(buf)) != -1) {
            taskList.append(new String(buf, 0, len));
            Log.i("jfowjfoefsf", taskList.toString());
            if (taskList.toString().endsWith("_end_")) {
                break;
            }
        }
        if (!taskList.toString().endsWith("_end_")) {
            throw new IOException("task list incomplete");
        }
        try {
            //解析发送过来的任务列表
            String res = taskList.toString();
            // Strips the five-character marker, leaving a JSON array whose objects each need id,
            // name and size. A missing key throws JSONException, which is rethrown as IOException
            // before addGroup runs, so run closes the socket and no group is registered.
            String list = res.substring(0, res.length() - "_end_".length());
            JSONArray jsonArray = new JSONArray(list);
            TaskGroup group = new TaskGroup();
            group.setGroupId("group_" + System.currentTimeMillis());
            for (int i = 0; i < jsonArray.length(); i += 1) {
                JSONObject object = new JSONObject(jsonArray.get(i).toString());
                Task task = new Task();
                task.setType(2);
                task.setGroupId(group.getGroupId());
                task.setId(object.getString("id"));
                task.setName(object.getString("name"));
                task.setSize(object.getLong("size"));
                group.addTask(task);
            }
            // The group goes into TaskGroupManager, where handleUpload and handleCancel look up
            // tasks by item_id, and into TaskStatistics, which serveThumbnail searches.
            TaskGroupManager.getInstance().addGroup(group);
            TaskStatistics.addGroup(group);
            TaskNotifier.notifyMessage(group.getGroupId());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        // Answered once the tasks are known, since the browser's uploads follow at once.
        socket.getOutputStream().write("HTTP/1.1 200 ok\r\nContent-Type:text/plain\r\n\r\n".getBytes());
        socket.getOutputStream().flush();
        // No Content-Length is sent, so shutting down output is what marks the end of the body;
        // the socket itself stays open.
        socket.shutdownOutput();
    }

    /**
     * The line must contain a space. With none, both indices are -1 and substring throws. With
     * exactly one space, start equals end and the result is empty.
     */
    private String extractPath(String url) {
        //此方法只获取路径
        int start = url.indexOf(" ");
        int end = url.lastIndexOf(" ");
        String httpUrl = url.substring(start, end).trim();
        return httpUrl;
    }

    /**
     * "/" is served whatever the stop flag says. Other paths are routed by exact match or by the
     * /img/ prefix, and an unmatched path gets no reply.
     */
    private void handleGet() throws IOException {
        String path = parser.getPath();
        if (path == null || !path.startsWith("GET")) {
            return;
        }
        String realPath = extractPath(path);
        if ("/".equals(realPath)) {
            //如果是请求首页
            App app = App.getInstance();
            // Template lines are joined without their line breaks, so the served HTML has no
            // newlines between the template's lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets()
                                                                                .open(
                                                                                "webshare_server.html")));
            String line = null;
            StringBuffer html = new StringBuffer();
            try {
                while ((line = reader.readLine()) != null) {
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            StringBuffer response = new StringBuffer();
            // The order of these replacements matters. "_send_la_" and "_history_la_" are swapped
            // before "_send_" and "_receive_", because "_send_la_" contains "_send_" and would
            // otherwise be partly replaced. The base URL is built from the device's current Wi-Fi
            // IP address.
            response.append("HTTP/1.1 200 ok\r\n")
                    .append("Content-Type:text/html\r\n\r\n")
                    .append(html.toString()
                                .replace("_send_la_",
                                         LocalizedResources.getLocalizedString(app,
                                                                               R.string.send,
                                                                               LocaleUtil.getLanguageCode(
                                                                               app)))
                                .replace("_history_la_",
                                         LocalizedResources.getLocalizedString(app,
                                                                               R.string.history,
                                                                               LocaleUtil.getLanguageCode(
                                                                               app)))
                                .replace("_empty_la_",
                                         LocalizedResources.getLocalizedString(app,
                                                                               R.string.no_task,
                                                                               LocaleUtil.getLanguageCode(
                                                                               app)))
                                .replace("_send_",
                                         LocalizedResources.getLocalizedString(app,
                                                                               R.string.send,
                                                                               LocaleUtil.getLanguageCode(
                                                                               app)))
                                .replace("_receive_",
                                         LocalizedResources.getLocalizedString(app,
                                                                               R.string.receive,
                                                                               LocaleUtil.getLanguageCode(
                                                                               app)))
                                .replace("__base_url__",
                                         WebShareActivity.buildUrl(WifiHelper.getInstance().getIpAddress())));
            // The hint placeholder is replaced on the full response string after the status line
            // and headers have been prepended.
            String page = response.toString()
                                  .replace("_hint_msg_",
                                           LocalizedResources.getLocalizedString(app,
                                                                                 R.string.web_down_hint,
                                                                                 LocaleUtil.getLanguageCode(
                                                                                 app)));
            socket.getOutputStream().write(page.getBytes());
            socket.getOutputStream().flush();
            socket.shutdownOutput();
            //广播WEB被访问
            LocalBroadcastManager.getInstance(App.getInstance())
                                 .sendBroadcast(new Intent("share_files.inshare.bro.msg_web_visited"));
            // Each time the page is served, connection_changed is broadcast with status false.
            LocalBroadcastManager.getInstance(App.getInstance())
                                 .sendBroadcast(new Intent("share_files.inshare.connection_changed").putExtra(
                                 "status", false));
        } else {
            if (stopCheck.getEnabled()) {
                socket.close();
                return;
            }
            if ("/favicon.ico".equals(realPath)) {
                sendRawResource(R.raw.launcher);
                return;
            }
            // "/img/<id>" returns an image for the task with that id; serveThumbnail resolves it.
            if (realPath.startsWith("/img/")) {
                serveThumbnail(realPath);
                return;
            }
            if (realPath.equals("/common/upload")) {
                sendRawResource(R.raw.img_send);
                return;
            }
            if (realPath.equals("/common/download")) {
                sendRawResource(R.raw.icon_close);
                return;
            }
            if (realPath.equals("/common/empty")) {
                sendRawResource(R.raw.img_notask);
                return;
            }
            if (realPath.equals("/common/comp")) {
                sendRawResource(R.raw.img_comp);
                return;
            }
            if (realPath.equals("/common/error")) {
                sendRawResource(R.raw.icon_error);
                return;
            }
            if (realPath.equals("/get/download_info")) {
                this.handleDownloadInfo();
                return;
            }
            if (realPath.equals("/get/download_item")) {
                this.handleDownload();
                return;
            }
            if (realPath.equals("/cancel_item")) {
                handleCancel();
                return;
            }
            if (realPath.equals("/common/hint_icon")) {
                sendRawResource(R.raw.web_hint);
                return;
            }
        }

    }

    /**
     * Without g_id, every group in TaskGroupManager is scanned, and the first task whose id equals
     * item_id is taken. With g_id, only that group from TaskGroupRegistry is searched. If nothing
     * matches, the socket is closed without a reply.
     */
    private void handleCancel() {
        String itemId = parser.getParam("item_id");
        String groupId = parser.getParam("g_id");
        Task task = null;
        if (groupId == null) {
            ArrayList<TaskGroup> groupArrayList = TaskGroupManager.getInstance().getGroups();
            if (groupArrayList != null) {
                groupLoop:
                for (TaskGroup group : groupArrayList) {
                    ArrayList<Task> taskList = group.getTasks();
                    if (taskList == null) {
                        continue;
                    }
                    for (Task t : taskList) {
                        if (t.getId().equals(itemId)) {
                            task = t;
                            break groupLoop;
                        }
                    }
                }
            }
        } else {
            TaskGroup group = TaskGroupRegistry.getInstance().findGroup(groupId);
            if (group != null) {
                task = group.findTaskById(itemId);
            }
        }
        if (task == null) {
            closeSocket();
            return;
        }
        // Records the time through setStartPosition and sets state -1 before notifyCancel, so
        // listeners already see the new state.
        task.setStartPosition(System.currentTimeMillis());
        task.setState(-1);
        TaskNotifier.notifyCancel(task);
        try {
            socket.getOutputStream()
                  .write("HTTP/1.1 200 ok\r\nContent-Type:text/plain\r\n\r\n\r\n".getBytes());
            socket.getOutputStream().flush();
            socket.shutdownOutput();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a stored file to the browser. The group is looked up by g_id in TaskGroupRegistry and
     * the task by item_id. A missing or already cancelled task closes the socket.
     */
    private void handleDownload() throws IOException {
        String itemId = parser.getParam("item_id");
        String groupId = parser.getParam("g_id");
        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(groupId);
        if (group == null) {
            socket.close();
            return;
        }
        Task task = group.findTaskById(itemId);
        if (task == null || task.isCancelled()) {
            // task missing or canceled
            closeSocket();
            return;
        }
        // The start time, state 1 and notifyStart all come before the transfer-type check. So a
        // task with any transfer type other than 0 reports a start and then an error with state
        // -2.
        task.setStartPosition(System.currentTimeMillis());
        task.setState(1);
        TaskNotifier.notifyStart(task);
        if (task.getTransferType() != 0) {
            closeSocket();
            task.setState(-2);
            TaskNotifier.notifyError(task, task.getGroupId());
            return;
        }
        // The URL-encoded display name goes in a custom "name" header. Content-Length comes from
        // task.getSize() and tells the client where the file ends.
        StringBuffer resStr = new StringBuffer();
        resStr.append("HTTP/1.1 200 ok\r\n")
              .append("Content-Type:application/actet-stream\r\n")
              .append("name:")
              .append(URLEncoder.encode(task.getName2(), "UTF-8"))
              .append("\r\n")
              .append("Content-Length:")
              .append(task.getSize())
              .append("\r\n\r\n");
        try {
            OutputStream output = socket.getOutputStream();
            output.write(resStr.toString().getBytes());
            output.flush();
            FileInputStream is = new FileInputStream(new File(task.getPath()));
            try {
            byte[] buf = new byte[4096];
            int len;
            // normal transfer file
            while ((len = is.read(buf)) != -1) {
                // Cancellation is checked after each 4 KB read, before its write. A cancel made
                // through /cancel_item on another connection therefore stops the copy before the
                // next chunk goes out, and notifyCancel follows once output is shut down.
                if (task.isCancelled()) {
                    break;
                }
                output.write(buf, 0, len);
                output.flush();
                task.setCurrent(task.getCurrent() + len);
                TaskNotifier.notifyProgress(task.getCurrent(), task, task.getGroupId());
                TaskNotifier.notifyComplete(task);
            }
            } finally {
                is.close();
            }
            socket.shutdownOutput();
            if (task.isCancelled()) {
                TaskNotifier.notifyCancel(task);
                return;
            }

            // transfer completed
            task.setState(2);
            TaskNotifier.notifyPause(task);
        } catch (IOException e) {
            // A write failure, such as the browser dropping the connection, sets state -2, reports
            // an error and closes the socket. The file stream has already been closed by the
            // finally block.
            e.printStackTrace();
            task.setState(-2);
            TaskNotifier.notifyError(task, task.getGroupId());
            closeSocket();
        }

    }

    /**
     * Lists the tasks of every group in TaskGroupRegistry as JSON. Each entry carries the name,
     * size, id and g_id that /get/download_item and /cancel_item take back as item_id and g_id.
     */
    private void handleDownloadInfo() throws IOException {
        //返回全部任务的JSON列表
        List<TaskGroup> groups = TaskGroupRegistry.getInstance().getGroups();
        StringBuffer resStr = new StringBuffer();
        String taskJsonArr = buildTaskJson(groups);
        resStr.append("HTTP/1.1 200 ok\r\n")
              .append("Content-Type:application/json\r\n\r\n")
              .append(taskJsonArr);
        socket.getOutputStream().write(resStr.toString().getBytes());
        socket.getOutputStream().flush();
        socket.shutdownOutput();
    }

    /**
     * Flattens all groups into one array, skipping groups whose task list is null; for example,
     * groups of 2 and 1 tasks give a three-element array. If a put fails, the partly filled object
     * is still added.
     */
    private String buildTaskJson(List<TaskGroup> groups) {
        ArrayList<Task> taskArrayList = new ArrayList<>();
        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            taskArrayList.addAll(tasks);
        }
        JSONArray jsonArray = new JSONArray();
        for (Task task : taskArrayList) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", task.getName2());
                object.put("size", task.getSize());
                object.put("id", task.getId());
                object.put("g_id", task.getGroupId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(object);
        }
        return jsonArray.toString();
    }

    /**
     * Decodes the URL path, strips "/img/" to get the task id, and searches the TaskStatistics
     * groups in order, keeping the first match. With no match the loader gets a null path,
     * getThumbnail returns null, and the default file icon is sent.
     */
    private void serveThumbnail(String realPath) throws IOException {
        if (realPath == null) {
            new ResponseFactory().notFound("Not found!").writeTo(socket.getOutputStream());
            socket.shutdownOutput();
            return;
        }
        String fileId = URLDecoder.decode(realPath, "UTF-8");
        if (fileId != null) {
            fileId = fileId.replace("/img/", "");
            Task task = null;
            String path = null;
            for (TaskGroup group : TaskStatistics.getGroups()) {
                if (group == null) {
                    continue;
                }
                task = group.findTaskById(fileId);
                if (task != null) {
                    break;
                }
            }
            socket.getOutputStream().write("HTTP/1.1 200 ok\r\nContent-Type:text/html\r\n\r\n".getBytes());
            socket.getOutputStream().flush();
            ThumbnailLoader loader = new ThumbnailLoader(task != null ? task.getPath() : path);
            // A null thumbnail, meaning a missing path or file or an unreadable image, is replaced
            // by the bundled default icon.
            socket.getOutputStream().write(loader.getThumbnail(70, 70) == null ? loader.getDefaultIcon() : loader.getThumbnail(70, 70));
            socket.getOutputStream().flush();
            socket.shutdownOutput();
            return;
        }
    }

    /**
     * Sends a bundled raw resource with an image/png header. It copies the resource through
     * CacheDirectoryProvider.copyStream, then closes the resource and ends the response.
     */
    private void sendRawResource(int resourceId) throws IOException {
        socket.getOutputStream().write("HTTP/1.1 200 ok\r\nContent-Type:image/png\r\n\r\n".getBytes());
        socket.getOutputStream().flush();
        InputStream in = App.getInstance().getResources().openRawResource(resourceId);
        CacheDirectoryProvider.copyStream(in, socket.getOutputStream());
        in.close();
        socket.shutdownOutput();
    }

    /**
     * Makes a single read of at most 8 KB and finds the first CRLFCRLF, so the whole head must
     * arrive in that read. endHeader is the offset just past it. reset and skip then leave any
     * body bytes from the same read for later readers. For example, a 120-byte head plus 50 body
     * bytes gives len 170 and endHeader 120, and the stream resumes at byte 120. If no blank line
     * is found, endHeader stays 0 and an empty string is returned.
     */
    private String readHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8 * 1024];
        int len = 0;
        input.mark(8 * 1024);
        len = input.read(buf);
        // An empty read or an immediate end of stream returns null to the parser.
        if (len == -1 || len == 0) {
            return null;
        }
        bos.write(buf, 0, len);
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
        //需要读取分界
        int endHeader = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n') {
                if (i + 3 < buf.length) {
                    if (buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                        endHeader = i + 4;
                        break;
                    }
                }
            }
        }
        if (endHeader <= len) {
            //头部的读取长度不大于实际的读取长度 重置到头部结尾
            input.reset();
            input.skip(endHeader);
        }
        byte[] headerBytes = new byte[endHeader];
        System.arraycopy(buf, 0, headerBytes, 0, endHeader);
        return new String(headerBytes);
    }

    /**
     * Answers a CORS preflight with the factory's empty 200 response. Its
     * Access-Control-Allow-Origin:* header lets the page's cross-origin requests go ahead.
     */
    private void sendOptionsResponse() {
        try {
            new ResponseFactory().ok("")
                                 .writeTo(socket.getOutputStream());
            socket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
        }
    }

    /**
     * Handles one multipart file upload. It takes the boundary from Content-Type, reads the part
     * header to get the file name, and matches the task by item_id among the TaskGroupManager
     * groups. It then checks storage space and has writeUploadBody stream the content to disk. The
     * end state is 2 only when the bytes written equal task.getSize(); otherwise it is -2 and an
     * error is reported.
     */
    private void handleUpload() throws IOException {
        String contentType = parser.getContentType();
        if (contentType == null) {
            return;
        }
        String flag = "boundary=";
        int flagLen = flag.length();
        // Everything after "boundary=" is the boundary; for example, "multipart/form-data;
        // boundary=----abc" gives "----abc". If the marker is absent, indexOf returns -1, start
        // becomes 8, and the string from index 8 is used.
        int start = contentType.indexOf(flag) + flagLen;
        String bd = contentType.substring(start);
        byte[] buf = new byte[8 * 1024];
        // This scan finds the multipart part header, not the HTTP head that readHeader already
        // consumed. An endHeader below 4 means no blank line was found in the bytes read.
        input.mark(8 * 1024);
        input.read(buf);
        int endHeader = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n') {
                if (i + 3 < buf.length) {
                    if (buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                        endHeader = i + 4;
                        break;
                    }
                }
            }
        }
        if (endHeader < 4) {
            // 读取头部异常
            socket.close();
            return;
        }
        // The part header is copied without its trailing CRLFCRLF.
        byte[] header = new byte[endHeader - 4];
        System.arraycopy(buf, 0, header, 0, header.length);

        // Rewinds to the mark set above and skips the part header, so the next byte read is the
        // first byte of file content.
        if (endHeader < buf.length) {
            input.reset();
            input.skip(endHeader);
        }
        Task task = null;
        ArrayList<TaskGroup> groupArrayList = TaskGroupManager.getInstance().getGroups();

        groupLoop:
        for (TaskGroup group : groupArrayList) {
            ArrayList<Task> taskList = group.getTasks();
            if (taskList == null) {
                continue;
            }
            for (Task t : taskList) {
                if (t.getId().equals(parser.getParam("item_id"))) {
                    task = t;
                    break groupLoop;
                }
            }
        }
        if (task == null) {
            socket.close();
            return;
        }
        task.setStartPosition(System.currentTimeMillis());
        TaskNotifier.notifyStart(task);
        // If the declared size is at least the free space on the current storage root,
        // StoragePaths.selectStorage is asked for another location. When that returns false, a
        // storage-low broadcast carries the task id and the upload is abandoned.
        long available = StorageInfo.getAvailableSpace(StoragePaths.getStorageRoot());
        if (task.getSize() >= available) {
            // 存储空间不足
            if (!StoragePaths.selectStorage(task.getSize())) {
                LocalBroadcastManager.getInstance(AppContext.getContext())
                                     .sendBroadcast(new Intent(
                                     "action_storage_low").putExtra("task_id", task.getId()));
                TaskNotifier.notifyError(task, task.getGroupId());
                socket.close();
                return;
            }
        }
        // setCategory receives endHeader, the part header length counted through its blank line;
        // for example, a 146-byte header gives 150.
        task.setCategory(endHeader);
        String headerStr = new String(header);
        setFileNameFromHeader(task, headerStr);
        // 根据文件明确文件存在位置
        task.setSavePath(pickSaveDir(task.getName2()));
        // If prepareFile fails, the task is marked -2 and no reply is sent to the client.
        if (!task.prepareFile()) {
            task.setState(-2);
            TaskNotifier.notifyError(task, task.getGroupId());
            return;
        }
        try {
            writeUploadBody(task, bd);
            // Completion is judged by exact byte count. Since writeUploadBody stops at the closing
            // boundary, getCurrent equals getSize only when the body matches the size announced in
            // /list_info.
            if (task.getCurrent() == task.getSize()) {
                task.setState(2);
                TaskNotifier.notifyPause(task);
            } else {
                task.setState(-2);
                TaskNotifier.notifyError(task, task.getGroupId());
            }
        } catch (IOException e) {
            e.printStackTrace();
            task.setState(-2);
            TaskNotifier.notifyError(task, task.getGroupId());
            closeSocket();
        }
    }

    /**
     * Picks the destination folder by file type, testing video, audio, image and then APK. The
     * first match wins, and a name matching none goes to the general files folder.
     */
    private String pickSaveDir(String name) {
        String destPath;
        if (FileTypeUtils.isVideo(name)) {
            destPath = StoragePaths.getVideoDir();
        } else if (FileTypeUtils.isAudio(name)) {
            destPath = StoragePaths.getAudioDir();
        } else if (FileTypeUtils.isImage(name)) {
            destPath = StoragePaths.getImageDir();
        } else if (FileTypeUtils.isApk(name)) {
            destPath = StoragePaths.getAppDir();
        } else {
            destPath = StoragePaths.getFilesDir();
        }
        return destPath;
    }

    /**
     * Scans each part-header line for "filename=", removes all double quotes, and keeps only the
     * text after the last "/" or "\". So filename="C:\docs\a.txt" gives a.txt and ../x gives x. A
     * bare "." or ".." becomes empty. If several lines match, the last one wins; if none match,
     * setName is not called.
     */
    private void setFileNameFromHeader(Task task, String header) {
        String[] headArr = header.split("\r\n");
        for (int i = 0; i < headArr.length; i++) {
            String headLine = headArr[i];
            if (headLine == null) {
                continue;
            }
            if (headLine.contains("filename=")) {
                int start = headLine.indexOf("filename=") + "filename=".length();
                String fileName = headLine.substring(start).replaceAll("\"", "");
                int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                fileName = fileName.substring(separator + 1);
                if (".".equals(fileName) || "..".equals(fileName)) {
                    fileName = "";
                }
                task.setName(fileName);
            }
        }
    }

    /**
     * Copies the body with 8 KB reads while more than one buffer's worth remains before the
     * declared size. After that it collects the rest into a 12 KB array until the text ends with
     * the closing "<bd>--\r\n", then writes everything except the CRLF, dashes and boundary of the
     * trailer.
     */
    private void writeUploadBody(Task task, String bd) throws IOException {
        // 上传的body
        // update the state
        task.setState(1);
        long total = task.getSize();
        // Opens task.getPath() for writing from the start, replacing any existing content.
        FileOutputStream output = new FileOutputStream(new File(task.getPath()));
        try {
        byte[] buf = new byte[8 * 1024];
        int len = 0;
        int optimumByte = 1024 * 12;
        byte[] optimumBytes = new byte[optimumByte];
        while (!task.isCancelled()) {
            // The switch to the tail depends on getCurrent(). For a 20,000-byte file, bulk reads
            // continue while current is below 11,808, so the tail holds at most 8,192 content
            // bytes plus the trailer.
            if (task.getCurrent() + buf.length < total) {
                len = input.read(buf);
                if (len == -1) {
                    break;
                }
                output.write(buf, 0, len);
                task.setCurrent(task.getCurrent() + len);
                TaskNotifier.notifyProgress(task.getCurrent(), task, task.getGroupId());
                TaskNotifier.notifyComplete(task);
            } else {
                //表示到达最后的部分,那么需要保留尾部,然后在递增的过程中不要缓存
                input.mark(8 * 1024);
                int index = 0;
                while ((len = input.read(buf)) != -1) {
                    System.arraycopy(buf, 0, optimumBytes, index, len);
                    index = index + len;
                    String endStr = new String(optimumBytes, 0, index);
                    if (!endStr.endsWith(bd + "--\r\n")) {
                        continue;
                    } else {
                        break;
                    }
                }
                // End of stream before the closing boundary leaves current below total, so no
                // success reply is sent and handleUpload reports an error.
                if (len == -1) {
                    // 未读到结束分界就已断开
                    break;
                }
                // The trailer "\r\n--" + bd + "--\r\n" is 11 bytes for boundary "abc"; if the tail
                // collected 511 bytes, 500 of them are file content.
                int validContentLen = index - ("\r\n--" + bd + "--\r\n").getBytes().length;
                byte[] contentBys = new byte[validContentLen];
                System.arraycopy(optimumBytes, 0, contentBys, 0, validContentLen);
                output.write(contentBys, 0, validContentLen);
                task.setCurrent(task.getCurrent() + validContentLen);
                TaskNotifier.notifyProgress(task.getCurrent(), task, task.getGroupId());
                TaskNotifier.notifyComplete(task);
                //重置
                int nlen = index - validContentLen;
                byte[] nBytes = new byte[nlen];
                System.arraycopy(optimumBytes, validContentLen, nBytes, 0, nlen);
                break;
            }
        }
        } finally {
            output.close();
        }
        // The success reply and the media scan happen only when at least the declared size was
        // written. scanFile adds the new file to the device's media index.
        if (task.getCurrent() >= total) {
            new ResponseFactory().ok("upload success!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                                 .writeTo(socket.getOutputStream());
            socket.shutdownOutput();
            MediaScannerConnection.scanFile(App.getInstance(), new String[]{task.getPath()}, null,
                                            null);
        }
    }

}
