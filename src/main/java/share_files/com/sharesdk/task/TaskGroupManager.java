/*
 * Holds one process-wide list of task groups behind a singleton; the list is static, so every
 * instance sees the same groups, and nothing here is synchronized.
 */
package share_files.com.sharesdk.task;

import java.util.ArrayList;

public class TaskGroupManager {
    private static final ArrayList<TaskGroup> groups = new ArrayList<>();
    private static TaskGroupManager instance = new TaskGroupManager();

    public static TaskGroupManager getInstance() {
        return instance;
    }

    /**
     * Returns the first group whose id equals the argument; each stored group needs a non-null
     * groupId.
     */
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

    /**
     * The list is a copy, but the groups inside are the live objects.
     */
    public ArrayList<TaskGroup> getGroups() {
        ArrayList<TaskGroup> list = new ArrayList<>();
        list.addAll(groups);
        return list;
    }

    /**
     * Also empties each group's task list, so code still holding a group sees it with no tasks.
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
