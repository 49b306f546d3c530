/*
 * Groups the tasks that share a groupId and sums their progress; cancelled tasks are left out of
 * the byte totals but not out of the count.
 */
package share_files.com.sharesdk.task;

import java.util.ArrayList;

public class TaskGroup implements Cloneable {
    private ArrayList<Task> tasks;
    private String groupId;
    private int type;

    public void setSize(long size) {
        this.size = size;
    }

    private long size;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Keeps the caller's list, so later changes to it show up here; a null list is treated as
     * empty by the lookups and totals.
     */
    public TaskGroup(ArrayList<Task> tasks) {
        this.tasks = tasks;
    }

    public TaskGroup() {
        tasks = new ArrayList<>();
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * Returns the first task with that id, or null; every task in the list needs a non-null id,
     * because getId().equals is called on each.
     */
    public Task findTaskById(String taskId) {
        if (tasks != null) {
            for (Task task : tasks) {
                if (task.getId().equals(taskId)) {
                    return task;
                }
            }
        }
        return null;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    /**
     * Cancelled tasks are skipped, e.g. sizes 100 and 50 with the second cancelled give 100.
     */
    public long getTotalSize() {
        long result = 0;
        if (tasks != null) {
            for (Task task : tasks) {
                if(task.isCancelled()){
                    continue;
                }
                result += task.getSize();
            }
        }
        return result;
    }

    /**
     * Counts all tasks, cancelled ones included.
     */
    public int getTaskCount() {
        return tasks == null ? 0 : tasks.size();
    }

    public long getTotalCurrent() {
        long result = 0;
        if (tasks != null) {
            for (Task task : tasks) {
                if(task.isCancelled()){
                    continue;
                }
                result += task.getCurrent();
            }
        }
        return result;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
