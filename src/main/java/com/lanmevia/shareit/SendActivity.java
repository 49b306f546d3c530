package com.lanmevia.shareit;

import android.content.Intent;
import android.os.Bundle;

import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.TransferAdapter2;

import share_files.com.sharesdk.task.Task;

import unnamed.HostPinger;

/**
 * The sender's transfer screen, started with the peer's "host": it sends the selection at once,
 * and again after each "send more".
 */
public class SendActivity extends TransferActivity {

    private Task pendingTask;
    private final HostPinger pinger = new HostPinger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        host = getIntent().getStringExtra("host");
        super.onCreate(savedInstanceState);
        sendSelection();
        // The hotspot's phone answers the pings while it is in reach; silence means it has gone.
        pinger.setHost(host);
        pinger.setListener(new HostPinger.PingListener() {
            @Override
            public void onReachable(boolean reachable) {
                if (!reachable && !connectionInterrupted && isActive()) {
                    connectionInterrupted = true;
                    showInterruptedDialog();
                }
            }
        });
        pinger.start();
    }

    @Override
    protected void onDestroy() {
        pinger.stop();
        super.onDestroy();
    }

    @Override
    protected int getType() {
        return 1;
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new TransferAdapter2(this);
    }

    /**
     * ScanActivity brings the peer's address again after a reconnection; the task the user retried
     * while the peer was gone goes first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("host")) {
            host = intent.getStringExtra("host");
            pinger.setHost(host);
            pinger.resetFailCount();
            onReconnected();
            if (pendingTask != null) {
                pendingTask.setState(1);
                sendSingleTask(pendingTask);
                pendingTask = null;
            }
        }
    }

    public void setPendingTask(Task task) {
        pendingTask = task;
    }
}
