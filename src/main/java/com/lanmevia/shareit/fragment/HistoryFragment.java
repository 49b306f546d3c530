/*
 * Lists the video transfer records of one kind as a date-grouped history and lets the user open,
 * share, resend, delete or forget the selected ones. onViewCreated reads the "type" argument, and
 * loadByType queries TransferDatabase on a background thread. buildGroupedItems turns the rows
 * into a flat list of group headers, summary items and tagged records, which is handed to
 * HistoryAdapter on the main thread. Selection changes, the empty state and action-mode endings
 * are reported to a parent HistoryFragment3 when one exists. Changes go to HistoryActivity
 * listeners, and the autoRefresh flag lets a fragment skip the notice that follows its own reload.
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
import com.lanmevia.shareit.adapter.HistoryAdapter;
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

public class HistoryFragment extends BaseFragment implements HistoryActivity.FragmentListener, BaseListAdapter.OnItemClickListener {

    /**
     * Starts true so that history notices reload the list. The delete and clear flows set it to
     * false just before they call refreshHistory.
     */
    private boolean autoRefresh = true;
    private HistoryAdapter adapter;
    private View emptyView;
    /**
     * Set only from the "type" argument in onViewCreated; it stays 0 when there are no arguments.
     * It picks the query in loadByType and gives the flag that notifySelectionChanged sends (type
     * == 1).
     */
    private int type;

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    @Override
    public void onAttach(Context context) {
        // Registers with HistoryActivity so that onHistoryChanged runs when another part of the
        // history changes. Under any other host activity the fragment gets no such notices.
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
     * Only asks HistoryActivity to notify its listeners. This fragment is one of them, so it
     * depends on autoRefresh to tell its own change from others.
     */
    public void refreshHistory() {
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
        recyclerView.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        adapter = new HistoryAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // Without arguments no query runs, so the adapter keeps no items and updateEmptyView is
        // never called from here.
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when "type" is missing. Any value other than 2 loads the sent videos.
            type = args.getInt("type");
            loadByType(type);
        }
    }

    private void loadByType(int type) {
        if (type == 2) {
            loadReceivedVideos();
        } else {
            loadSentVideos();
        }
    }

    /**
     * The query runs off the main thread. The adapter is filled and the empty view updated on the
     * main thread, and a null adapter there only skips the fill.
     */
    private void loadSentVideos() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Differs from loadReceivedVideos only in the _type argument. Only records with
                // _state 2 are listed, the same state onItemClick requires before opening a file.
                List<TaskRecord> items = new TransferDatabase().queryWhere(
                        "_media_type=? and _type=? and _state=?",
                        new String[]{"1", "1", "2"}
                );

                final ArrayList<Object> finalItems = buildGroupedItems(items);

                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(finalItems);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                });
            }
        });
    }

    /**
     * Groups by DateUtils.toDateKey(createTime), newest key first. It skips records whose file
     * path no longer exists, so a group can vanish from the list while its rows stay in the
     * database. For a null query result it returns null, which updateEmptyView treats as empty.
     */
    private ArrayList<Object> buildGroupedItems(List<TaskRecord> items) {
        if (items == null) return null;
        HashMap<Long, ArrayList<TaskRecord>> map = new HashMap<>();
        for (TaskRecord item : items) {
            if (!new File(item.name).exists()) continue;
            // Records that map to the same key share one list, and they keep the order in which
            // the query returned them.
            Long date = DateUtils.toDateKey(item.createTime);
            if (map.containsKey(date)) {
                map.get(date).add(item);
            } else {
                ArrayList<TaskRecord> list = new ArrayList<TaskRecord>();
                list.add(item);
                map.put(date, list);
            }
        }

        ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> list =
                new ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : map.entrySet()) {
            list.add(entry);
        }
        // reverseOrder turns the ascending key comparison into a descending one. Keys A > B give
        // group A first, then group B. Entries from entrySet are never null, so the null branches
        // do not come into play here.
        Collections.sort(list, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<Long, ArrayList<TaskRecord>>) o1, (Map.Entry<Long, ArrayList<TaskRecord>>) o2);
            }

            public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> e1, Map.Entry<Long, ArrayList<TaskRecord>> e2) {
                if (e1 == null) return -1;
                if (e2 == null) return 1;
                if (e1 == e2) return 0;
                if (e1.getKey() < e2.getKey()) return -1;
                if (e1.getKey() > e2.getKey()) return 1;
                return 0;
            }
        }));

        // For groups A (records r1, r2) and B (r3) the output is [Session A, Progress A,
        // Pair(1,r1), Pair(-2,r2), Session B, Progress B, Pair(-2,r3)]. The adapter sees this mix
        // of types in one flat list.
        ArrayList<Object> finalItems = new ArrayList<>();
        for (final Map.Entry<Long, ArrayList<TaskRecord>> item : list) {
            TransferSession session = new TransferSession();
            session.time = item.getKey();
            session.items = item.getValue();
            finalItems.add(session);

            ArrayList<TaskRecord> li = item.getValue();

            // ls is a copy of the group list, so the summary and the tagging below read the same
            // records the session holds.
            ArrayList<TaskRecord> ls = new ArrayList<>();
            for (TaskRecord r : li) ls.add(r);

            if (ls.size() > 0) {
                ProgressItem progressItem = new ProgressItem();
                // progress holds the record count and lastUpdate the sum of their totalSize
                // values. totalSize holds the first record's dateKey. For records of 10 and 30
                // bytes, progress is 2 and lastUpdate is 40.
                progressItem.progress = ls.size();
                long totalSize = 0;
                for (TaskRecord s : ls) {
                    totalSize += s.totalSize;
                }
                progressItem.lastUpdate = totalSize;
                progressItem.totalSize = ls.get(0).dateKey;

                finalItems.add(progressItem);

                // the last record of a group is tagged -2, the others 1
                for (TaskRecord s : ls) {
                    // indexOf returns the first match by equals, so only the element at the last
                    // index gets -2. In a one-record group that single record is tagged -2.
                    if (ls.indexOf(s) == ls.size() - 1) {
                        finalItems.add(Pair.create(Integer.valueOf(-2), s));
                    } else {
                        finalItems.add(Pair.create(Integer.valueOf(1), s));
                    }
                }
            }
        }

        return finalItems;
    }

    /**
     * The same flow as loadSentVideos, with "2" as the second query value.
     */
    private void loadReceivedVideos() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                List<TaskRecord> items = new TransferDatabase().queryWhere(
                        "_media_type=? and _type=? and _state=?",
                        new String[]{"1", "2", "2"}
                );

                final ArrayList<Object> finalItems = buildGroupedItems(items);

                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(finalItems);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                });
            }
        });
    }

    /**
     * Forwards the count together with the adapter's current selection and whether type is 1. It
     * does nothing unless the parent is a HistoryFragment3.
     */
    public void notifySelectionChanged(int selectedCount) {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment3) {
            ((HistoryFragment3) parent).onSelectionChanged(selectedCount, adapter.getSelectedItems(), type == 1);
        }
    }

    public void notifyParentUpdated() {
        final Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment3) {
            ((HistoryFragment3) parent).startMultiSelect();
        }
    }

    /**
     * Applies only outside select mode. There it passes null to selectItem and redraws the whole
     * list.
     */
    public void resetSelection() {
        if (!adapter.isSelectMode()) {
            adapter.selectItem(null);
            adapter.notifyDataSetChanged();
        }
    }

    public void clearAdapter() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with menu item ids. Ids not listed here are ignored.
     */
    public void onMenuItemClick(int itemId) {
        switch (itemId) {
            case R.id.share:
                shareVideos();
                break;
            case R.id.send:
                sendFiles();
                break;
            case R.id.delete_file:
                confirmDelete();
                break;
            case R.id.clear_history:
                confirmClearHistory();
                break;
        }
    }

    /**
     * The first loop only checks that at least one selected file still exists. Files that have
     * gone are left out of the send list below.
     */
    private void sendFiles() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        boolean noExists = true;
        for (TaskRecord record : selected) {
            File file = new File(record.name);
            if (file.exists()) {
                noExists = false;
                break;
            }
        }
        if (noExists) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList selectedFiles = new ArrayList<>();
        for (TaskRecord record : selected) {
            File file = new File(record.name);
            if (!file.exists()) continue;

            // APK files become AppListItem entries with the package name read from the file, and
            // all other files become FileListItem. SelectionManager is cleared before they are
            // added, so earlier picks are dropped.
            if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                AppListItem item = new AppListItem();
                item.title = file.getName();
                item.path = file.getAbsolutePath();
                item.subtitle = ApkUtils.getApkPackageName(file.getAbsolutePath());
                selectedFiles.add(item);
            } else {
                FileListItem item = new FileListItem();
                item.file = file;
                selectedFiles.add(item);
            }
        }

        SelectionManager.getInstance().clear();
        SelectionManager.getInstance().addItems(selectedFiles);

        // From API 23 on, ScanActivity is opened only when WiFi, Bluetooth and GPS are all on and
        // coarse location is granted. From API 26 on, an enabled access point also sends the user
        // to the check. Before API 23 only WiFi and Bluetooth are checked. Every other case opens
        // ConnectionCheckActivity with code 1.
        final boolean wifiConnected = WifiHelper.getInstance().isWifiEnabled();
        final boolean hotspotConnected = BluetoothChecker.isBluetoothEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasLocationPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!wifiConnected || !hotspotConnected || !GpsChecker.isGpsEnabled() || !hasLocationPermission) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WifiApManager.getInstance().isApEnabled()) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else {
                    startActivity(new Intent(getActivity(), ScanActivity.class));
                }
            }
        } else {
            if (wifiConnected && hotspotConnected) {
                startActivity(new Intent(getActivity(), ScanActivity.class));
            } else {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            }
        }
    }

    /**
     * Returns true and shows a toast only when none of the selected files exist. If one or more
     * exist it returns false, and the caller skips the missing ones itself.
     */
    private boolean hasMissingFiles(final ArrayList<TaskRecord> selected) {
        boolean noExists = true;
        for (TaskRecord record : selected) {
            File file = new File(record.name);
            if (file.exists()) {
                noExists = false;
                break;
            }
        }

        if (noExists) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void shareVideos() {
        final ArrayList<TaskRecord> selected = adapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }

        if (hasMissingFiles(selected)) {
            return;
        }

        ArrayList<String> filePaths = new ArrayList<String>();
        for (TaskRecord record : selected) {
            if (!new File(record.name).exists()) continue;
            filePaths.add(record.name);
        }

        ShareIntents.shareMultipleFiles(getActivity(), filePaths, "video/*");
    }

    /**
     * selected is captured when the dialog opens. A change to the selection while the dialog is
     * showing does not affect what gets deleted.
     */
    private void confirmDelete() {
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
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // delete files
                                for (TaskRecord item : selected) {
                                    // The media scanner is told only about files that were
                                    // actually deleted. The database row is removed either way,
                                    // matched by path and by createTime as a decimal string.
                                    if (FileUtils.deleteFile(new File(item.name))) {
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{item.name}, null, null);
                                    }
                                    new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{item.name, "" + item.createTime});
                                }

                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // autoRefresh is set to false before refreshHistory so
                                        // that this fragment skips the next onHistoryChanged. It
                                        // reloads directly through loadByType, which keeps it from
                                        // loading twice.
                                        setAutoRefresh(false);

                                        refreshHistory();

                                        // update parent history fragment
                                        notifyParentRefresh();

                                        // clear selected items
                                        adapter.clearSelection();

                                        loadByType(type);
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Removes only the database rows, matched the same way as in confirmDelete. The files stay on
     * disk.
     */
    private void confirmClearHistory() {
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
                                for (TaskRecord item : selected) {
                                    new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{item.name, "" + item.createTime});
                                }

                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setAutoRefresh(false);

                                        refreshHistory();

                                        // update parent history fragment
                                        notifyParentRefresh();

                                        // clear selected items
                                        adapter.clearSelection();

                                        loadByType(type);
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    public void notifyParentRefresh() {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment3) {
            ((HistoryFragment3) parent).finishActionMode();
        }
    }

    /**
     * The list counts as empty when the adapter, its item list or the list's contents are missing.
     * The parent gets the same flag, so both views stay in step.
     */
    public void updateEmptyView() {
        final boolean empty = adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        notifyEmptyState(empty);
    }

    private void notifyEmptyState(boolean empty) {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment3) {
            ((HistoryFragment3) parent).setListEmpty(empty);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Only TaskRecord items respond, and only with state 2, the same state the queries use.
        // Taps on any other item are ignored.
        Object item = adapter.getItem(position);
        if (item instanceof TaskRecord) {
            TaskRecord record = (TaskRecord) item;
            if (record.state == 2) {
                final File file = new File(record.name);
                if (file.exists()) {
                    ShareIntents.chooseAppToOpen(getActivity(), file);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * One skipped notice resets the flag, so each later notice reloads the list again for the
     * current type.
     */
    @Override
    public void onHistoryChanged() {
        // A list that has just reloaded itself skips the one notification it sent, and follows
        // the next ones again.
        if (!autoRefresh) {
            autoRefresh = true;
            return;
        }
        loadByType(type);
    }

    @Override
    public void onDestroyView() {
        // Ends the parent's action mode when the view goes away, so the parent does not keep a
        // selection UI for a list that no longer exists.
        super.onDestroyView();

        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment3) {
            ((HistoryFragment3) parent).finishActionMode();
        }
    }
}
