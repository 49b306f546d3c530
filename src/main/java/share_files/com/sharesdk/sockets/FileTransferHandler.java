/*
 * Receives one incoming transfer over a SocketChannel and writes it to local storage, either as a
 * single file or as a directory tree of entries. run reads a JSON header ending in "_end_", finds
 * the task through TaskGroupManager, checks free space, and replies with text. When a saved
 * TaskDao record shows that part of the data already arrived, that reply can carry a resume
 * offset. Single files are streamed until the sender closes its side. Directories first send a
 * JSON manifest, then each file entry in manifest order, and each completed file is acknowledged
 * with "sub_item_ok_". Progress is saved to TaskDao/SubTaskDao on failure and deleted after the
 * final "body_ok_" reply.
 */
package share_files.com.sharesdk.sockets;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;
import share_files.com.sharesdk.task.SubTask;
import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskNotifier;

import unnamed.FileUtils;
import unnamed.Closer;
import unnamed.StoragePaths;
import unnamed.StorageInfo;
import unnamed.SubTaskDao;
import unnamed.TaskDao;
import unnamed.UserSession;

public class FileTransferHandler extends SocketWorker {

    /**
     * Parsed directory listing. parent is the sender-side root path that is stripped from each
     * entry path to form its local name, and list holds one SubTask per entry in the order
     * received.
     */
    static class Manifest {
        public String parent;
        public String name;
        public List<SubTask> list;
    }
	
	private SocketChannel channel;
	/**
	 * One 8192-byte buffer is reused for the header, the body data and every reply; each use
	 * clears it first and flips it before writing or taking bytes out of array().
	 */
	private ByteBuffer buffer;
	private SocketServer dispatcher;
    /**
     * Set through setStopped; when true, the failure paths return without setting state -2 or
     * calling notifyError.
     */
    private boolean stopped;

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

	public FileTransferHandler(SocketChannel channel,
			SocketServer dispatcher) {
		this.channel = channel;
		this.dispatcher = dispatcher;
		buffer = ByteBuffer.allocate(8192);
	}
	
	/**
	 * run calls this with handle true just before reportTask, so removeHandler sees the task id
	 * before registerHandler does; a null task is ignored.
	 */
	void notifyTask(Task task, boolean handle) {
		if (task != null) {
			dispatcher.removeHandler(task.getId(), handle);
		}
	}
	
	void reportTask(Task task) {
		if (task != null) {
			dispatcher.registerHandler(task.getId(), this);
		}
	}

	/**
     * 接收一个传输任务：先读取任务头并回复header结果，
     * 单文件模式直接写入文件，目录模式先读取子任务清单再逐个写入，
     * 最后回复body_ok_并关闭输出。
     */
    @Override
    public void run() {
    	Task task = null;
    	
        try {
            // The header may span several reads, so text is collected until it ends with "_end_"
            // or the peer closes the stream (read returns -1); a read of 0 just loops again.
            StringBuffer infoReader = new StringBuffer();
            buffer.clear();

            while (true) {
            	int count = channel.read(buffer);
            	if (count == 0) {
                    continue;
                }
            	if (count == -1)
                    break;

            	buffer.flip();
            	infoReader.append(new String(buffer.array(), 0, count));
            	
            	if (infoReader.toString().endsWith("_end_")) {
            		break;
            	}
            }

            // If the stream ended before the marker, the header is incomplete and the connection
            // is closed without any reply.
            if (!infoReader.toString().endsWith("_end_")) {
                close();
                return ;
            }

            // 初始化Task
            String taskInfo = infoReader.toString();
            // The marker is cut off before parsing, e.g. {"groupId":"g1","id":"t7"}_end_ becomes
            // the JSON given to findTask; a null result closes the connection with no reply.
            task = findTask(taskInfo.substring(0, taskInfo.length() - "_end_".length()));

            if (task == null) {
                close();
                return ;
            }
            task.setStartPosition(System.currentTimeMillis());

            // A task already marked cancelled is refused by throwing into the outer catch, which
            // calls notifyCancel and closes the channel.
            if (task.isCancelled())
				throw new IOException("Task has been cancelled!");

            notifyTask(task, true);
            reportTask(task);

            buffer.clear();

            Log.i("mfskefep", "task_info: " + Thread.currentThread().getName() + "==========" + task);
            //创建基本文件或者文件夹

            long totalRead = 0;
            TaskDao taskDao = new TaskDao();
            // A saved record with the same hash means an earlier attempt stored progress; its
            // current is the byte count already received.
            Task result = taskDao.findTask(task.getHash());


            // Only the missing bytes must fit: a 100 MB task with a saved current of 40 MB needs
            // 60 MB. The transfer goes ahead when that is below the free space on the storage
            // root, or when selectStorage(realSize) returns true; otherwise the low-memory reply
            // is sent.
            long realSize = result == null ? task.getSize() : (task.getSize() - result.getCurrent());
            long nativeAvailableSize = StorageInfo.getAvailableSpace(StoragePaths.getStorageRoot());

            if (realSize < nativeAvailableSize || StoragePaths.selectStorage(realSize)) {
                Log.i("mfskefep", "result: " + Thread.currentThread().getName() + "==========" + result);
                //如果接收文件,并且数据库有记录
                if (task.getTransferType() == 0 && result != null) {
                    task.setPath(result.getPath());
                    task.setName(result.getName2());
                    File targetFile = resolveTargetFile(task, false);

                    long fileSize = FileUtils.getFileSize(targetFile.getAbsolutePath());

                    // A local size of 0 means the partial data is gone, so the reply asks the
                    // sender to restart at offset 0 and current is set to the file length.
                    if (fileSize == 0) {

                        Log.i("mfskefep", "本地清理了: " + Thread.currentThread().getName() + "==========" + result.getCurrent());

                        buffer.put("0header_resend_ok_".getBytes());
                        buffer.flip();
                        channel.write(buffer);

                        task.setCurrent(targetFile.length());
                    } else {

                        Log.i("mfskefep", "result current size: " + Thread.currentThread().getName() + "==========" + result.getCurrent() + "/file current size: " + targetFile.length());

                        // Otherwise the offset is sent as a prefix of the reply, e.g. a saved
                        // current of 40960 sends "40960header_resend_ok_"; a non-zero current
                        // already on the task wins over the saved one.
                        task.setCurrent(task.getCurrent() == 0 ? result.getCurrent() : task.getCurrent());

                        buffer.put((task.getCurrent() + "header_resend_ok_").getBytes());
                        buffer.flip();
                        channel.write(buffer);
                    }

                    task.setPath(targetFile.getAbsolutePath());
                } else if (task.getTransferType() == 0) {

                    // Single file without a saved record: a non-zero in-memory current still gets
                    // a resend reply, otherwise plain "header_ok_". changeName true gives a fresh
                    // transfer onto a taken name a timestamped name instead of overwriting the
                    // existing file.
                    if (task.getCurrent() > 0) {
                        buffer.put((task.getCurrent() + "header_resend_ok_").getBytes());
                        buffer.flip();
                        channel.write(buffer);
                    } else {
                        buffer.put("header_ok_".getBytes());
                        buffer.flip();
                        channel.write(buffer);
                    }
                    File targetFile = resolveTargetFile(task, true);
                    task.setPath(targetFile.getAbsolutePath());
                    task.setName(targetFile.getName());

                    Log.i("mfskefep", "task_new_info: " + Thread.currentThread().getName() + "====" + task);
                } else {
                    // Directory transfers always answer "header_ok_" here; their resume offsets
                    // are sent later in the "_resend_" sub-header once the manifest is known.
                    buffer.put("header_ok_".getBytes());
                    buffer.flip();
                    channel.write(buffer);
                }

                buffer.clear();

                task.setState(1);

                TaskNotifier.notifyStart(task);

                //处理空文件
                if (task.getSize() == 0) {
                    task.setState(2);
                    TaskNotifier.notifyPause(task);
                    return;
                }

                if (task.getTransferType() == 0) {

                    File targetFile = new File(task.getPath());

                    // The file is opened read-write without truncation; on resume the position
                    // moves to current so new bytes follow the data already on disk.
                    RandomAccessFile raFile = new RandomAccessFile(targetFile, "rw");

                    if (task.getCurrent() > 0) {
                        raFile.seek(task.getCurrent());
                        TaskNotifier.notifyDelete(task);
                    }

                    totalRead = task.getCurrent();

                    try {

                        int count = 0;

                        long lastNotifyTime = System.currentTimeMillis();
                        // The body has no terminator: bytes are written until the sender closes
                        // its side, and totalRead starts at the resume offset so both attempts
                        // count toward the size check.
                        while (true) {

                            count = channel.read(buffer);

                            //当一端停止或者发生异常断开时，停止读取
                            if (count == -1) {
                                break;
                            } else if (count == 0) {
                                continue;
                            }

                            buffer.flip();
                            raFile.write(buffer.array(), 0, count);

                            totalRead += count;

                            task.setCurrent(task.getCurrent() + count);

                            // Notifications are throttled to about one per 100 ms, and
                            // notifyProgress receives only the latest read's byte count, not the
                            // total since the previous call.
                            if (System.currentTimeMillis() - lastNotifyTime > 100) {
                                TaskNotifier.notifyComplete(task);
                                TaskNotifier.notifyProgress(count, task, task.getGroupId());
                                lastNotifyTime = System.currentTimeMillis();
                            }
                            buffer.clear();
                        }

                        // If the stream ends short of the size, e.g. after 70 MB of a 100 MB task,
                        // state is set to -1 and an exception is thrown into the catch below,
                        // which saves the progress.
                        if (totalRead < task.getSize()) {
                            task.setState(-1);
                            Log.i("mfskefep", "task read cancel:" + Thread.currentThread().getName()
                                    + "====" + task
                                    + "\n========"
                                    + "totalRead: " + totalRead + "   size: " + task.getSize());
                            throw new IOException("Task has been cancelled");
                        }

                        Log.i("mfskefep", "task:" + Thread.currentThread().getName()
                                + "====" + task
                                + "\n========"
                                + "totalRead: " + totalRead + "   size: " + task.getSize());
                    } catch (IOException e) {
                        // Every I/O failure in the body, including the short-read throw above,
                        // closes the file and the channel and saves the task by hash, so current
                        // is kept for the next attempt.
                        Log.i("fjlwejf", "run: 1111111111111111111");
                        e.printStackTrace();
                        Closer.closeQuietly(raFile);
                        close();
                        if (task.getHash() != null)
                            new TaskDao().saveTask(task);

                        // For a cancelled task, the target file is deleted only when it is empty,
                        // so partly written data stays for a resume. Any other failure becomes
                        // state -2 with notifyError, unless stopped is set.
                        if (task.isCancelled()) {
                            Log.i("foecosjojfs", "cancel_1111111111111: xxxxxxxxxxxxxxxxxxxxxx:   " + task.getName2());
                            TaskNotifier.notifyCancel(task);

                            File targetFile1 = null;

                            if (task.getPath() != null)
                                targetFile1 = new File(task.getPath());

                            if (targetFile1 != null && targetFile1.exists()) {
                                if (targetFile1.length() == 0)
                                    FileUtils.deleteFile(new File(task.getPath()));
                            }

                            return ;
                        }

                        Log.i("foecosjojfs", "fail_111111111111111: xxxxxxxxxxxxxxxxxxxxxx:   " + task.getName2());

                        Log.i("mfskefep", "task read fail:" + Thread.currentThread().getName()
                                + "====" + task
                                + "\n========"
                                + "totalRead: " + totalRead + "   size: " + task.getSize());

                        if (stopped) {
                            return;
                        }

                        task.setState(-2);
                        TaskNotifier.notifyError(task, task.getGroupId());

                        return ;
                    }

                    // After a complete body, the file is closed and passed to
                    // MediaScannerConnection for indexing; control then falls through to the
                    // shared "body_ok_" reply.
                    raFile.close();
                    MediaScannerConnection.scanFile(AppContext.getContext(),
                            new String[] {task.getPath()}, null, null);
                } else {
                    // Directory mode: the manifest is read until "_end_". Every raw byte is also
                    // kept in a list, and that list is decoded as a whole afterwards, so a
                    // multi-byte character split across two reads is not decoded in halves.
                    StringBuffer buffer1 = new StringBuffer();
                    ArrayList<Byte> bytes = new ArrayList<>();
                    while (true) {
                        int nRead = channel.read(buffer);
                        if (nRead == 0) {
                            continue;
                        }
                        if (nRead == -1) {
                            break;
                        }

                        buffer.flip();


                        Log.i("fkpwekfpsf", nRead + "");
                        byte[] array = buffer.array();
                        for(int i = 0 ; i < nRead ; i++){
                            bytes.add(array[i]);
                        }

                        buffer1.append(new String(array, 0, nRead));
                        if (buffer1.toString().endsWith("_end_")) {
                            break;
                        }
                        buffer.clear();
                    }
                    if (!buffer1.toString().endsWith("_end_")) {
                        close();
                        return ;
                    }

                    byte [] sub = new byte[bytes.size()];

                    for(int i = 0; i < bytes.size() ; i++){
                        sub[i] = bytes.get(i);
                    }
                    String subInfo = new String (sub);
                    Log.i("fkpwekfpsf", subInfo);
                    Manifest manifest = parseManifest(subInfo);
                    // A manifest that is not valid JSON or lacks a required key gives null, which
                    // becomes an IOException handled by the outer catch.
                    if (manifest == null) {
                        throw new IOException("SubTask is null");
                    }

                    File targetFile1 = null;

                    UserInfo user = UserSession.getInstance().getUserInfo();

                    // A directory resume is tried only when the session user's app version code is
                    // at least 9 and a saved task record exists; otherwise the transfer is handled
                    // as new below.
                    if (user != null && user.getAppVersionCode() >= 9) {

                        if (result != null) {
                            Log.i("fkpwekfpsf", "result:" + result);
                            SubTaskDao subTaskDao = new SubTaskDao();

                            // Saved rows are those whose _parent holds this task's hash. Each
                            // manifest entry is matched to a row by id, which is the entry path on
                            // the sender. A row whose local file is gone is deleted; otherwise its
                            // current is copied onto the entry. Unmatched entries keep 0, and the
                            // sum becomes the task's current.
                            List<SubTask> subTasks = subTaskDao.querySubTasks("_parent=?", new String[]{task.getHash()});

                            if (subTasks != null && manifest.list != null) {

                                long current = 0;

                                for (SubTask subTask : manifest.list) {

                                    if (subTask.getId() == null) continue;
                                    for (SubTask subTask1 : subTasks) {
                                        if (subTask.getId().equals(subTask1.getId())) {

                                            String path = subTask1.getPath();
                                            File file = null;
                                            if (path == null) {
                                                file = null;
                                            } else {
                                                file = new File(path);
                                            }

                                            if (file == null || !file.exists()) {
                                                new SubTaskDao().deleteSubTasks("_original_path=?", new String[]{subTask1.getId()});
                                            } else {
                                                subTask.setCurrent(subTask1.getCurrent());
                                            }

                                        }
                                    }
                                    current += subTask.getCurrent();
                                }

                                // The manifest entries themselves become the task's sub-task list,
                                // so later indexes into task.getSubTasks() line up with
                                // manifest.list; with prior progress, the saved path and name are
                                // reused without renaming.
                                task.setSubTasks(manifest.list);
                                task.setCurrent(current);

                                if (current > 0) {

                                    task.setPath(result.getPath());
                                    task.setName(result.getName2());

                                    File targetFile = resolveTargetFile(task, false);
                                    task.setPath(targetFile.getAbsolutePath());
                                    task.setName(targetFile.getName());

                                }
                            }
                        }
                    }


                    buffer.clear();

                    // With saved progress, the reply is "_resend_" + the buildHeaderJson text +
                    // "sub_header_ok_", which tells the sender each entry's offset; a null header
                    // means no reply is written.
                    if (task.getCurrent() > 0) {
                        String header = buildHeaderJson(task);
                        if (header != null) {
                            byte[] bytes1 = ("_resend_" + header + "sub_header_ok_").getBytes();

                            // The reply can exceed the 8192-byte buffer, so it is sent in slices:
                            // a 20000-byte reply gives len 2 and len_left 3616, so len becomes 3
                            // and the writes are 8192, 8192 and 3616 bytes.
                            int len = bytes1.length / buffer.capacity();

                            int len_left = bytes1.length % buffer.capacity();
                            if (len_left != 0) {
                                len++;
                            }

                            for (int i = 0 ; i < len ; i++) {
                                buffer.put(bytes1, i * buffer.capacity(), i == len - 1 && len_left != 0 ? len_left : buffer.capacity());
                                buffer.flip();
                                channel.write(buffer);
                                buffer.clear();
                            }
                            Log.i("fkpwekfpsf", header);
                        }


                        TaskNotifier.notifyDelete(task);

                    } else {
                        // A new directory transfer gets a target directory, timestamped if the
                        // name is taken, and a fresh sub-task list in manifest order before
                        // "sub_header_ok_" is sent.
                        Log.i("fkpwekfpsf", "new task" );

                        targetFile1 = resolveTargetFile(task, true);
                        task.setPath(targetFile1.getAbsolutePath());
                        task.setName(targetFile1.getName());

                        buildSubTasks(manifest, task);

                        buffer.put("sub_header_ok_".getBytes());
                        buffer.flip();
                        channel.write(buffer);
                    }

                    buffer.clear();

                    try {
                        // Entries arrive one after another on the same stream in manifest order,
                        // and task.getSubTasks() must match manifest.list in size and order, which
                        // both paths above provide.
                        for (int i = 0; i < manifest.list.size(); i++) {
                            SubTask subTask = manifest.list.get(i);

                            // The local name is the entry path minus the parent prefix, e.g.
                            // parent /sdcard/Pics and entry /sdcard/Pics/a/b.jpg give a/b.jpg.
                            // isWithinDir then rejects any name that resolves outside the target
                            // directory, such as one climbing out with ../.
                            String subName = subTask.getId().substring(manifest.parent.length());
                            if (subName.startsWith("/")) {
                                subName = subName.substring(1);
                            }
                            targetFile1 = new File(task.getPath(), subName);
                            if (!isWithinDir(new File(task.getPath()), targetFile1)) {
                                throw new IOException("Invalid sub path: " + subName);
                            }

                            // Type 0 is a file and is created with its parent folders even when
                            // empty. Zero-size entries, and entries whose current already equals
                            // their size, read no data and send no "sub_item_ok_".
                            if (subTask.getType() == 0) {
                                if (!targetFile1.exists()) {
                                    File parent = targetFile1.getParentFile();
                                    if (!parent.exists()) {
                                        parent.mkdirs();
                                    }
                                    targetFile1.createNewFile();
                                }

                                if (subTask.getSize() == 0) continue;

                                // The id and local path are stored on the task's own sub-task, so
                                // a saved row can be matched to the manifest and its file checked
                                // on a later resume.
                                SubTask subTask1 = task.getSubTasks().get(i);
                                subTask1.setId(subTask.getId());
                                subTask1.setPath(targetFile1.getAbsolutePath());

                                if (subTask1.getSize() != subTask1.getCurrent()) {

                                    long curChunkRead = subTask1.getCurrent();
                                    RandomAccessFile raFile = new RandomAccessFile(targetFile1, "rw");

                                    if (subTask1.getCurrent() > 0) {
                                        raFile.seek(subTask1.getCurrent());
                                    }

                                    int size = 0;

                                    long start = System.currentTimeMillis();

                                    // Bytes are written until this entry's running count reaches
                                    // its manifest size or the stream ends; the count starts at
                                    // the resumed current, so only the remaining bytes are
                                    // expected.
                                    do {
                                    	size = channel.read(buffer);
                                    	
                                        //当一端停止或者发生异常断开时，停止读取
                                        if (size == -1) {
                                            break;
                                        } else if (size == 0) {
                                            continue;
                                        }

                                        buffer.flip();
                                        raFile.write(buffer.array(), 0, size);
                                        curChunkRead += size;
                                        task.setCurrent(task.getCurrent() + size);
                                        subTask1.setCurrent(subTask1.getCurrent() + size);

                                        if (System.currentTimeMillis() - start > 100) {
                                            TaskNotifier.notifyComplete(task);
                                            TaskNotifier.notifyProgress(size, task, task.getGroupId());
                                            start = System.currentTimeMillis();
                                        }

                                        buffer.clear();
                                        if (curChunkRead >= subTask.getSize()) break;

                                    } while (true);

                                    buffer.clear();
                                    // Any total other than the exact size, such as a stream that
                                    // ended early, sets state -1 and throws into the catch below.
                                    if (curChunkRead != subTask.getSize()) {
                                        task.setState(-1);
                                        Closer.closeQuietly(raFile);
                                        throw new IOException("Task has been cancelled");
                                    }

                                    raFile.close();
                                    MediaScannerConnection.scanFile(AppContext.getContext(),
                                            new String[]{targetFile1.getAbsolutePath()}, null, null);

                                    // Each completed file is acknowledged with "sub_item_ok_", and
                                    // the socket output is flushed before the next entry is read.
                                    buffer.put("sub_item_ok_".getBytes());
                                    buffer.flip();
                                    channel.write(buffer);

                                    channel.socket().getOutputStream().flush();

                                    buffer.clear();
                                }

                            } else {
                                // Type 1 entries are directories: they are only created and carry
                                // no data on the stream.
                                targetFile1.mkdirs();
                            }
                        }
                    } catch (IOException e) {
                        // On failure the channel is closed, and the task row and every sub-task
                        // row are saved with their current values, so each file can resume where
                        // it stopped. A cancel calls notifyCancel and returns; otherwise state
                        // becomes -2 with notifyError, unless stopped is set.
                        Log.i("fjlwejf", "run: 222222222222222");
                        e.printStackTrace();
                        Closer.closeQuietly(channel);

                        if (task.getHash() != null)
                            new TaskDao().saveTask(task);

                        if (task.getSubTasks() != null)
                            new SubTaskDao().saveSubTasks(task.getSubTasks());

                        if (task.isCancelled()) {
                            TaskNotifier.notifyCancel(task);
                            return ;
                        }

                        if (stopped) {
                            return;
                        }

                        task.setState(-2);
                        TaskNotifier.notifyError(task, task.getGroupId());

                        return ;
                    }

                    // After the last entry, the sender sends closing text ending in "_end_". If
                    // the stream ends first, the connection closes without "body_ok_" and without
                    // changing the task state or records.
                    StringBuffer sb = new StringBuffer();

                    buffer.clear();
                    while (true) {
                        int nRead = channel.read(buffer);
                        if (nRead == 0) {
                            continue;
                        }
                        if (nRead == -1) {

                            close();
                            return ;
                        }

                        buffer.flip();
                        sb.append(new String(buffer.array(), 0, nRead));
                        if (sb.toString().endsWith("_end_")) {
                            break;
                        }
                        buffer.clear();
                    }

                    if (!sb.toString().endsWith("_end_")) {
                        close();
                        return ;
                    }
                }
                // Shared success path for both modes: "body_ok_" is written and output is shut
                // down so the sender sees end of stream. State is set to 2, and the task and
                // sub-task rows for this hash are deleted because nothing is left to resume.
                buffer.clear();
                buffer.put(("body_ok_").getBytes());
                buffer.flip();
                channel.write(buffer);

                channel.socket().shutdownOutput();

                task.setState(2);
                TaskNotifier.notifyPause(task);

                new TaskDao().deleteTasks("_original_path=?", new String[]{task.getHash()});
                new SubTaskDao().deleteSubTasks("_parent=?", new String[]{task.getHash()});
                return;
            } else {
                // Not enough space: the sender gets "header_low_mem_ok_", a local
                // "action_storage_low" broadcast carries the task id, and output is shut down
                // without changing the task state.
                buffer.put("header_low_mem_ok_".getBytes());
                buffer.flip();
                channel.write(buffer);

                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent(
                        "action_storage_low").putExtra("task_id", task.getId()));

                channel.socket().shutdownOutput();
            }
        } catch (IOException e) {
            // Catches failures outside the body handlers, such as the header, manifest or resend
            // steps. A cancelled task gets notifyCancel; otherwise state becomes -2 with
            // notifyError. A set stopped flag returns before the stack trace is printed and before
            // the channel is closed.
            Log.i("fjlwejf", "run: 3333333333333");
            if (task != null) {
                if (task.isCancelled()) {
                    Log.i("foecosjojfs", "cancel_222222222222: xxxxxxxxxxxxxxxxxxxxxx:   " + task.getName2());
                    TaskNotifier.notifyCancel(task);
                } else {
                    Log.i("foecosjojfs", "fail_2222222222222: xxxxxxxxxxxxxxxxxxxxxx:   " + task.getName2());

                    if (stopped) {
                        return;
                    }

                    task.setState(-2);
                    TaskNotifier.notifyError(task, task.getGroupId());
                }
            }
            e.printStackTrace();
            Closer.closeQuietly(channel);
        }

    }

    @Override
    public void close() throws IOException {
        if (channel != null)
            channel.close();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended before the prefix test, so dir /data/x accepts /data/x/a but not the
     * sibling /data/xy; the directory itself also counts as inside.
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Maps each listing entry to a SubTask. isFile false gives type 1, and the entry's path, name
     * and id become id, parentId and name. Every entry gets the top-level id as groupId and parent
     * as hash. Any JSONException returns null.
     */
    private Manifest parseManifest(String info) {
        String parent;
        String name;
        Manifest manifest;
        try {
            JSONObject object = new JSONObject(info);
            parent = object.get("parent").toString();
            name = object.get("name").toString();
            JSONArray array = object.getJSONArray("list");
            String groupId = object.getString("id");
            manifest = new Manifest();
            manifest.parent = parent;
            manifest.name = name;
            manifest.list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject subObject = new JSONObject(array.get(i).toString());
                SubTask subTask = new SubTask();
                // 0 为文件，1 为目录
                subTask.setType(!subObject.getBoolean("isFile") ? 1 : 0);
                subTask.setParentId(subObject.get("name").toString());

                subTask.setId(subObject.get("path").toString());
                subTask.setSize(subObject.getLong("size"));
                subTask.setGroupId(groupId);
                subTask.setHash(parent);
                subTask.setName(subObject.getString("id"));

                manifest.list.add(subTask);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return manifest;
    }

    /**
     * Builds a parallel list with one new SubTask per manifest entry in the same order, each with
     * current 0 and the task's hash; id and path are filled in later by the receive loop.
     */
    private void buildSubTasks(Manifest manifest, Task task) {
        if (manifest == null) return;
        ArrayList<SubTask> subTasks = new ArrayList<>();
        for (SubTask subTask : manifest.list) {
            SubTask subTask1 = new SubTask();
            subTask1.setType(subTask.getType());
            subTask1.setPath(subTask.getPath());
            subTask1.setSize(subTask.getSize());
            subTask1.setCurrent(0L);
            subTask1.setName(subTask.getName());
            subTask1.setHash(task.getHash());
            subTasks.add(subTask1);
        }
        task.setSubTasks(subTasks);
    }

    /**
     * Serializes progress for the "_resend_" reply: id, groupId, size and current, plus one list
     * item per sub-task whose id is the sub-task name (the sender's entry id from parseManifest)
     * with its size, current and type. Returns null on a JSON error.
     */
    private String buildHeaderJson(Task task){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", task.getId());
            jsonObject.put("groupId", task.getGroupId());
            jsonObject.put("size", task.getSize());
            jsonObject.put("current", task.getCurrent());
            List<SubTask> subTasks = task.getSubTasks();
            if(subTasks != null){
                JSONArray jsonArray = new JSONArray();
                for (SubTask st: subTasks) {
                    JSONObject _jObject = new JSONObject();
                    _jObject.put("id", st.getName());
                    _jObject.put("size", st.getSize());
                    _jObject.put("current", st.getCurrent());
                    _jObject.put("type", st.getType());
                    jsonArray.put(_jObject);
                }
                jsonObject.put("list", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Reads groupId and id from the header JSON and returns null for null text, invalid JSON, a
     * missing key, an unknown group, or a null result from findTaskById.
     */
    private Task findTask(String taskInfo) {
        Task task = null;
        if (taskInfo != null) {
            try {
                JSONObject object = new JSONObject(taskInfo);
                String groupId = object.getString("groupId");
                String id = object.getString("id");
                TaskGroup group = TaskGroupManager.getInstance().findGroup(groupId);
                if (group != null) {
                    task = group.findTaskById(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return task;
    }
    
    /**
     * Chooses the folder by media type: 4 uses getAppDir, 3 getImageDir, 2 getAudioDir, 1
     * getVideoDir, 5 getDocumentsDir, and any other value getFilesDir; missing parent folders are
     * created. With changeName true and current 0, a taken name gets a timestamp, e.g. song.mp3
     * becomes song_<millis>.mp3. A missing target is created as a directory when transferType is
     * not 0, otherwise as an empty file.
     */
    private File resolveTargetFile(Task task, boolean changeName) {
        if (task == null) 
        	return null;
        File targetDir = null;
        switch (task.getMediaType()) {
        case 4:
            targetDir = new File(StoragePaths.getAppDir());
            break;
        case 3:
            targetDir = new File(StoragePaths.getImageDir());
            break;
        case 2:
            targetDir = new File(StoragePaths.getAudioDir());
            break;
        case 1:
            targetDir = new File(StoragePaths.getVideoDir());
            break;
        case 5:
            targetDir = new File(StoragePaths.getDocumentsDir());
            break;
        default:
        	targetDir = new File(StoragePaths.getFilesDir());
        }
        File targetFile = new File(targetDir, task.getName2());
        File dir = targetFile.getParentFile();
        if (!dir.exists()) 
        	dir.mkdirs();
        if (targetFile.exists() && task.getCurrent() == 0 && changeName) {
            String endsWithExtension = FileUtils.getFileExtension(task
                    .getName2());
            String newName = endsWithExtension == null ? task
                    .getName2() + "_" + System.currentTimeMillis() : (FileUtils.getBaseName(task.getName2())+"_"+System.currentTimeMillis()) + "." + endsWithExtension;
            targetFile = new File(targetDir, newName);
        }
        if (!targetFile.exists()) {
            if (task.getTransferType() != 0) {
                targetFile.mkdir();
            } else {
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return targetFile;
    }	
}
