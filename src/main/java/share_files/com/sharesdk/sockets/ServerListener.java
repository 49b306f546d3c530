/*
 * Listens on one port and passes each accepted connection to a SocketRequestHandler on the shared
 * BackgroundExecutor, so a slow peer does not hold up the accept loop.
 */
package share_files.com.sharesdk.sockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import share_files.com.sharesdk.BackgroundExecutor;

public class ServerListener extends SocketWorker {

	private int port;
	private ServerSocket serverSocket;

	public ServerListener(int port) {
		this.port = port;
	}

	@Override
	public void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
	}

	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			// Calling close() makes accept throw, and the loop ends through the catch.
			while (!serverSocket.isClosed()) {
				Socket socket = serverSocket.accept();
				BackgroundExecutor.getInstance().execute(
						new SocketRequestHandler(socket));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
