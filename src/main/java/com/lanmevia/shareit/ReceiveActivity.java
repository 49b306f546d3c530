package com.lanmevia.shareit;

import android.os.Bundle;

import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.TaskListAdapter;

import share_files.com.sharesdk.task.Task;

import unnamed.CacheHolder;
import unnamed.Prefs;

/**
 * The receiver's transfer screen. The peer's address is the one the handshake stored as "myIp".
 */
public class ReceiveActivity extends TransferActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        host = Prefs.getString2("myIp", null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getType() {
        return 2;
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new TaskListAdapter(this);
    }

    @Override
    protected void onReconnected() {
        host = Prefs.getString2("myIp", host);
        super.onReconnected();
    }

    /**
     * MainActivity turns the hotspot off a little later, once the exit command has reached the
     * peer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CacheHolder.getInstance().post(new CacheHolder.Entry());
    }

    public void showWaitingDialog() {
        showInterruptedDialog();
    }

    public void resendTask(Task task) {
        sendSingleTask(task);
    }
}
