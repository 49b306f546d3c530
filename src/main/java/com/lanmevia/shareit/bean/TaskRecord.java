/*
 * Flat snapshot of one transfer task. fromTask returns null for a null task; otherwise it copies
 * the task's state, type, path, name, progress, size and media type, and stamps createTime and
 * dateKey from one clock reading, so the two always agree.
 */
package com.lanmevia.shareit.bean;

import share_files.com.sharesdk.task.Task;

import unnamed.DateUtils;

public class TaskRecord {
    public long dateKey;
    public int state;
    public String name;
    public String path;
    public int kind;
    public long doneSize;
    public long totalSize;
    public long createTime;
    public int mode;

    public static TaskRecord fromTask(Task task) {
        if (task == null) {
            return null;
        }
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.kind = task.getState();
        taskRecord.state = task.getType();
        taskRecord.name = task.getPath();
        taskRecord.doneSize = task.getCurrent();
        taskRecord.totalSize = task.getSize();
        taskRecord.path = task.getName2();
        taskRecord.mode = task.getMediaType();
        taskRecord.createTime = System.currentTimeMillis();
        taskRecord.dateKey = DateUtils.toDateKey(taskRecord.createTime);
        return taskRecord;
    }
}
