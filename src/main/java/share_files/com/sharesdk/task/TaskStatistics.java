/*
 * Aggregates figures across a static list of task groups for whole-session totals. Every method is
 * static synchronized on the class, which serialises access to the list itself, while the tasks it
 * reads are still updated by their workers without this lock.
 */
package share_files.com.sharesdk.task;

import java.util.ArrayList;

public class TaskStatistics {
    private static ArrayList<TaskGroup> groups = new ArrayList<>();

    public static synchronized void addGroup(TaskGroup group) {
        groups.add(group);
    }

    public static synchronized void clearGroups() {
        groups.clear();
    }

    public static synchronized ArrayList<TaskGroup> getGroups() {
        ArrayList<TaskGroup> result = new ArrayList<>();
        result.addAll(groups);
        return result;
    }

    /**
     * Sums TaskGroup.getTotalSize over all groups, so cancelled tasks are excluded.
     */
    public static synchronized long getTotalSize() {
        long result = 0;
        for (TaskGroup group : groups) {
            result += group.getTotalSize();
        }
        return result;
    }

    public static synchronized long getTotalCurrent() {
        long result = 0;
        for (TaskGroup group : groups) {
            result += group.getTotalCurrent();
        }
        return result;
    }

    /**
     * Counts tasks in state 2, the state FileSendWorker sets when a transfer ends.
     */
    public static synchronized int getFinishedCount() {
        int count = 0;
        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            for (Task task : tasks) {
                if (task.getState() == 2) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Counts every task that is not cancelled, including those in state 2 or the error state -2.
     */
    public static synchronized int getActiveCount() {
        int count = 0;
        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            for (Task task : tasks) {
                if (!task.isCancelled()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sums Task.getTransferSize, which is never negative, over all tasks, cancelled ones included.
     */
    public static synchronized long getTotalTransferSize() {
        long result=0;
        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            for (Task task : tasks) {
                result+=task.getTransferSize();
            }
        }
        return result;
    }
}
