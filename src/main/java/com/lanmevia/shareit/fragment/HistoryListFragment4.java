/*
 * Shows one history list of transfer records whose _state column is "2", either the sent list
 * (argument "type" equal to 1) or the received list (any other type), grouped into day sections.
 * Records are queried and grouped on a background thread, then handed to HistoryAdapter5 on the
 * main thread. Selection actions (send, share, delete files, clear history) report back to a
 * parent HistoryFragment4 and to HistoryActivity. The needsReload flag is shared between the
 * delete and clear paths and onHistoryChanged, so that this fragment's own change does not reload
 * the list twice.
 */
package com.lanmevia.shareit.fragment;

import android.Manifest;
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
import com.lanmevia.shareit.adapter.HistoryAdapter5;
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
import java.util.List;
import java.util.Map;

import unnamed.ApkInstaller;
import unnamed.ApkUtils;
import unnamed.DateUtils;
import unnamed.EventSubscriber;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.ShareIntents;
import unnamed.SelectionManager;
import unnamed.StoreHolder;
import unnamed.TransferDatabase;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

/**
 * Registered as a HistoryActivity listener between onAttach and onDetach, and with StoreHolder
 * between onCreateView and onDestroyView.
 */
public class HistoryListFragment4 extends BaseFragment
        implements HistoryActivity.FragmentListener, BaseListAdapter.OnItemClickListener {

    /**
     * Created in onViewCreated. exitSelectionMode and updateEmptyView check it for null; the other
     * methods assume the view already exists.
     */
    private HistoryAdapter5 adapter;
    private View emptyView;
    /**
     * Created at the end of onViewCreated and released in onDestroyView. onActivityResult forwards
     * to it with no null check.
     */
    private ApkInstaller resultHelper;

    /**
     * Read from the "type" argument. If there are no arguments it stays 0, so nothing loads in
     * onViewCreated, but onHistoryChanged would later load the received list because 0 is not 1.
     */
    private int listType;

    /**
     * Starts true. The delete and clear paths set it false just before notifying the activity, and
     * onHistoryChanged consumes it.
     */
    private boolean needsReload = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).addHistoryListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).removeHistoryListener(this);
        }
    }

    /**
     * Tells the hosting HistoryActivity that history rows changed. Does nothing when the host is
     * some other activity.
     */
    public void notifyActivityUpdated() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).notifyHistoryChanged();
        }
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for StoreHolder events, which reach onReceiveCheckEvent. The matching
        // unregister is in onDestroyView.
        StoreHolder.getInstance().register(this);
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // emptyView must be set before any load finishes, because updateEmptyView dereferences it
        // without a check.
        emptyView = view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView
            .setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new HistoryAdapter5(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // Without arguments no initial load is started.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.listType = arguments.getInt("type");
            loadByType(this.listType);
        }

        this.resultHelper = new ApkInstaller(this);
    }

    public boolean isSentList() {
        return listType == 1;
    }

    private void loadByType(int type) {
        if (type == 1) {
            loadSendHistory();
        } else {
            loadReceiveHistory();
        }
    }

    /**
     * Runs the query and groupByDate off the main thread, since groupByDate checks each record's
     * file on disk. Only the adapter update and updateEmptyView are posted back to the main
     * thread. If the query returns null, groupByDate returns null and the list is shown as empty.
     */
    private void loadSendHistory() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferDatabase db = new TransferDatabase();
                // Selects rows with _state "2" and _type "1", the sent records.
                List<TaskRecord> result = db.queryWhere("_state=? and _type=?", new String[]{"2", "1"});
                final ArrayList<Object> items = groupByDate(result);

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

    private void loadReceiveHistory() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferDatabase db = new TransferDatabase();
                // Same as the sent query, but with _type "2".
                List<TaskRecord> result = db.queryWhere("_state=? and _type=?", new String[]{"2", "2"});
                final ArrayList<Object> items = groupByDate(result);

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

    /**
     * Passes the selection count, the selected records and whether this is the sent list to the
     * parent HistoryFragment4.
     */
    public void onSelectionChanged(int count) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryFragment4) {
            ((HistoryFragment4)parentFragment).updateSelection(count, adapter.getSelectedItems(), listType == 1);
        }
    }

    /**
     * Calls startMultiSelect on the parent HistoryFragment4. Does nothing when the parent is not a
     * HistoryFragment4.
     */
    public void notifyParentExitSelection() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryFragment4) {
            ((HistoryFragment4)parentFragment).startMultiSelect();
        }
    }

    /**
     * Guarded by isSelectMode, so a second call does not pass another null record to selectItem.
     */
    public void enterSelectionMode() {
        if (!adapter.isSelectMode()) {
            adapter.selectItem((TaskRecord) null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The null check allows this to be called before onViewCreated has built the adapter.
     */
    public void exitSelectionMode() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu ids other than these four are ignored.
     */
    public void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case R.id.send:
                sendSelected();
                break;
            case R.id.share:
                shareSelected();
                break;
            case R.id.delete_file:
                deleteSelected();
                break;
            case R.id.clear_history:
                clearHistory();
                break;
        }
    }

    /**
     * Turns the selected records into SelectionManager items and opens either ScanActivity or
     * ConnectionCheckActivity with code 1. An empty selection returns silently. A selection where
     * no file exists shows file_no_found. Missing files are skipped one by one.
     */
    private void sendSelected() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        // Stops at the first record whose file exists. One existing file is enough to continue.
        boolean allNotFound = true;
        for (TaskRecord record : selected) {
            if (new File(record.name).exists()) {
                allNotFound = false;
                break;
            }
        }

        if (allNotFound) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList items = new ArrayList<>();
        String apkPath;
        String apkName;
        String packageName;
        AppListItem appListItem;
        FileListItem fileListItem;
        for (TaskRecord item : selected) {
            File file = new File(item.name);
            if (!file.exists()) {
                continue;
            }

            // APK files become AppListItem entries with the file name as title and the package
            // name as subtitle. Everything else, directories included, becomes a FileListItem.
            if (FileTypeUtils.isApk(file.getAbsolutePath())) {

                apkPath = file.getAbsolutePath();
                apkName = file.getName();
                packageName = ApkUtils.getApkPackageName(file.getAbsolutePath());
                appListItem = new AppListItem();
                appListItem.title = apkName;
                appListItem.path = apkPath;
                appListItem.subtitle = packageName;

                items.add(appListItem);
            } else {
                fileListItem = new FileListItem();
                fileListItem.file = file;
                items.add(fileListItem);
            }

        }

        // Clearing first means only this selection is queued, not items from an earlier pick.
        SelectionManager.getInstance().clear();
        SelectionManager.getInstance().addItems(items);

        boolean isWifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        boolean permission;
        // Despite its name, this flag holds the Bluetooth enabled state, not a permission.
        if (BluetoothChecker.isBluetoothEnabled()) {
            permission = true;
        } else {
            permission = false;
        }

        // On API 23 and later, ScanActivity opens only when Wi-Fi, Bluetooth and GPS are on and
        // coarse location is granted. Example: Wi-Fi on, Bluetooth on, GPS off gives
        // ConnectionCheckActivity with code 1.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean locationPermission;
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationPermission = true;
            } else {
                locationPermission = false;
            }

            if (isWifiEnabled && permission && GpsChecker.isGpsEnabled() && locationPermission) {

                // Even with all four conditions met, an enabled hotspot on API 26 and later routes
                // to ConnectionCheckActivity instead of scanning.
                if (Build.VERSION.SDK_INT >= 26
                        && WifiApManager.getInstance().isApEnabled()) {
                    // hotspot enabled
                    startActivity(new Intent(getActivity(),
                            ConnectionCheckActivity.class).putExtra("code", 1));
                } else {
                    startActivity(new Intent(getActivity(), ScanActivity.class));
                }
            } else {
                startActivity(new Intent(getActivity(),
                        ConnectionCheckActivity.class).putExtra("code", 1));
            }
        } else {
            // Below API 23, only the Wi-Fi state and BluetoothChecker.isBluetoothEnabled() decide the
            // route.
            if (isWifiEnabled && permission) {
                startActivity(new Intent(getActivity(), ScanActivity.class));
            } else {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            }
        }
    }

    private void shareSelected() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        boolean allNotFound = true;
        for (TaskRecord record : selected) {
            if (new File(record.name).exists()) {
                allNotFound = false;
                break;
            }
        }

        if (allNotFound) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> paths = new ArrayList<String>();
        boolean containsFolder = false;
        for (TaskRecord item : selected) {
            File file = new File(item.name);
            if (!file.exists()) {
                continue;
            }

            // Only existing files reach this check, so a missing directory neither blocks the
            // share nor is added.
            if (file.isDirectory()) {
                containsFolder = true;
            }
            paths.add(item.name);
        }

        if (containsFolder) {
            Toast.makeText(getActivity(), getString(R.string.folder_no_share), Toast.LENGTH_SHORT).show();
            return;
        }

        ShareIntents.shareMultipleFiles(getActivity(), paths, "*/*");
    }

    /**
     * After confirmation, deletes each selected file and its history row, then refreshes. The
     * selection is copied on the main thread before the background loop starts, so the loop walks
     * its own list.
     */
    private void deleteSelected() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<TaskRecord> copy = new ArrayList<TaskRecord>();
                        copy.addAll(selected);

                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (TaskRecord item : copy) {
                                    // A successful delete triggers a media scan of the path so
                                    // media indexes drop the file.
                                    boolean isSuccess = FileUtils.deleteFile(new File(item.name));
                                    if (isSuccess) {
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{item.name}, null, null);
                                    }
                                    TransferDatabase db = new TransferDatabase();
                                    // The row is removed even when the file delete fails. Rows
                                    // match on path and on createTime written as a decimal string,
                                    // e.g. createTime 1500 becomes "1500".
                                    db.deleteWhere("_path=? and _date=?", new String[]{item.name, item.createTime + ""});
                                }

                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // While this flag is false, onHistoryChanged() returns
                                        // without loading. The loadByType call below is what
                                        // refreshes this list after the change.
                                        HistoryListFragment4.this.setNeedsReload(false);
                                        HistoryListFragment4.this.notifyActivityUpdated();
                                        // Ends the parent's action mode and then clears the
                                        // adapter selection before the reload.
                                        HistoryListFragment4.this.notifyParentDataChanged();
                                        HistoryListFragment4.this.adapter.clearSelection();
                                        HistoryListFragment4.this.loadByType(listType);
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Works like deleteSelected but removes only the history rows and leaves the files on disk.
     * Here the copy of the selection is made inside the background task.
     */
    private void clearHistory() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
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
                                final ArrayList<TaskRecord> copy = new ArrayList<TaskRecord>();
                                copy.addAll(selected);
                                for (TaskRecord item : copy) {
                                    TransferDatabase db = new TransferDatabase();
                                    db.deleteWhere("_path=? and _date=?", new String[]{item.name, item.createTime + ""});
                                }

                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HistoryListFragment4.this.setNeedsReload(false);
                                        HistoryListFragment4.this.notifyActivityUpdated();
                                        HistoryListFragment4.this.notifyParentDataChanged();
                                        HistoryListFragment4.this.adapter.clearSelection();
                                        HistoryListFragment4.this.loadByType(listType);
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Calls finishActionMode on the parent HistoryFragment4. This runs after each delete or clear
     * and on onDestroyView.
     */
    public void notifyParentDataChanged() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryFragment4) {
            ((HistoryFragment4)parentFragment).finishActionMode();
        }
    }

    /**
     * Null until onViewCreated has run.
     */
    public ApkInstaller getResultHelper() {
        return resultHelper;
    }

    /**
     * Refreshes the first row whose record name equals info.text, using a partial
     * notifyItemChanged with payload 4465. Only Pair rows are checked, so section and header rows
     * never match. Events with null text are ignored.
     */
    @EventSubscriber
    public void onReceiveCheckEvent(StoreHolder.Info info) {
        if (info.text == null) {
            return;
        }
        List<Object> items = adapter.getItems();
        if (items != null) {
            for (Object item : items) {
                TaskRecord record = null;
                if (item instanceof Pair) {
                    record = (TaskRecord)((Pair)item).second;
                }

                if (record != null && info.text.equals(record.name)) {
                    // The position comes from indexOf on the adapter's item list, which
                    // groupByDate built row by row.
                    adapter.notifyItemChanged(items.indexOf(item), Integer.valueOf(4465));
                    break;
                }
            }
        }
    }

    /**
     * Unregisters from StoreHolder, releases the result helper and ends the parent's action mode
     * when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StoreHolder.getInstance().unregister(this);
        if (this.resultHelper != null) {
            this.resultHelper.release();
        }
        notifyParentDataChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing adapter, null items or an empty item list all count as empty. Both the local empty
     * view and the parent are updated.
     */
    public void updateEmptyView() {
        boolean isEmpty = (adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty());
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        notifyEmptyState(isEmpty);
    }

    /**
     * Reports the empty state to the parent HistoryFragment4 only.
     */
    private void notifyEmptyState(boolean isEmpty) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryFragment4) {
            ((HistoryFragment4)parentFragment).setListEmpty(isEmpty);
        }
    }

    /**
     * Builds the flat adapter rows. Records whose file no longer exists are dropped, and the rest
     * are grouped by DateUtils.toDateKey(createTime), largest key first. Example: key B > A, with
     * B holding r1 and r2 and A holding r3, gives [Session B, Header B, (1,r1), (-2,r2), Session
     * A, Header A, (-2,r3)]. Null input returns null.
     */
    public ArrayList<Object> groupByDate(List<TaskRecord> list) {
        if (list == null) {
            return null;
        }

        // HashMap iteration order is arbitrary, hence the explicit sort below. Within a group,
        // records keep the query's order.
        HashMap<Long,ArrayList<TaskRecord>> map = new HashMap<>();
        for (TaskRecord item : list) {
            File file = new File(item.name);
            if (!file.exists()) {
                continue;
            }
            Long key = DateUtils.toDateKey(item.createTime);
            if (map.containsKey(key)) {
                ArrayList<TaskRecord> value = map.get(key);
                value.add(item);
            } else {
                ArrayList<TaskRecord> value = new ArrayList<>();
                value.add(item);
                map.put(key, value);
            }
        }

        ArrayList<Map.Entry<Long,ArrayList<TaskRecord>>> entryList = new ArrayList<>();
        for (Map.Entry<Long,ArrayList<TaskRecord>> entry : map.entrySet()) {
            entryList.add(entry);
        }

        // The comparator orders keys ascending, with a null entry first. reverseOrder flips it so
        // larger keys come first.
        Collections.sort(entryList, Collections.reverseOrder(new Comparator<Map.Entry<Long,ArrayList<TaskRecord>>>() {
            @Override
            public int compare(Map.Entry<Long,ArrayList<TaskRecord>> o1, Map.Entry<Long,ArrayList<TaskRecord>> o2) {
                if ((o1 == null)) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 == o2) {
                    return 0;
                }
                if (o1.getKey() < o2.getKey()) {
                    return -1;
                } else if (o1.getKey() > o2.getKey()) {
                    return 1;
                }
                return 0;
            }
        }));

        ArrayList<Object> result = new ArrayList<>();
        for (Map.Entry<Long,ArrayList<TaskRecord>> entry : entryList) {
            TransferSession session = new TransferSession();
            session.time = entry.getKey();
            session.items = entry.getValue();

            result.add(session);

            // Every group holds at least one record, because a map entry is only created together
            // with its first record.
            ArrayList<TaskRecord> groupedList = entry.getValue();
            ArrayList<TaskRecord> tasks = new ArrayList<>();
            for (TaskRecord item : groupedList) {
                tasks.add(item);
            }

            // 构建列表
            if (tasks.size() > 0) {
                long totalProgress = 0;
                TaskRecord task;

                // 头部
                ProgressItem headerItem = new ProgressItem();
                // progress holds the record count and lastUpdate the summed totalSize. Example:
                // sizes 100 and 250 give progress 2 and lastUpdate 350.
                headerItem.progress = tasks.size();
                for (int i = 0; i < tasks.size(); i++) {
                    task = tasks.get(i);
                    totalProgress += task.totalSize;
                }

                headerItem.lastUpdate = totalProgress;
                // totalSize takes the first record's dateKey, not a size.
                headerItem.totalSize = tasks.get(0).dateKey;
                result.add(headerItem);

                // 子项
                for (int i = 0; i < tasks.size(); i++) {
                    task = tasks.get(i);

                    // Only the last record of a group is tagged -2 and the others 1. A one-record
                    // group therefore gets a single -2 row.
                    int position = tasks.indexOf(task);
                    if (position == tasks.size() - 1) {
                        result.add(Pair.create(-2, task));
                    } else {
                        result.add(Pair.create(1, task));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Acts only on Pair rows whose record state is 2. Missing files show file_no_found,
     * directories open OpenDirActivity with the absolute path, and other files open an app
     * chooser.
     */
    @Override
    public void onItemClick(View view, int position) {
        Object item = this.adapter.getItem(position);
        if (item instanceof Pair) {
            Pair pair = (Pair)item;
            TaskRecord task = ((TaskRecord)pair.second);

            if (((TaskRecord)pair.second).state == 2) {
                File file = new File(task.name);
                if (!file.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                } else {
                    if (file.isDirectory()) {
                        startActivity(new Intent(getActivity(), OpenDirActivity.class)
                                .putExtra("path", file.getAbsolutePath()));
                    } else {
                        ShareIntents.chooseAppToOpen(getActivity(), file);
                    }
                }
            }
        }
    }

    @Override
    public void onHistoryChanged() {
        // Returns without loading once while needsReload is false.
        if (!needsReload) {
            this.needsReload = true;
            return;
        }

        // Reloads whichever list this fragment shows; for example, listType 1 reloads the sent
        // records.
        loadByType(this.listType);
    }

}
