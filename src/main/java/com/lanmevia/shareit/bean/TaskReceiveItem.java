/*
 * Wraps a transfer Task as a row of view type 3, alongside a lastProgress int.
 */
package com.lanmevia.shareit.bean;

import share_files.com.sharesdk.task.Task;

public class TaskReceiveItem implements ItemType {
    public Task task;
    public int lastProgress;

    public TaskReceiveItem(Task task) {
        this.task = task;
    }

    @Override
    public int itemType() {
        return 3;
    }
}
