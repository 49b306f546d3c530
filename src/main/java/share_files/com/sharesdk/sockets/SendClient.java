/*
 * Sends one request string to a peer over TCP and acts on the single reply line it gets back. The
 * reply must end in "_ok_" to count as success. A reply containing "low_mem_" stops here. A reply
 * starting with "_resend_" carries JSON progress that is copied onto the local tasks before
 * sending resumes. Any other successful reply names a group whose progress is reset to zero before
 * the send service is started. The replies it parses are the ones SocketRequestHandler writes.
 */
package share_files.com.sharesdk.sockets;

import android.app.Service;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupRegistry;

import unnamed.Closer;
import unnamed.Tracker;

public class SendClient extends SocketWorker {
	private Socket socket;
	private String host;
	private int port;
	private String result;
	private Service service;

	public SendClient(String dstName, int dstPort, String result,
			Service service) {
		this.host = dstName;
		this.port = dstPort;
		this.result = result;
		this.service = service;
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
			// Proxy.NO_PROXY makes the connection go directly to the peer, even if a system proxy
			// is set.
			socket = new Socket(Proxy.NO_PROXY);
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			socket.connect(new InetSocketAddress(host, port));
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			w.write(result);
			w.flush();
			// Half-closing the output marks the end of the request, while the socket can still
			// read the reply; the handler reads until end of stream.
			socket.shutdownOutput();
			BufferedReader r = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Only the first line is read; the handler writes its reply with no newline and then
			// shuts down its output, so this line is the whole reply.
			String res = r.readLine();
			if (res != null && res.endsWith("_ok_")) {
				Tracker.report("fjlwjfljef",
						"receive ok from server..............");
				w.close();
				r.close();
				close();
				// A "low_mem_" reply ends the exchange without starting any transfer.
				if (res.contains("low_mem_")) {
					return;
				} else {

					if (res.startsWith("_resend_")) {
						// Example: "_resend_{...}_ok_" loses its 8-character prefix here and its
						// 4-character "_ok_" suffix on the next line, leaving "{...}".
						String jsonStr = res.substring("_resend_".length());
						String json = jsonStr.substring(0,
								jsonStr.length() - "_ok_".length());
						startTransfer(json);
					} else {
						// Example: "abc_ok_" becomes the group id "abc".
						res = res.substring(0, res.length()
								- "_ok_".length());
						startSendService(res, true);
					}
				}
			} else {
				Tracker.report("fjlwjfljef", res);
				w.close();
				r.close();
				close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Closer.closeQuietly(socket);
		}
	}

	/**
	 * Looks up the group in TaskGroupRegistry; if it is unknown, it closes and returns. With clear
	 * set, every task's progress goes back to 0 so the whole group is sent again. Example: port
	 * 35561 passes 35541 to the Server service, and any other port passes 35542.
	 */
	private void startSendService(String result, boolean clear) {
		TaskGroup group = TaskGroupRegistry.getInstance().findGroup(result);
		if (group == null) {
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		if (clear) {
			ArrayList<Task> tasks = group.getTasks();
			for (Task task : tasks) {
				task.setCurrent(0L);
			}
		}
		service.startService(new Intent(service,
				Server.class).setAction("send_group").putExtra("groupId",
				result)
				.putExtra("port", port == 35561 ? 35541 : 35542)
				.putExtra("host", host));
	}

	/**
	 * Any missing key or bad JSON throws JSONException, which is only printed, so no service
	 * starts. Entries whose id matches no local task are ignored. The progress it copies is kept
	 * because startSendService is called with clear set to false.
	 */
	private void startTransfer(String json) {
		try {
			JSONObject j = new JSONObject(json);
			String groupId = j.getString("groupId");
			TaskGroup group = TaskGroupRegistry.getInstance()
					.findGroup(groupId);
			if (group == null) {
				return;
			}
			ArrayList<Task> tasks = group.getTasks();
			JSONArray array = j.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String taskId = obj.getString("id");
				long current = obj.getLong("current");
				long size = obj.getLong("size");
				for (int t = 0; t < tasks.size(); t++) {
					Task task = tasks.get(t);
					if (task.getId().equals(taskId)) {
						task.setCurrent(current);
						task.setSize(size);
					}
				}
			}
			startSendService(groupId, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
