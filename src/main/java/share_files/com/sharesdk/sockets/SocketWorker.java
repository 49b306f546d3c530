package share_files.com.sharesdk.sockets;

import java.io.Closeable;

/**
 * 可关闭的Socket任务
 */
public abstract class SocketWorker implements Closeable, Runnable {
}
