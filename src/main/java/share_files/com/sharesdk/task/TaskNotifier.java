/*
 * Sends task lifecycle events to every registered TaskListener. Each notify method hands a
 * Runnable to the shared BackgroundExecutor instance, and that Runnable walks the static listener
 * list. Listeners therefore run on whatever thread that executor uses, not necessarily the
 * caller's. The listener list is process-wide and can change from any thread while an event is
 * being delivered.
 */
package share_files.com.sharesdk.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import share_files.com.sharesdk.BackgroundExecutor;

public class TaskNotifier {

    /**
     * Copy-on-write, so a delivery loop iterates over a snapshot and does not fail if a listener
     * is added or removed meanwhile, even from inside a callback. Duplicates are allowed: a
     * listener added twice receives each event twice.
     */
    static List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TaskListener listener) {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        listeners.remove(listener);
    }

    /**
     * The arguments are captured by the Runnable and read only when the executor runs it, so
     * listeners see the Task object's state at that moment, not at the time of this call.
     */
    public static void notifyProgress(final long nowSize, final Task task, final String msg) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // An exception thrown by one listener leaves run(), so the listeners after it do
                // not receive this event.
                for (TaskListener listener : listeners) {
                    listener.onProgress(nowSize, task, msg);
                }
            }
        });
    }


    public static void notifyError(final Task task, final String error) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onError(task, error);
                }
            }
        });
    }

    public static void notifyComplete(final Task task) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onComplete(task);
                }
            }
        });
    }


    public static void notifyStart(final Task task) {

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onStart(task);
                }
            }
        });
    }

    /**
     * Delivered through onPause2, since the listener contract has no other pause callback.
     */
    public static void notifyPause(final Task task) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onPause2(task);
                }
            }
        });
    }


    public static void notifyCancel(final Task task) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onCancel(task);
                }
            }
        });
    }

    public static void notifyDelete(final Task task) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onDelete(task);
                }
            }
        });
    }

    /**
     * Not tied to any task: listeners receive only the message string through onNotice.
     */
    public static void notifyMessage(final String msg) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onNotice(msg);
                }
            }
        });
    }

}
