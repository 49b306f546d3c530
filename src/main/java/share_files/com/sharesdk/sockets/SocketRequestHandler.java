/*
 * Serves one incoming connection. It reads the whole request JSON up to end of stream and takes
 * its "id". If a group with that id is already known, it replies "_resend_" plus the group's
 * current progress as JSON plus "_ok_". Otherwise it builds and registers a new group from the
 * request and replies with its id plus "_ok_". Bad or incomplete JSON gets no reply. The finally
 * block closes the socket on every path.
 */
package share_files.com.sharesdk.sockets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskNotifier;
import share_files.com.sharesdk.task.TaskStatistics;

import unnamed.Tracker;

public class SocketRequestHandler extends SocketWorker {
	private Socket socket;

	public SocketRequestHandler(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public void run() {

		try {
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			BufferedReader r = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			String line = null;
			StringBuffer sb = new StringBuffer();
			// This blocks until the sender shuts down its output, and line breaks are dropped
			// while the lines are joined.
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
			String json = sb.toString();
			Tracker.report("fowejfoe", json);
			String groupId = parseGroupId(json);
			if (groupId == null) {
				return;
			}
			// whether the group is already known
			TaskGroup group = findGroup(groupId);
			if (group != null) {
				String jsonStr = buildGroupJson(group);
				// ask the sender to resend with the current progress
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				// SendClient strips "_resend_" and "_ok_" from this reply and reads the JSON built
				// by buildGroupJson.
				w.write("_resend_" + jsonStr + "_ok_");
				w.flush();
			} else {
				TaskGroup taskGroup = parseGroup(json);
				if (taskGroup == null) {
					return;
				}
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				// SendClient treats the text before "_ok_" as the group id to send.
				w.write(taskGroup.getGroupId() + "_ok_");
				w.flush();
			}
			// Shutting down the output ends the sender's readLine, since the reply has no newline.
			socket.shutdownOutput();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This also runs after the early returns, so the socket is closed when no reply was
			// written.
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The reply uses the key "groupId", not "id" as in the request. Each task contributes its id,
	 * name, current and size, and SendClient matches the tasks by id. It returns null on
	 * JSONException.
	 */
	private String buildGroupJson(TaskGroup group) {
		if (group == null) {
			return null;
		}
		String groupId = group.getGroupId();
		JSONObject json = new JSONObject();
		try {
			json.put("groupId", groupId);
			ArrayList<Task> tasks = group.getTasks();
			if (tasks != null) {
				JSONArray a = new JSONArray();
				for (Task t : tasks) {
					JSONObject j = new JSONObject();
					j.put("name", t.getName2());
					j.put("id", t.getId());
					j.put("current", t.getCurrent());
					j.put("size", t.getSize());
					a.put(j);
				}
				json.put("list", a);
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * "id", "list" and each entry's "name", "id", "size", "type" and "t_type" are required; any
	 * missing one makes this return null. Because the group is only registered after the loop, a
	 * failure registers nothing. The group and its tasks get type 2.
	 */
	private TaskGroup parseGroup(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject j = new JSONObject(json);
			String groupId = j.getString("id");
			TaskGroup group = new TaskGroup(new ArrayList<Task>());
			group.setGroupId(groupId);
			group.setType(2);
			JSONArray list = j.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				// Each entry is turned back into text and parsed again into its own JSONObject.
				JSONObject obj = new JSONObject(list.get(i).toString());
				String name = obj.getString("name");
				String id = obj.getString("id");
				long size = obj.getLong("size");
				int type = obj.getInt("type");
				int t_type = obj.getInt("t_type");
				String originPath = null;
				// "origin_path" and "host" are optional and stay null when absent.
				if (obj.has("origin_path")) {
					originPath = obj.getString("origin_path");
				}
				String host = null;
				if (obj.has("host")) {
					host = obj.getString("host");
				}
				Task task = new Task();
				task.setMediaType(type);
				task.setTransferType(t_type);
				task.setGroupId(groupId);
				task.setSize(size);
				task.setId(id);
				task.setName(name);
				task.setType(2);
				task.setHost(host);
				// The origin path is stored in the task's hash field.
				task.setHash(originPath);
				group.addTask(task);
			}
			// Registering with the manager makes later requests for this id take the resend branch
			// through findGroup.
			TaskGroupManager.getInstance().addGroup(group);
			TaskStatistics.addGroup(group);
			TaskNotifier.notifyMessage(group.getGroupId());
			return group;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This returns null for null input or for JSON without a string "id"; run then returns without
	 * replying.
	 */
	private String parseGroupId(String json) {
		if (json != null) {
			try {
				JSONObject j = new JSONObject(json);
				String groupId = j.getString("id");
				return groupId;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private TaskGroup findGroup(String groupId) {
		if (groupId != null) {
			return TaskGroupManager.getInstance().findGroup(groupId);
		}
		return null;
	}

}
