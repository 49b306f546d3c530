package com.lanmevia.shareit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanmevia.shareit.adapter.TransferAdapter;
import com.lanmevia.shareit.bean.ItemType;
import com.lanmevia.shareit.bean.TaskReceiveItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TaskSendItem;
import com.lanmevia.shareit.bean.TypeFiveItem;
import com.lanmevia.shareit.server.HotspotService;
import com.lanmevia.shareit.server.WebTransferService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupManager;
import share_files.com.sharesdk.task.TaskGroupRegistry;
import share_files.com.sharesdk.task.TaskListener;
import share_files.com.sharesdk.task.TaskNotifier;
import share_files.com.sharesdk.task.TaskStatistics;

import unnamed.ApkInstaller;
import unnamed.DeviceInfo;
import unnamed.Item;
import unnamed.SelectionManager;
import unnamed.TransferDatabase;
import unnamed.UserHolder;
import unnamed.WifiHelper;

/**
 * The progress of the transfers with a browser, both ways. A selection marked as updating is
 * handed to the browser here, as one group the page lists. "type" 1 is Wi-Fi mode, 0 hotspot
 * mode. Each task that ends is written to the history once.
 */
public class WebTransferActivity extends ParentActivity implements TaskListener {

    public boolean connectionInterrupted;
    private ApkInstaller apkInstaller;
    private TransferAdapter adapter;
    private boolean fromEntry;
    private int type;
    private final Set<Task> recorded = Collections.synchronizedSet(new HashSet<Task>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_transfer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.web_share);
        apkInstaller = new ApkInstaller(this);
        fromEntry = getIntent().getBooleanExtra("entry", false);
        type = getIntent().getIntExtra("type", 0);
        adapter = new TransferAdapter(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        if (SelectionManager.getInstance().isUpdating()) {
            shareSelection();
        }
        TaskNotifier.addListener(this);
        refresh();
    }

    /**
     * The selected files become one sent group: TaskGroupRegistry is what /get/download_info lists
     * and TaskStatistics is where /img/ finds a task.
     */
    private void shareSelection() {
        SelectionManager.getInstance().setUpdating(false);
        List<Item> items = SelectionManager.getInstance().getItems();
        if (items.isEmpty()) {
            return;
        }
        TaskGroup group = new TaskGroup();
        group.setGroupId("group_" + System.currentTimeMillis());
        group.setType(1);
        for (int i = 0; i < items.size(); i++) {
            File file = new File(items.get(i).getKey());
            Task task = new Task(group.getGroupId() + "_" + i, file.getAbsolutePath());
            task.setType(1);
            task.setGroupId(group.getGroupId());
            task.setSize(file.length());
            task.setTransferType(file.isDirectory() ? 1 : 0);
            group.addTask(task);
        }
        TaskGroupRegistry.getInstance().addGroup(group);
        TaskStatistics.addGroup(group);
    }

    /**
     * Every group of this session with its tasks: sent ones (type 1) and received ones.
     */
    private void refresh() {
        List<ItemType> items = new ArrayList<>();
        for (TaskGroup group : TaskStatistics.getGroups()) {
            TypeFiveItem header = new TypeFiveItem();
            header.label = group.getGroupId();
            header.flag = group.getTaskCount();
            header.timestamp = group.getTotalSize();
            items.add(header);
            for (Task task : new ArrayList<>(group.getTasks())) {
                items.add(task.getType() == 1 ? new TaskSendItem(task) : new TaskReceiveItem(task));
            }
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void refreshOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    refresh();
                }
            }
        });
    }

    private void record(Task task) {
        if (recorded.add(task)) {
            new TransferDatabase().insert(TaskRecord.fromTask(task));
        }
        refreshOnUi();
    }

    @Override
    public void onError(Task task, String error) {
        record(task);
    }

    /**
     * The progress tick: rows are redrawn with a payload, which updates only their progress.
     */
    @Override
    public void onComplete(Task task) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
            }
        });
    }

    @Override
    public void onStart(Task task) {
        refreshOnUi();
    }

    @Override
    public void onProgress(long nowSize, Task task, String msg) {
    }

    /**
     * The task has finished.
     */
    @Override
    public void onPause2(Task task) {
        record(task);
    }

    @Override
    public void onCancel(Task task) {
        record(task);
    }

    @Override
    public void onDelete(Task task) {
    }

    /**
     * A group the browser announced.
     */
    @Override
    public void onNotice(String msg) {
        refreshOnUi();
    }

    public ApkInstaller getApkInstaller() {
        return apkInstaller;
    }

    /**
     * The address the browser opens, to connect it again.
     */
    public void showShareDialog() {
        String address = type == 1 ? WifiHelper.getInstance().getIpAddress() : DeviceInfo.getLocalAddress();
        new AlertDialog.Builder(this)
                .setTitle(R.string.web_share)
                .setMessage(WebShareActivity.buildUrl(address))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Leaving ends the web share: the screens that led here close, the server stops, and so does
     * the hotspot in hotspot mode; the session's groups are dropped. From an entry the user lands
     * on MainActivity.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectionManager.getInstance().clear();
                        UserHolder.getInstance().post(new UserHolder.Entry());
                        stopService(new Intent(WebTransferActivity.this, WebTransferService.class));
                        if (type == 0) {
                            stopService(new Intent(WebTransferActivity.this, HotspotService.class));
                        }
                        TaskGroupRegistry.getInstance().clearAll();
                        TaskGroupManager.getInstance().clearAll();
                        TaskStatistics.clearGroups();
                        if (fromEntry) {
                            startActivity(new Intent(WebTransferActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskNotifier.removeListener(this);
    }
}
