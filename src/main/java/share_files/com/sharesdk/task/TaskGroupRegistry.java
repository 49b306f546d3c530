/*
 * Keeps a static list of task groups like TaskGroupManager, plus a snapshot that lets callers
 * fetch only the groups added since their previous call.
 */
package share_files.com.sharesdk.task;

import java.util.ArrayList;

public class TaskGroupRegistry {
    private static final ArrayList<TaskGroup> groups = new ArrayList<>();
    private static final ArrayList<TaskGroup> previousGroups = new ArrayList<>();
    private static TaskGroupRegistry instance = new TaskGroupRegistry();

    public static TaskGroupRegistry getInstance() {
        return instance;
    }

    public TaskGroup findGroup(String group) {
        for (TaskGroup group1 : groups) {
            if (group1.getGroupId().equals(group)) {
                return group1;
            }
        }
        return null;
    }

    public void addGroup(TaskGroup group) {
        groups.add(group);
    }

    public ArrayList<TaskGroup> getGroups() {
        ArrayList<TaskGroup> list = new ArrayList<>();
        list.addAll(groups);
        return list;
    }

    /**
     * Returns the current groups that are not in the snapshot, then makes the current list the new
     * snapshot; TaskGroup does not override equals, so groups are compared by identity. Example:
     * with [A, B] the first call returns [A, B], after adding C the next call returns [C], and a
     * call with no change returns [].
     */
    public ArrayList<TaskGroup> getChangedGroups() {
        ArrayList<TaskGroup> list = new ArrayList<>();
        list.addAll(groups);
        list.removeAll(previousGroups);
        previousGroups.clear();
        previousGroups.addAll(groups);
        return list;
    }

    /**
     * previousGroups is kept, so a group object re-added after clearAll is not reported by
     * getChangedGroups again.
     */
    public void clearAll() {
        for (TaskGroup group : groups) {
            if (group.getTasks() != null) {
                group.getTasks().clear();
            }
        }
        groups.clear();
    }
}
