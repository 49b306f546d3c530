/*
 * Callback contract through which task lifecycle events (start, progress, pause, completion,
 * error, cancel, delete) and free-text notices reach the code that listens for them.
 */
package share_files.com.sharesdk.task;

public interface TaskListener {
    void onError(Task task, String error);

    void onComplete(Task task);

    void onStart(Task task);

    void onProgress(long nowSize, Task task, String msg);

    void onPause2(Task task);

    void onCancel(Task task);

    void onDelete(Task task);

    void onNotice(String msg);
}
