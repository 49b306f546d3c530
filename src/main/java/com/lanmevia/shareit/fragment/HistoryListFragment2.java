/*
 * Loads finished transfer records from TransferDatabase on a background thread. It keeps only
 * those whose files still exist, groups them by day with the newest day first, and hands the
 * flattened rows to HistoryAdapter3 on the main thread. The "type" argument picks the query: 2
 * loads received records, and any other value loads sent ones. Menu actions from the parent work
 * on the adapter's selection: send it through SelectionManager and a connection check or scan
 * screen, share it, delete files and rows, or delete only rows. The fragment registers with a
 * HistoryActivity host for change notifications, and reports selection, empty state and
 * action-mode end to an AudioHistoryFragment parent when there is one.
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
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.HistoryAdapter3;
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

import unnamed.DateUtils;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.ApkUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.SelectionManager;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class HistoryListFragment2 extends BaseFragment implements HistoryActivity.FragmentListener, BaseListAdapter.OnItemClickListener {
    /**
     * Selects the history shown: 2 means received records and any other value means sent ones. It
     * is read once from the "type" argument in onViewCreated, and onSelectionChanged passes type
     * == 1 to the parent as a flag.
     */
    private int type;

    /**
     * Created in onViewCreated; the loaders and menu actions read its items and selection, so the
     * calls that dereference it without a null check need the view to exist.
     */
    HistoryAdapter3 adapter;

    private View emptyView;
    /**
     * When false, the next onHistoryChanged call is swallowed and resets the flag to true, so
     * exactly one notification is skipped. The delete and clear handlers set it just before
     * notifying the host.
     */
    private boolean reloadEnabled = true;

    /**
     * 设置是否刷新数据
     *
     * @param reloadEnabled
     */
    public void setReloadEnabled(boolean reloadEnabled) {
        this.reloadEnabled = reloadEnabled;
    }

    /**
     * Registers with the host only when it is a HistoryActivity; onHistoryChanged then receives
     * that host's change notifications.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addHistoryListener(this);
        }
    }

    /**
     * Undoes the registration made in onAttach when the host is a HistoryActivity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).removeHistoryListener(this);
        }
    }

    /**
     * Asks a HistoryActivity host to announce a history change; called after records are deleted.
     */
    public void notifyActivityRefresh() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).notifyHistoryChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    /**
     * Builds the vertical list and routes clicks to onItemClick. Only when arguments exist does it
     * read type and start the first load; without arguments nothing loads here, and type stays 0,
     * which later loads treat as sent history.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new HistoryAdapter3(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("type");
            loadByType(type);
        }
    }

    /**
     * Tells an AudioHistoryFragment parent to finish its action mode when this list's view is torn
     * down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        notifyParentHistoryChanged();
    }

    /**
     * 根据类型加载历史记录
     *
     * @param i
     */
    private void loadByType(final int i) {
        // Only 2 picks the received query; every other value, including the default 0, loads sent
        // history.
        if (i == 2) {
            loadReceivedHistory();
        } else {
            loadSentHistory();
        }
    }

    /**
     * Queries sent records (_type 1) with _media_type and _state both 2 off the main thread,
     * groups them, and posts the rows back. The adapter update runs on the main thread and is
     * skipped when no adapter exists, but the empty state is refreshed either way.
     */
    private void loadSentHistory() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferDatabase transferDatabase = new TransferDatabase();
                final List<TaskRecord> list = transferDatabase.queryWhere("_media_type=? and _type=? and _state=?", new String[]{"2", "1", "2"});
                final ArrayList<Object> arrayList = groupItemsByDate(list);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(arrayList);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });

    }

    /**
     * Turns records into the adapter's row list: a TransferSession header per day, then a
     * ProgressItem summary, then one Pair per record. Records whose name path no longer exists are
     * dropped before grouping, so a day whose files are all missing produces no rows. A null list
     * returns null.
     */
    private ArrayList<Object> groupItemsByDate(List<TaskRecord> list) {
        if (list == null) {
            return null;
        }
        // Records are bucketed by DateUtils.toDateKey(createTime), and records sharing a key join
        // one list in iteration order.
        Map<Long, ArrayList<TaskRecord>> map = new HashMap<>();
        for (TaskRecord next : list) {
            File file = new File(next.name);
            if (!file.exists()) {
                continue;
            }
            Long valueOf = DateUtils.toDateKey(next.createTime);
            if (map.containsKey(valueOf)) {
                map.get(valueOf).add(next);
            } else {
                ArrayList<TaskRecord> arrayList2 = new ArrayList<>();
                arrayList2.add(next);
                map.put(valueOf, arrayList2);
            }
        }
        // The map entries are copied into a list because HashMap iteration has no defined order;
        // sorting that list is what puts the days in sequence.
        ArrayList arrayList = new ArrayList();
        for (Map.Entry next2 : map.entrySet()) {
            arrayList.add(next2);
        }
        // reverseOrder flips the ascending key comparison, so larger keys come first: with keys 5
        // and 9, the day keyed 9 is emitted before the day keyed 5.
        Collections.sort(arrayList, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object obj, Object obj2) {
                return compareEntries((Map.Entry) obj, (Map.Entry) obj2);
            }

            // Null entries sort first under the ascending order, and identical entries compare
            // equal without reading keys. Keys are compared with relational operators rather than
            // by subtraction, so large long values cannot overflow the result.
            public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> entry, Map.Entry<Long, ArrayList<TaskRecord>> entry2) {
                if (entry == null) {
                    return -1;
                }
                if (entry2 == null) {
                    return 1;
                }
                if (entry == entry2) {
                    return 0;
                }
                return entry.getKey() < entry2.getKey() ? -1 : entry.getKey() > entry2.getKey() ? 1 : 0;
            }
        }));
        ArrayList<Object> arrayList3 = new ArrayList<>();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // The header carries the day key and the same list object that holds that day's
            // grouped records.
            TransferSession transferHeader = new TransferSession();
            transferHeader.time = (Long) entry.getKey();
            transferHeader.items = (ArrayList) entry.getValue();
            arrayList3.add(transferHeader);
            // A shallow copy of the day's records; the summary and the row tags below are computed
            // from it.
            ArrayList<TaskRecord> arrayList5 = (ArrayList) entry.getValue();
            ArrayList<TaskRecord> arrayList6 = new ArrayList<>();
            for (TaskRecord next3 : arrayList5) {
                arrayList6.add(next3);
            }
            // Each group is created with one record, so this always holds and every day gets a
            // summary row.
            if (arrayList6.size() > 0) {
                // The summary reuses ProgressItem fields: progress holds the day's record count,
                // lastUpdate the sum of totalSize over those records, and totalSize the first
                // record's dateKey.
                ProgressItem progressItem = new ProgressItem();
                progressItem.progress = arrayList6.size();
                long j = 0;
                for (TaskRecord next4 : arrayList6) {
                    j += next4.totalSize;
                }
                progressItem.lastUpdate = j;
                progressItem.totalSize = arrayList6.get(0).dateKey;
                arrayList3.add(progressItem);
                // Every record row is tagged 1 except the last of its day, which is tagged -2. For
                // example, same-day records a (100 bytes) and b (250 bytes) give header, summary
                // (progress 2, lastUpdate 350), Pair(1, a), Pair(-2, b).
                for (TaskRecord TaskRecord2 : arrayList6) {
                    if (arrayList6.indexOf(TaskRecord2) == arrayList6.size() - 1) {
                        arrayList3.add(Pair.create(-2, TaskRecord2));
                    } else {
                        arrayList3.add(Pair.create(1, TaskRecord2));

                    }
                }
            }
        }
        return arrayList3;
    }

    /**
     * Same pipeline as loadSentHistory, but it queries received records (_type 2).
     */
    private void loadReceivedHistory() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferDatabase database = new TransferDatabase();
                final List<TaskRecord> list = database.queryWhere("_media_type=? and _type=? and _state=?", new String[]{"2", "2", "2"});
                final ArrayList<Object> arrayList = groupItemsByDate(list);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(arrayList);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Forwards a selection change to an AudioHistoryFragment parent, along with the adapter's
     * current selection and whether this list shows sent records (type == 1). Other parents get
     * nothing.
     */
    public void onSelectionChanged(int i) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AudioHistoryFragment) {
            ((AudioHistoryFragment) parentFragment).onSelectionChanged(i, adapter.getSelectedItems(), type == 1);
        }
    }

    /**
     * Asks an AudioHistoryFragment parent to start its multi-select mode.
     */
    public void notifyParentSelectionChanged() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AudioHistoryFragment) {
            ((AudioHistoryFragment) parentFragment).startMultiSelect();
        }
    }

    /**
     * Clears the adapter's selection and redraws; it does nothing while no adapter exists.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches the parent's menu ids: clear_history removes only database rows, delete_file also
     * removes the files, and unknown ids are ignored.
     */
    public void onMenuItemSelected(int i) {
        if (i == R.id.clear_history) {
            confirmClearHistory();
        } else if (i == R.id.delete_file) {
            confirmDeleteFiles();
        } else if (i == R.id.send) {
            sendFiles();
        } else if (i == R.id.share) {
            shareAudioFiles();
        }
    }

    /**
     * Proceeds only when something is selected and at least one selected file still exists;
     * otherwise checkFilesExist shows the not-found toast. Existing files become an AppListItem
     * when they are APKs, with the subtitle set to the package name read from the APK, and a
     * FileListItem otherwise.
     */
    private void sendFiles() {
        ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty() && !checkFilesExist(selectedItems)) {
            ArrayList arrayList = new ArrayList();
            for (TaskRecord next : selectedItems) {
                File file = new File(next.name);
                if (file.exists()) {
                    if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                        AppListItem appInfo = new AppListItem();
                        appInfo.title = file.getName();
                        appInfo.path = file.getAbsolutePath();
                        appInfo.subtitle = ApkUtils.getApkPackageName(file.getAbsolutePath());
                        arrayList.add(appInfo);
                    } else {
                        FileListItem fileInfo = new FileListItem();
                        fileInfo.file = file;
                        arrayList.add(fileInfo);
                    }
                }
            }
            // Clearing first makes SelectionManager hold only this selection, not items left over
            // from earlier picks.
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(arrayList);
            // On API 23 and up, Wi-Fi, Bluetooth, GPS and the coarse location permission must all
            // be on before ScanActivity opens. On API 26 and up, an enabled access point also
            // diverts to ConnectionCheckActivity with code 1. Below 23, only Wi-Fi and Bluetooth
            // are checked.
            boolean wifiOn = WifiHelper.getInstance().isWifiEnabled();
            boolean connectionReady = BluetoothChecker.isBluetoothEnabled();
            if (Build.VERSION.SDK_INT >= 23) {
                boolean coarseLocation = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                if (!wifiOn || !connectionReady || !GpsChecker.isGpsEnabled() || !coarseLocation) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else if (Build.VERSION.SDK_INT >= 26 && WifiApManager.getInstance().isApEnabled()) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else {
                    startActivity(new Intent(getActivity(), ScanActivity.class));
                }
            } else if (!wifiOn || !connectionReady) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            } else {
                startActivity(new Intent(getActivity(), ScanActivity.class));
            }
        }
    }

    /**
     * Returns true when none of the records' name paths exist, after showing the not-found toast,
     * and false as soon as one exists. For three records where only the second exists, it checks
     * two files and returns false. An empty list returns true and also shows the toast.
     */
    private boolean checkFilesExist(ArrayList<TaskRecord> arrayList) {
        boolean noneExists = true;
        Iterator<TaskRecord> it = arrayList.iterator();
        while (true) {
            if (it.hasNext()) {
                if (new File(it.next().name).exists()) {
                    noneExists = false;
                    break;
                }
            } else {
                break;
            }
        }
        if (!noneExists) {
            return false;
        }
        Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void shareAudioFiles() {
        ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty() && !checkFilesExist(selectedItems)) {
            ArrayList arrayList = new ArrayList();
            for (TaskRecord next : selectedItems) {
                if (new File(next.name).exists()) {
                    arrayList.add(next.name);
                }
            }
            ShareIntents.shareMultipleFiles(getActivity(), arrayList, "audio/*");
        }
    }

    /**
     * On confirmation, deletes each selected record's file and its database row off the main
     * thread, then refreshes on the main thread; an empty selection shows no dialog.
     */
    private void confirmDeleteFiles() {
        final ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.delete_title).setMessage(R.string.delete_des)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    App.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Iterator it = selectedItems.iterator();
                            while (it.hasNext()) {
                                TaskRecord fileTransferRecord = (TaskRecord) it.next();
                                // A media rescan is requested only for files that were actually
                                // deleted. The database row is removed whether or not file
                                // deletion succeeded, matched by path and by createTime written as
                                // a decimal string.
                                if (FileUtils.deleteFile(new File(fileTransferRecord.name))) {
                                    MediaScannerConnection.scanFile(App.getInstance(), new String[]{fileTransferRecord.name}, null, null);
                                }
                                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{fileTransferRecord.name, "" + fileTransferRecord.createTime});
                            }
                            App.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // reloadEnabled is cleared before notifying the host, so one
                                    // change notification reaching onHistoryChanged is skipped and
                                    // the explicit loadByType below does the reload instead. The
                                    // parent's action mode is ended and the selection cleared
                                    // before the list is rebuilt.
                                    setReloadEnabled(false);
                                    notifyActivityRefresh();
                                    notifyParentHistoryChanged();
                                    adapter.clearSelection();
                                    loadByType(type);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Same confirmation flow as confirmDeleteFiles, but only the history rows are removed; files
     * on disk are left in place.
     */
    private void confirmClearHistory() {
        final ArrayList<TaskRecord> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.clear_history_title).setMessage(R.string.clear_history_des)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    App.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Iterator it = selectedItems.iterator();
                            while (it.hasNext()) {
                                TaskRecord fileTransferRecord = (TaskRecord) it.next();
                                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{fileTransferRecord.name, "" + fileTransferRecord.createTime});
                            }
                            App.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    setReloadEnabled(false);
                                    notifyActivityRefresh();
                                    notifyParentHistoryChanged();
                                    adapter.clearSelection();
                                    loadByType(type);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Ends the action mode of an AudioHistoryFragment parent; called on view teardown and after
     * each delete or clear.
     */
    public void notifyParentHistoryChanged() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AudioHistoryFragment) {
            ((AudioHistoryFragment) parentFragment).finishActionMode();
        }
    }

    /**
     * Outside edit mode, passes null to the adapter's addSelectedItem and redraws; in edit mode it
     * does nothing.
     */
    public void clearActiveItem() {
        if (!adapter.isEditMode()) {
            adapter.addSelectedItem((TaskRecord) null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list counts as empty when there is no adapter, no item list, or an empty one. The
     * placeholder view and the parent's empty flag both follow that value.
     */
    public void updateEmptyState() {
        boolean isEmpty = adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        notifyParentEmptyState(isEmpty);
    }

    private void notifyParentEmptyState(boolean isEmpty) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AudioHistoryFragment) {
            ((AudioHistoryFragment) parentFragment).setListEmpty(isEmpty);
        }
    }

    /**
     * Only TaskRecord items with state 2 react to a click. Existence is checked on record.path,
     * and a missing file shows the not-found toast instead of opening.
     */
    @Override
    public void onItemClick(View view, int position) {
        Object item = adapter.getItem(position);
        if (item instanceof TaskRecord) {
            TaskRecord record = (TaskRecord) item;
            if (record.state == 2) {
                File e = new File(record.path);
                if (!e.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                } else {
                    ShareIntents.openFile(getActivity(), e);
                }
            }
        }
    }

    /**
     * Reloads the current type on each history change, except the one right after reloadEnabled
     * was cleared, which only re-arms the flag.
     */
    @Override
    public void onHistoryChanged() {
        if (!reloadEnabled) {
            reloadEnabled = true;
            return;
        }
        loadByType(type);
    }
}
