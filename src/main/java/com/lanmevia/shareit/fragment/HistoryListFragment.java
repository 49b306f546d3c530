/*
 * Loads finished APK transfer records from the transfer database on a background thread, picking
 * received records when type is 2 and sent records otherwise. It groups them by day into a flat
 * list of header, summary and item rows, and hands that list to the adapter on the main thread.
 * The host HistoryActivity calls onHistoryChanged to trigger reloads. The parent
 * AppHistoryFragment is told about selection counts and empty state, and is asked to start or
 * finish its action mode. Menu actions from the parent send, share, delete or clear the selected
 * records. Delete and clear reload the list themselves and use needsReload to skip the host's next
 * change notification.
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
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.HistoryAdapter2;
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

import unnamed.ApkInstaller;
import unnamed.ApkUtils;
import unnamed.DateUtils;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.SelectionManager;
import unnamed.ShareIntents;
import unnamed.StoreHolder;
import unnamed.TransferDatabase;
import unnamed.WifiApManager;
import unnamed.WifiHelper;
import unnamed.EventSubscriber;

/**
 * 历史页的可复用子Fragment，根据type加载已接收或已发送的APK记录。
 * 支持：分组头部显示、列表渲染、多选、批量发送/分享/删除/清空，
 * 并提供空态的分发与计数通知给父容器。
 */
public class HistoryListFragment extends BaseFragment implements HistoryActivity.FragmentListener,
        BaseListAdapter.OnItemClickListener {
    /**
     * Shown when the adapter has no items, hidden otherwise; set only in updateEmptyState.
     */
    private View emptyView;

    /**
     * Holds one flat mixed list: TransferSession headers, ProgressItem summaries and Pair rows
     * that wrap each TaskRecord.
     */
    private HistoryAdapter2 adapter;
    /**
     * Created in onViewCreated and released in onDestroyView; APK installs and activity results
     * are handed to it.
     */
    private ApkInstaller resultHandler;
    /**
     * Read from the "type" argument and stays 0 without arguments; 2 loads received records, and
     * any other value loads sent records.
     */
    private int type;
    /**
     * This starts as true so the first onHistoryChanged call loads. Delete and clear set it to
     * false before asking the host to refresh.
     */
    private boolean needsReload = true;

    /**
     * Passing false makes the next onHistoryChanged call return without loading.
     */
    public void setNeedsReload(boolean value) {
        this.needsReload = value;
    }

    /**
     * Registers only when the host is a HistoryActivity, so that the host can call
     * onHistoryChanged; onDetach undoes this.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //register to listen to FragmentActivity events
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addHistoryListener(this);
        }
    }

    /**
     * Removes the listener added in onAttach so that the host stops calling this fragment once it
     * is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        //unregister from FragmentActivity events
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).removeHistoryListener(this);
        }
    }

    /**
     * 通知宿主刷新
     */
    public void notifyHostRefresh() {
        // The host fans the change out to its listeners, which includes this fragment through
        // onHistoryChanged.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).notifyHistoryChanged();
        }
    }

    /**
     * Outside selection mode this clears the single selected item and redraws. In selection mode
     * it does nothing, so the user's checked items are kept.
     */
    public void refreshAdapter() {
        if (!adapter.isSelectionMode()) {
            adapter.selectItem((TaskRecord) null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True only for type 1.
     */
    public boolean isApkType() {
        return type == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so onReceiveCheckEvent runs only
        // while the view exists.
        StoreHolder.getInstance().register(this);
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new HistoryAdapter2(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // Without arguments no load starts here; a later onHistoryChanged then loads the sent
        // list, because type 0 is not 2.
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("type");
            loadByType(type);
        }
        // The load above only posts its results to the main thread later, so creating the
        // installer after it is fine.
        resultHandler = new ApkInstaller(this);
    }

    /**
     * 流程：校验事件的text非空，在适配器中查找路径匹配的TaskRecord，
     * 找到后对该项调用notifyItemChanged局部刷新。
     */
    @EventSubscriber
    public void onReceiveCheckEvent(StoreHolder.Info info) {
        // The event text is compared with record.name, which holds the file path.
        if (info.text != null) {
            List<Object> items = adapter.getItems();
            if (items != null) {
                for (Object item : items) {
                    TaskRecord record = null;
                    // Only Pair rows carry a TaskRecord; header and summary rows are skipped.
                    if (item instanceof Pair) {
                        record = (TaskRecord) ((Pair) item).second;
                    }
                    if (record != null && info.text.equals(record.name)) {
                        // Passes a payload with the position, so the adapter can rebind part of
                        // that row instead of the whole row.
                        adapter.notifyItemChanged(items.indexOf(item), 16164);
                        // Stops at the first match, so if two rows share a path, only the first is
                        // refreshed.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StoreHolder.getInstance().unregister(this);
        if (resultHandler != null) {
            resultHandler.release();
        }
        // Also ends the parent's action mode, so no selection mode outlives this list.
        notifyHostUpdated();
    }

    private void loadByType(int type) {
        if (type == 2) {
            loadReceivedApks();
        } else {
            loadSentApks();
        }
    }

    private void loadSentApks() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Selects rows whose path ends in .apk, with _type 1 and _state 2. loadReceivedApks
                // differs only in using _type 2.
                String selection = "_path like ?" + " and _type=? and " + "_state=?";
                String[] args = {"%.apk", "1", "2"};
                List<TaskRecord> withSelections = new TransferDatabase().queryWhere(selection, args);
                // The query and grouping run in the runnable given to runInBackground. The adapter is
                // touched only inside the runnable given to runOnMainThread.
                ArrayList<Object> selected = groupByDate(withSelections);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If groupByDate returned null, null is stored here, and updateEmptyState
                        // treats it as empty.
                        adapter.setItems(selected);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    private void loadReceivedApks() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Uses the same filter as loadSentApks, but with _type 2 for received records.
                String selection = "_path like ?" + " and _type=? and " + "_state=?";
                String[] args = {"%.apk", "2", "2"};
                List<TaskRecord> withSelections = new TransferDatabase().queryWhere(selection, args);
                ArrayList<Object> selected = groupByDate(withSelections);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(selected);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * 流程：跳过已不存在的文件，将记录按日期key分组，按日期倒序排序生成Entry列表，
     * 然后遍历组内项，添加TransferSession头部+ProgressItem统计+逐项记录。
     * 输出列表用于适配器直接渲染。
     */
    private ArrayList<Object> groupByDate(List<TaskRecord> records) {
        // A null query result gives null rather than an empty list.
        if (records != null)
        {
            HashMap<Long, ArrayList<TaskRecord>> checkToDates = new HashMap<>();
            for (TaskRecord record : records) {
                File file = new File(record.name);
                // Records whose file is gone are dropped, so a day with only missing files gets no
                // header.
                if (!file.exists()) continue;

                // Records with equal date keys share one group. Each group is created with its
                // first record, so no group is ever empty.
                Long dateKey = DateUtils.toDateKey(record.createTime);
                if (checkToDates.containsKey(dateKey)) {
                    checkToDates.get(dateKey).add(record);
                } else {
                    ArrayList<TaskRecord> records1 = new ArrayList<>();
                    records1.add(record);
                    checkToDates.put(dateKey, records1);
                }
            }

            // The map's entries are copied into a list so that they can be sorted.
            ArrayList<HashMap.Entry<Long, ArrayList<TaskRecord>>> sortList = new ArrayList<>();
            for (HashMap.Entry<Long, ArrayList<TaskRecord>> dateEntry : checkToDates.entrySet()) {
                sortList.add(dateEntry);
            }
            // load the newest file first
            Collections.sort(sortList, Collections.<HashMap.Entry<Long, ArrayList<TaskRecord>>>reverseOrder(new Comparator<HashMap.Entry<Long, ArrayList<TaskRecord>>>() {
                // Compares keys in ascending order, and reverseOrder flips this. For example, keys
                // 20, 10 and 30 come out as 30, 20, 10, with the newest day first.
                @Override
                public int compare(HashMap.Entry<Long, ArrayList<TaskRecord>> entry, HashMap.Entry<Long, ArrayList<TaskRecord>> entry2) {
                    if (entry == null) {
                        return -1;
                    }
                    if (entry2 == null) {
                        return 1;
                    }
                    if (entry == entry2) {
                        return 0;
                    }
                    if (entry.getKey() < entry2.getKey()) {
                        return -1;
                    } else if (entry.getKey() > entry2.getKey()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }));

            // For each day the output holds a TransferSession header, then one ProgressItem, then
            // one Pair per record.
            ArrayList<Object> addList = new ArrayList<>();
            //add title to list
            for (HashMap.Entry<Long, ArrayList<TaskRecord>> dateEntry : sortList) {
                TransferSession session = new TransferSession();
                session.time = dateEntry.getKey();
                session.items = dateEntry.getValue();
                addList.add(session);

                //add progress to list
                ArrayList<TaskRecord> checkToDate = dateEntry.getValue();
                // Copied into an Object list so that the rows below can be added as generic Pairs.
                ArrayList<Object> filterCheckToDate = new ArrayList<>();
                for (Object task : checkToDate) {
                    filterCheckToDate.add(task);
                }
                // Always true, because every group holds at least one record.
                if (filterCheckToDate.size() > 0) {
                    ProgressItem progressItem = new ProgressItem();
                    // progress holds the record count and lastUpdate holds the byte sum. For
                    // example, records of 100 and 250 bytes give progress 2 and lastUpdate 350.
                    // totalSize takes the first record's dateKey.
                    progressItem.progress = filterCheckToDate.size();
                    long size = 0;
                    for (Object task : filterCheckToDate) {
                        size += ((TaskRecord) task).totalSize;
                    }
                    progressItem.lastUpdate = size;
                    progressItem.totalSize = ((TaskRecord) filterCheckToDate.get(0)).dateKey;
                    addList.add(progressItem);
                    // add item
                    for (Object task : filterCheckToDate) {
                        // The last record of a day is tagged -2 and the others 1, so three records
                        // give 1, 1, -2.
                        if (filterCheckToDate.indexOf(task) == filterCheckToDate.size() - 1) {
                            addList.add(Pair.create(-2, task));
                        } else {
                            addList.add(Pair.create(1, task));
                        }
                    }
                }

            }
            return addList;
        }
        return null;
    }

    /**
     * Forwards the count, the selected records and whether this list is type 1 to the parent.
     */
    public void notifySelectionChanged(int count) {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof AppHistoryFragment)
            ((AppHistoryFragment) parent).onSelectionChanged(count, adapter.getSelectedItems(), type == 1);
    }

    /**
     * Despite the name, this starts multi-select on the parent.
     */
    public void notifyHostClear() {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof AppHistoryFragment)
            ((AppHistoryFragment) parent).startMultiSelect();
    }

    /**
     * Safe to call before onViewCreated, because a null adapter is skipped.
     */
    public void clearAdapterSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu ids other than these four are ignored.
     */
    public void handleMenuAction(int menuItem) {
        switch (menuItem) {
            case R.id.clear_history:
                confirmClearHistory();
                break;
            case R.id.delete_file:
                confirmDeleteFiles();
                break;
            case R.id.send:
                sendFiles();
                break;
            case R.id.share:
                shareApkFiles();
                break;

        }
    }

    /**
     * Copies the selected files that still exist into SelectionManager, then opens ScanActivity or
     * ConnectionCheckActivity with code 1.
     */
    private void sendFiles() {
        ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected != null && !selected.isEmpty()) {
            // If none of the selected files exists, a toast is shown and nothing is sent.
            if (checkFilesExist(selected)) return;

            ArrayList itemList = new ArrayList<>();
            for (TaskRecord item : selected) {
                File file = new File(item.name);
                // Missing files are skipped one by one when at least one other file still exists.
                if (!file.exists()) continue;

                Object addItem = null;
                // The file type check decides the item kind: APKs become AppListItem with their
                // package name as the subtitle, and other files become FileListItem.
                if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                    AppListItem apkItem = new AppListItem();
                    apkItem.title = file.getName();
                    apkItem.path = file.getAbsolutePath();
                    apkItem.subtitle = ApkUtils.getApkPackageName(file.getAbsolutePath());
                    addItem = apkItem;
                } else {
                    FileListItem fileItem = new FileListItem();
                    fileItem.file = file;
                    addItem = fileItem;
                }
                itemList.add(addItem);
            }
            // Clearing first replaces any earlier selection instead of adding to it.
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(itemList);

            //start connection activity
            boolean check1 = WifiHelper.getInstance().isWifiEnabled();
            boolean check2 = BluetoothChecker.isBluetoothEnabled();
            boolean check3;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                check3 = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                check3 = true;
            }
            // location service is only required from Android M on
            if (!check1 || !check2
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !GpsChecker.isGpsEnabled())
                    || !check3) {
                // connection requirements not met
                Intent intent = new Intent(getActivity(), ConnectionCheckActivity.class);
                intent.putExtra("code", 1);
                startActivity(intent);
            } else {
                // On O and later an enabled hotspot also routes to the connection check screen
                // instead of scanning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (WifiApManager.getInstance().isApEnabled()) {
                        Intent intent = new Intent(getActivity(), ConnectionCheckActivity.class);
                        intent.putExtra("code", 1);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getActivity(), ScanActivity.class));
                    }
                } else {
                    // scan current devices
                    startActivity(new Intent(getActivity(), ScanActivity.class));
                }
            }
        }
    }

    /**
     * Shares the paths of the selected files that still exist with the APK MIME type.
     */
    private void shareApkFiles() {
        ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected != null && !selected.isEmpty()) {
            if (checkFilesExist(selected)) return;

            ArrayList<String> itemList = new ArrayList<>();
            for (TaskRecord item : selected) {
                File file = new File(item.name);
                if (!file.exists()) continue;

                itemList.add(item.name);
            }
            ShareIntents.shareMultipleFiles(getActivity(), itemList, "application/vnd.android.package-archive");
        }
    }

    /**
     * Returns true, and shows a toast, only when none of the selected files exists. For example,
     * three selected with one present gives false.
     */
    private boolean checkFilesExist(ArrayList<TaskRecord> selected) {
        boolean check = true;
        for (TaskRecord item : selected) {
            if (new File(item.name).exists()) {
                check = false;
                break;
            }
        }
        if (check) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * After confirmation, this deletes each selected file and its database row on a background
     * thread, then reloads on the main thread.
     */
    private void confirmDeleteFiles() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setNegativeButton(R.string.cancel, null)// yep, so just close dialog
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (TaskRecord item : selected) {
                                    // The media scan runs only when the delete succeeded, but the
                                    // row is removed keyed by path and createTime either way.
                                    if (FileUtils.deleteFile(new File(item.name))) {
                                        // delete media scan database
                                        MediaScannerConnection.scanFile(App.getInstance(),
                                                new String[]{item.name}, null, null);
                                    }
                                    // clear db
                                    new TransferDatabase().deleteWhere("_path=? and _date=?",
                                            new String[]{item.name, item.createTime + ""});
                                }
                                // UI and adapter work goes back to the main thread.
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With the flag cleared, onHistoryChanged returns without
                                        // loading, so the loadByType call below is what reloads
                                        // this list.
                                        setNeedsReload(false);
                                        // refresh other file views
                                        notifyHostRefresh();
                                        // Ends the parent's action mode before the selection is
                                        // cleared and the list reloads.
                                        notifyHostUpdated();
                                        adapter.clearSelection();
                                        loadByType(type);
                                    }
                                });
                            }
                        });
                    }
                });
        dialog.show();
    }

    /**
     * Unlike confirmDeleteFiles, this removes only the database rows and leaves the files on disk.
     */
    private void confirmClearHistory() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.clear_history_title)
                .setMessage(R.string.clear_history_des)
                .setNegativeButton(R.string.cancel, null)// yep, so just close dialog
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (TaskRecord item : selected) {
                                    new TransferDatabase().deleteWhere("_path=? and _date=?",
                                            new String[]{item.name, item.createTime + ""});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the flag as in confirmDeleteFiles, so the host
                                        // refresh does not load a second time.
                                        setNeedsReload(false);
                                        // refresh other file views
                                        notifyHostRefresh();
                                        notifyHostUpdated();
                                        adapter.clearSelection();
                                        loadByType(type);
                                    }
                                });
                            }
                        });
                    }
                });
        dialog.show();
    }

    /**
     * Ends the parent's action mode when it exists; called after delete or clear and from
     * onDestroyView.
     */
    public void notifyHostUpdated() {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof AppHistoryFragment)
            ((AppHistoryFragment) parent).finishActionMode();
    }

    /**
     * Install results come back through this fragment, so they are forwarded to the installer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        resultHandler.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Empty means no adapter, no list or no rows. The result also goes to the parent, which hides
     * its select entry when the list is empty.
     */
    public void updateEmptyState() {
        boolean checkView = adapter == null || adapter.getItems() == null
                || adapter.getItems().isEmpty();
        emptyView.setVisibility(checkView ? View.VISIBLE : View.GONE);
        notifyHostEmpty(checkView);
    }

    private void notifyHostEmpty(boolean empty) {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof AppHistoryFragment)
            ((AppHistoryFragment) parent).setListEmpty(empty);
    }

    /**
     * Acts only when the item at the position is a TaskRecord in state 2; a missing file gives a
     * toast instead of an install.
     */
    @Override
    public void onItemClick(View view, int position) {
        Object item = adapter.getItem(position);
        if (item instanceof TaskRecord) {
            TaskRecord record = (TaskRecord) item;
            if (record.state != 2) return;

            String path = record.name;
            if (!new File(path).exists()) {
                Toast.makeText(getActivity(), getString(R.string.file_no_found),
                        Toast.LENGTH_SHORT).show();
            } else {
                installApk(path);
            }
        }
    }

    public void installApk(String path) {
        resultHandler.install(path);
    }

    @Override
    public void onHistoryChanged() {
        // After a delete or clear has cleared the flag, this skips that one notification and sets
        // the flag back, so later changes reload again.
        if (!needsReload) {
            needsReload = true;
            return;
        }

        // Reloads the list for the current type.
        loadByType(type);
    }
}
