/*
 * Shows a list of completed transfer records. TransferDatabase rows are loaded on a background
 * thread, filtered by the "type" argument, grouped by day and passed to HistoryAdapter4 on the
 * main thread. Between onAttach and onDetach the fragment is registered as a history listener of a
 * hosting HistoryActivity. It reports selection changes, empty state and the end of action mode to
 * a parent HistoryFragment5. Menu actions work on the adapter's selected records: they send
 * through SelectionManager, share by intent, delete files together with their rows, or remove rows
 * only. After a delete, autoRefresh is cleared so that one history callback is skipped while the
 * fragment reloads itself.
 */
package com.lanmevia.shareit.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.ConnectionCheckActivity;
import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.OpenDirActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.HistoryAdapter4;
import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.ProgressItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.TransferDatabase;
import unnamed.SelectionManager;
import unnamed.ApkUtils;
import unnamed.FileUtils;
import unnamed.ShareIntents;
import unnamed.FileTypeUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.DateUtils;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class HistoryListFragment3 extends BaseFragment implements HistoryActivity.FragmentListener, BaseListAdapter.OnItemClickListener {
    private View emptyView;
    /**
     * Null until onViewCreated runs; resetSelection and updateEmptyView check for null, but the
     * menu and selection methods assume the view already exists.
     */
    HistoryAdapter4 adapter;
    /**
     * Read from the "type" argument: 2 loads folder records (_type 2) and any other value loads
     * file records (_type 1); it stays 0 when no arguments were given, and
     * notifyParentItemSelected passes whether it equals 1.
     */
    private int fileType;

    /**
     * One-shot switch that onHistoryChanged consumes: false skips exactly one reload and then
     * turns itself back on.
     */
    private boolean autoRefresh = true;


    public HistoryListFragment3() {
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public void onAttach(Context context) {
        // Registering here and unregistering in onDetach keeps the listener registered only while
        // the fragment is attached to a HistoryActivity.
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addHistoryListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).removeHistoryListener(this);
        }
    }

    /**
     * Asks the hosting activity to announce a history change, which can reach this fragment's own
     * onHistoryChanged as well as other registered lists.
     */
    public void notifyHistoryRequest() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).notifyHistoryChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter4(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        // Without arguments nothing is loaded, fileType stays 0 and the empty view is never
        // updated.
        Bundle arguments = getArguments();
        if (arguments != null) {
            fileType = arguments.getInt("type");
            loadByType(fileType);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the parent's action mode when the list's view goes away, so a selection mode does
        // not outlive the list it belongs to.
        notifyParentRefresh();
    }

    private void loadByType(int type) {
        if (type == 2) {
            loadFolderList();
        } else {
            loadFileList();
        }
    }

    private void loadFileList() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Completed records of media types 5 and 6 with _type 1
                List<TaskRecord> allTransferRecord = new TransferDatabase().queryWhere("_media_type=? and _type=? and _state=? or _media_type=? and _type=? and _state=?", new String[]{
                        "5", "1", "2", "6", "1", "2"
                });
                // Grouping runs on the background thread because it checks each record's file on
                // disk; the result is null if the query returned null.
                final ArrayList items = buildDateGroups(allTransferRecord);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is bound to the RecyclerView, so its items are replaced only
                        // on the main thread, followed by a full refresh and an empty-state check.
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                });
            }
        });
    }

    private void loadFolderList() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Completed records of media types 5 and 6 with _type 2
                List<TaskRecord> allTransferRecord = new TransferDatabase().queryWhere("_media_type=? and _type=? and _state=? or _media_type=? and _type=? and _state=?", new String[]{
                        "5", "2", "2", "6", "2", "2"
                });
                final ArrayList items = buildDateGroups(allTransferRecord);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                });
            }
        });
    }

    // Groups records of existing files by day, newest day first; each group is followed
    // by a summary item and its records, the last one marked as the group end.
    private ArrayList<Object> buildDateGroups(List<TaskRecord> taskRecords) {
        // Null input gives null output, which the loaders hand to the adapter as they are.
        if (taskRecords == null) {
            return null;
        }
        HashMap<Long, ArrayList<TaskRecord>> group = new HashMap<>();

        for (TaskRecord taskRecord : taskRecords) {
            File file = new File(taskRecord.name);
            // Records whose file no longer exists are dropped, so a day whose files are all gone
            // gets no group at all.
            if (file.exists()) {
                // Records that share a key from DateUtils.toDateKey(createTime) collect in one
                // list, in the order the query returned them.
                Long dateKey = DateUtils.toDateKey(taskRecord.createTime);
                if (group.containsKey(dateKey)) {
                    group.get(dateKey).add(taskRecord);
                } else {
                    ArrayList<TaskRecord> taskRecordArrayList = new ArrayList<>();
                    taskRecordArrayList.add(taskRecord);
                    group.put(dateKey, taskRecordArrayList);
                }
            }
        }

        final ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> arrayList = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : group.entrySet()) {
            arrayList.add(entry);
        }

        // reverseOrder turns the ascending key comparator into a descending one; keys 10, 30 and
        // 20 come out as 30, 20, 10.
        Collections.sort(arrayList, Collections.<Map.Entry<Long, ArrayList<TaskRecord>>>reverseOrder(new Comparator<Map.Entry<Long, ArrayList<TaskRecord>>>() {
            public int compareKeys(Map.Entry<Long, ArrayList<TaskRecord>> first, Map.Entry<Long, ArrayList<TaskRecord>> second) {
                // Entries taken from a HashMap entry set are never null, so the two null branches
                // do not fire here.
                if (first == null) {
                    return -1;
                } else if (second == null) {
                    return 1;
                } else if (first == second) {
                    return 0;
                } else if (first.getKey() < second.getKey()) {
                    return -1;
                } else {
                    // The keys are unboxed and compared as longs, so equal keys return 0 and keep
                    // their relative order under the stable sort.
                    return first.getKey() > second.getKey() ? 1 : 0;
                }
            }

            public int compare(Map.Entry<Long, ArrayList<TaskRecord>> first, Map.Entry<Long, ArrayList<TaskRecord>> second) {
                return this.compareKeys(first, second);
            }
        }));

        ArrayList<Object> items = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : arrayList) {
            // The session and the items that follow it share the same record list.
            TransferSession session = new TransferSession();
            session.time = entry.getKey();
            session.items = entry.getValue();
            items.add(session);
            ArrayList<TaskRecord> taskList = entry.getValue();
            ArrayList<TaskRecord> taskList2 = new ArrayList<>();
            for (TaskRecord taskRecord : taskList) {
                taskList2.add(taskRecord);
            }
            // Every group holds at least one record, so this branch runs for each entry.
            if (taskList2.size() > 0) {
                ProgressItem progressItem = new ProgressItem();
                progressItem.progress =  taskList2.size();
                long totalSize = 0;
                for(TaskRecord taskRecord : taskList2){
                    // The total is the sum of the record sizes. For example, records of 100, 200
                    // and 300 give progress 3 and lastUpdate 600.
                    totalSize += taskRecord.totalSize;
                }
                progressItem.lastUpdate = totalSize;
                progressItem.totalSize = taskList2.get(0).dateKey;
                items.add(progressItem);
                for (TaskRecord taskRecord : taskList2) {
                    // The last record of a group is tagged -2 and every other record is tagged 1;
                    // three records give tags 1, 1, -2.
                    if (taskList2.indexOf(taskRecord) == taskList2.size() - 1) {
                        items.add(Pair.create(Integer.valueOf(-2), taskRecord));
                    } else {
                        items.add(Pair.create(Integer.valueOf(1), taskRecord));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Passes the count, the adapter's selected records and whether this list shows file records
     * (fileType 1) to the parent.
     */
    public void notifyParentItemSelected(int selectCount) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof HistoryFragment5) {
            ((HistoryFragment5) fragment).onSelectionChanged(selectCount, adapter.getSelectedItems(), fileType == 1);
        }
    }

    public void notifyParentSelectionChanged() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof HistoryFragment5) {
            ((HistoryFragment5) fragment).startMultiSelect();
        }
    }

    public void resetSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    public void deselectAll() {
        if (!adapter.isSelectionMode()) {
            adapter.addSelectedItem(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu ids other than the four below are ignored.
     */
    public void onMenuItemClick(int itemId) {
        switch (itemId) {
            case R.id.clear_history:
                clearAllHistory();
                break;
            case R.id.delete_file:
                deleteSelected();
                break;
            case R.id.send:
                sendFiles();
                break;
            case R.id.share:
                shareFiles();
                break;
        }
    }

    private void sendFiles() {
        final ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();

        if (selectedItems != null && !selectedItems.isEmpty()) {
            // If none of the selected files exists, a toast is shown and nothing is sent.
            if (allFilesMissing(selectedItems)) return;

            ArrayList items = new ArrayList<>();
            for (TaskRecord record : selectedItems) {
                File file = new File(record.name);
                // Selected records whose file is missing are skipped silently, so only existing
                // files are sent.
                if (!file.exists()) {
                    continue;
                }
                // APKs go in as AppListItem with the package name as subtitle; anything else,
                // directories included, goes in as FileListItem.
                if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                    AppListItem appItem = new AppListItem();
                    appItem.title = file.getName();
                    appItem.path = file.getAbsolutePath();
                    appItem.subtitle = ApkUtils.getApkPackageName(file.getAbsolutePath());
                    items.add(appItem);
                } else {
                    FileListItem fileItem = new FileListItem();
                    fileItem.file = file;
                    items.add(fileItem);
                }
            }

            // Clearing first makes the SelectionManager hold only this selection before the next
            // screen reads it.
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(items);
            boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean networkConnected = BluetoothChecker.isBluetoothEnabled();
            // From API 23, ScanActivity opens only when Wi-Fi, the BluetoothChecker check, GPS and
            // coarse location permission are all satisfied; if any is missing,
            // ConnectionCheckActivity opens with code 1.
            if (Build.VERSION.SDK_INT >= 23) {
                boolean hasLocationPerm = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                if (wifiEnabled && networkConnected && GpsChecker.isGpsEnabled() && hasLocationPerm) {
                    // From API 26, an enabled Wi-Fi hotspot sends the user to the connection check
                    // even when every other check passes.
                    if (Build.VERSION.SDK_INT >= 26 && WifiApManager.getInstance().isApEnabled()) {
                        startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                    } else {
                        startActivity(new Intent(getActivity(), ScanActivity.class));
                    }
                } else {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                }
            } else if (wifiEnabled && networkConnected) {
                startActivity(new Intent(getActivity(), ScanActivity.class));
            } else {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            }
        }
    }

    /**
     * Stops at the first record whose file exists; an empty list counts as all missing, but both
     * callers reject empty selections before calling.
     */
    private boolean allFilesMissing(ArrayList<TaskRecord> selectedItems) {
        boolean allMissing = true;
        Iterator<TaskRecord> fileIterator = selectedItems.iterator();
        while (fileIterator.hasNext()) {
            if (new File(fileIterator.next().name).exists()) {
                allMissing = false;
                break;
            }
        }
        if (allMissing) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void shareFiles() {
        ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();

        if (selectedItems != null && !selectedItems.isEmpty()) {
            if (allFilesMissing(selectedItems)) return;

            ArrayList<String> paths = new ArrayList<>();
            boolean hasFolder = false;
            for (TaskRecord record : selectedItems) {
                File file = new File(record.name);
                if (!file.exists()) {
                    continue;
                }
                paths.add(record.name);
                if (file.isDirectory()) {
                    hasFolder = true;
                }
            }
            // A single directory in the selection cancels the whole share with a toast; nothing is
            // shared.
            if (hasFolder) {
                Toast.makeText(getActivity(), getString(R.string.folder_no_share), Toast.LENGTH_SHORT).show();
            } else {
                // The selection can mix file types, so the share uses the wildcard MIME type.
                ShareIntents.shareMultipleFiles(getActivity(), paths, "*/*");
            }
        }
    }

    private void deleteSelected() {
        final ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }

        // The selected list is captured when the dialog opens and is used after confirmation on
        // the background thread.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (TaskRecord record : selectedItems) {
                                    File sourceFile = new File(record.name);
                                    // Only files that were actually deleted are rescanned, so the
                                    // media index drops them; the database row below is removed
                                    // whether or not the file deletion succeeded.
                                    if (FileUtils.deleteFile(sourceFile)) {
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{record.name}, null, null);
                                    }
                                    // Rows are matched on path and creation time, so other
                                    // transfers of the same path at other times are kept.
                                    new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, String.valueOf(record.createTime)});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // autoRefresh is cleared before the history broadcast so
                                        // this fragment's own callback skips one reload; the list
                                        // is then reloaded directly after action mode ends and the
                                        // selection is cleared.
                                        setAutoRefresh(false);
                                        notifyHistoryRequest();
                                        notifyParentRefresh();
                                        adapter.clearSelection();
                                        loadByType(fileType);
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Removes only the selected records' database rows and leaves the files on disk; it does
     * nothing when nothing is selected.
     */
    private void clearAllHistory() {
        final ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.clear_history_title)
                .setMessage(R.string.clear_history_des)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (TaskRecord record : selectedItems) {
                                    new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, String.valueOf(record.createTime)});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAutoRefresh(false);
                                        notifyHistoryRequest();
                                        notifyParentRefresh();
                                        adapter.clearSelection();
                                        loadByType(fileType);
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Ends the parent's action mode; called after deletions and when the view is destroyed.
     */
    public void notifyParentRefresh() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof HistoryFragment5) {
            ((HistoryFragment5) fragment).finishActionMode();
        }
    }

    public void updateEmptyView() {
        // A missing adapter, a null item list or an empty item list all count as empty.
        boolean showEmpty = adapter == null || (adapter.getItems() == null || adapter.getItems().isEmpty());
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        // The parent receives the same empty flag that controls the empty view.
        notifyParentEmptyState(showEmpty);
    }

    private void notifyParentEmptyState(boolean isEmpty) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof HistoryFragment5) {
            ((HistoryFragment5) fragment).setListEmpty(isEmpty);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only entries the adapter returns as TaskRecord react to a click; all other entries do
        // nothing.
        Object item = this.adapter.getItem(position);
        if (item instanceof TaskRecord) {
            TaskRecord record = (TaskRecord) item;
            File targetFile = new File(record.name);
            if (!targetFile.exists()) {
                Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                return;
            }
            // A regular file opens an app chooser; anything else, such as a directory, opens
            // OpenDirActivity with its absolute path.
            if (targetFile.isFile()) {
                ShareIntents.chooseAppToOpen(getActivity(), targetFile);
            } else {
                view.getContext().startActivity(new Intent(view.getContext(), OpenDirActivity.class).putExtra("path", targetFile.getAbsolutePath()));
            }
        }
    }

    @Override
    public void onHistoryChanged() {
        // While autoRefresh is false, the next history broadcast leaves this list as it is.
        if (!autoRefresh) {
            // Turning the switch back on here limits the skip to a single callback; later
            // broadcasts reload the list again.
            autoRefresh = true;
            return;
        }
        loadByType(fileType);
    }
}
