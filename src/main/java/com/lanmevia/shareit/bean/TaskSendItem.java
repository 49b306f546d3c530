/*
 * Wraps a transfer Task as a row of view type 2, alongside a lastProgress int.
 */
package com.lanmevia.shareit.bean;

import share_files.com.sharesdk.task.Task;

public class TaskSendItem implements ItemType {
    public Task task;
    public int lastProgress;

    public TaskSendItem(Task task) {
        this.task = task;
    }

    @Override
    public int itemType() {
        return 2;
    }
}
