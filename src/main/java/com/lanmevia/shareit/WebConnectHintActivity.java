/*
 * Shows the URL passed in for a web share. The send button opens FileSelectActivity in web_share
 * mode. When a local upload-started broadcast arrives, the screen replaces itself with
 * WebTransferActivity. Leaving through home or back finishes it and broadcasts a connection change
 * with status true. Its local receiver and its UserHolder registration are each released once, at
 * pause when isInactive() is true or otherwise at destroy.
 */
package com.lanmevia.shareit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import unnamed.AnalyticsLogger;
import unnamed.EventSubscriber;
import unnamed.UserHolder;

public class WebConnectHintActivity extends ParentActivity {
    private BroadcastReceiver uploadReceiver;
    private int transferType;
    private boolean eventListenerRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_hint);
        // entry and type are forwarded unchanged to both the file picker and the transfer screen.
        final boolean entry = getIntent().getBooleanExtra("entry", false);
        transferType = getIntent().getIntExtra("type", 0);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_exit);
        ((TextView) findViewById(R.id.url_tv)).setText(getIntent().getStringExtra("url"));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WebConnectHintActivity.this, FileSelectActivity.class).putExtra("action_", "web_share").putExtra("entry", entry).putExtra("type", transferType));
            }
        });
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startActivity(new Intent(WebConnectHintActivity.this, WebTransferActivity.class).putExtra("entry", entry).putExtra("type", transferType));
                finish();
            }
        };
        // Any broadcast with this action, whatever its extras, switches to the transfer screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(uploadReceiver, new IntentFilter("share_files.inshare.bro.msg_upload_started"));
        UserHolder.getInstance().register(this);
        AnalyticsLogger.logContentSelect("Connect_Result", "WebShare_Transfer");
    }

    /**
     * Any UserHolder.Entry posted on the bus closes this screen; the event's contents are not
     * read.
     */
    @EventSubscriber
    public void finishSelf(UserHolder.Entry entry) {
        finish();
    }

    private void clearCurrentActivity() {
        // Nulling the field turns a second call, from onPause then onDestroy, into a no-op.
        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
        unregisterBus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home takes the same exit path as back and then still falls through to super.
            exitAndNotify();
        }
        return super.onOptionsItemSelected(item);
    }

    private void exitAndNotify() {
        // While the screen is finishing, both the toolbar home button and back do nothing.
        if (!isActive()) {
            return;
        }
        // The screen is set to finish before the connection_changed broadcast is sent.
        finish();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("share_files.inshare.connection_changed").putExtra("status", true));
    }

    @Override
    public void onBackPressed() {
        exitAndNotify();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isInactive()) {
            clearCurrentActivity();
            unregisterBus();
        }
    }

    private void unregisterBus() {
        // The flag stops the unregister from running again when onDestroy follows an earlier
        // onPause cleanup.
        if (!eventListenerRemoved) {
            UserHolder.getInstance().unregister(this);
            eventListenerRemoved = true;
        }
    }
}
