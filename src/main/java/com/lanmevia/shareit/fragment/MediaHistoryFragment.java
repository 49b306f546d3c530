/*
 * Lists finished media transfers from the transfer database as a three-column grid, with records
 * grouped by day under header rows, and lets the user open, send, share, delete or forget the
 * selected files. The "type" argument picks which query runs: 2 loads records with _type "2", and
 * any other value loads _type "1". Each load queries and groups on a background thread, then posts
 * the result to the adapter on the main thread and reports empty state to the parent
 * HistoryFragment6. Deleting or clearing notifies the hosting HistoryActivity, which calls
 * onHistoryChanged back; the ready flag makes that echo skip one reload.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.lanmevia.shareit.adapter.MyGridLayoutManager;
import com.lanmevia.shareit.adapter.ReceivedImageAdapter;
import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.GridEdgeDecoration;
import unnamed.TransferDatabase;
import unnamed.SelectionManager;
import unnamed.ApkUtils;
import unnamed.FileUtils;
import unnamed.ShareIntents;
import unnamed.FileTypeUtils;
import unnamed.BluetoothChecker;
import unnamed.GpsChecker;
import unnamed.DateUtils;
import unnamed.DensityUtil;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class MediaHistoryFragment extends BaseFragment implements HistoryActivity.FragmentListener, BaseListAdapter.OnItemClickListener {

    /**
     * Created in onViewCreated; members that use it without a null check, such as
     * exitSelectionMode and the menu actions, need the view to exist first.
     */
    private ReceivedImageAdapter adapter;
    /**
     * Read from the "type" argument; 0 when there are no arguments. It also tells the parent
     * whether this list shows type-1 records.
     */
    private int type;
    private View emptyView;
    /**
     * Starts true. It is set false just before this fragment announces its own change, so the next
     * onHistoryChanged consumes it instead of loading a second time.
     */
    private boolean ready = true;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void onAttach(Context context) {
        // Registering here lets the activity's change notifications reach onHistoryChanged;
        // onDetach removes the registration so a detached fragment is not called.
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity)
            ((HistoryActivity) activity).addHistoryListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity)
            ((HistoryActivity) activity).removeHistoryListener(this);
    }

    /**
     * Asks a HistoryActivity host to announce a history change; under any other host nothing
     * happens.
     */
    public void notifyActivityRefresh(){
        FragmentActivity activity = getActivity();
        if(activity instanceof HistoryActivity)
            ((HistoryActivity)activity).notifyHistoryChanged();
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

        // One dp in pixels, scaled for the decoration; for example, if one dp is 3 px, the
        // decoration gets 60, 60 and 3.
        int padding = DensityUtil.dpToPx(getActivity(), 1.0F);

        GridEdgeDecoration decoration = new GridEdgeDecoration(padding * 20, padding * 20, padding * 1);
        recyclerView.addItemDecoration(decoration);

        adapter = new ReceivedImageAdapter(this);

        final int spanCount = 3;
        MyGridLayoutManager manager = new MyGridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
        // Any item that is not view type 1 takes one of the three cells, so record thumbnails fill
        // rows three at a time.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Date headers span the whole row
                if (adapter.getItemViewType(i) == 1)
                    return spanCount;
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // Without arguments nothing is loaded, so the list and the empty view keep their initial
        // state.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
            loadByType(type);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the parent's action mode so a selection does not outlive this list's view.
        notifyParentRefresh();
    }

    /**
     * Only 2 selects the type-2 query; 0, 1 and any other value fall through to type 1.
     */
    private void loadByType(int type) {
        if (type == 2)
            loadHistoryType2();
        else
            loadHistoryType1();
    }

    private void loadHistoryType1() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // All three filter values are passed as strings to fill the placeholders in order.
                List<TaskRecord> records = new TransferDatabase().queryWhere("_media_type=? and _type=? and _state=?",
                        new String[]{"3", "1", "2"});
                // May be null if the query returns null; the adapter then holds null items, which
                // updateEmptyState counts as empty.
                final ArrayList<Object> items = groupItemsByDate(records);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }

    // Groups existing files by day, newest day first, each group preceded by its header
    private ArrayList<Object> groupItemsByDate(List<TaskRecord> records) {
        // A null input gives null rather than an empty list; callers pass it straight to the
        // adapter.
        if (records == null)
            return null;

        HashMap<Long, ArrayList<TaskRecord>> map = new HashMap<>();
        for (TaskRecord record : records) {
            // Records whose file at name no longer exists are dropped, so a day with no existing
            // files gets no header at all.
            if (!new File(record.name).exists())
                continue;
            // Records with the same key land in one group, keeping the query's order within that
            // group.
            Long time = DateUtils.toDateKey(record.createTime);
            if (map.containsKey(time)) {
                map.get(time).add(record);
            } else {
                ArrayList<TaskRecord> taskRecords = new ArrayList<>();
                taskRecords.add(record);
                map.put(time, taskRecords);
            }
        }

        // HashMap iteration has no defined order, so the entries are copied into a list that can
        // be sorted.
        ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> temp = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : map.entrySet())
            temp.add(entry);

        // The comparator orders keys ascending and reverseOrder flips it; keys 100, 300 and 200
        // end up as 300, 200, 100.
        Collections.sort(temp, Collections.reverseOrder(new Comparator<Object>() {
            @Override
            public int compare(Object o, Object t1) {
                return compareEntriesByKey((Map.Entry<Long, ArrayList<TaskRecord>>) o,
                        (Map.Entry<Long, ArrayList<TaskRecord>>) t1);
            }

            public int compareEntriesByKey(Map.Entry<Long, ArrayList<TaskRecord>> e1, Map.Entry<Long, ArrayList<TaskRecord>> e2) {
                if (e1 == null)
                    return -1;
                if (e2 == null)
                    return 1;
                if (e1 == e2)
                    return 0;
                // Compares with < and >, which unbox the Long keys; only the identity check on the
                // entries themselves returns 0 early.
                if (e1.getKey() < e2.getKey())
                    return -1;
                if (e1.getKey() > e2.getKey())
                    return 1;
                return 0;
            }
        }));

        // Builds the flat adapter list: a TransferSession header carrying the day key and the
        // group's record list, followed by those same records.
        ArrayList<Object> items = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : temp) {
            TransferSession data = new TransferSession();
            data.time = entry.getKey();
            data.items = entry.getValue();
            items.add(data);
            items.addAll(entry.getValue());
        }
        return items;
    }

    /**
     * Same flow as loadHistoryType1, differing only in the _type value of the query.
     */
    private void loadHistoryType2() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                List<TaskRecord> records = new TransferDatabase().queryWhere("_media_type=? and _type=? and _state=?",
                        new String[]{"3", "2", "2"});
                final ArrayList<Object> items = groupItemsByDate(records);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }

    public void updateEmptyState() {
        // A list of headers alone cannot reach here, because groupItemsByDate adds a header only
        // for a day that has at least one existing file.
        boolean isEmpty = adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
        notifyParentEmptyState(isEmpty);
    }

    private void notifyParentEmptyState(boolean isEmpty) {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment6) {
            ((HistoryFragment6) parent).setListEmpty(isEmpty);
        }
    }

    /**
     * Passes the parent the count, the selected records and whether this list holds type-1
     * records.
     */
    public void notifyParentSelectionChanged(int selectedCount) {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment6) {
            ((HistoryFragment6) parent).onSelectionChanged(selectedCount, adapter.getSelectedItems(), type == 1);
        }
    }

    /**
     * Asks the parent to enter multi-select mode.
     */
    public void notifyParentUpdate() {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment6) {
            ((HistoryFragment6) parent).startMultiSelect();
        }
    }

    public void exitSelectionMode() {
        // Acts only when isSelectionMode() returns false; it then passes null to selectItem and
        // redraws every row.
        if (!adapter.isSelectionMode()) {
            adapter.selectItem(null);
            adapter.notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ids other than these four do nothing.
     */
    public void handleMenuAction(int resId) {
        switch (resId) {
            case R.id.send:
                sendFiles();
                break;
            case R.id.share:
                shareImages();
                break;
            case R.id.delete_file:
                confirmDelete();
                break;
            case R.id.clear_history:
                confirmClearHistory();
                break;
        }
    }

    private void sendFiles() {
        // Only records whose files still exist are sent; missing ones are skipped one by one after
        // the all-missing check.
        final ArrayList<TaskRecord> items = adapter.getSelectedItems();
        if (items != null && !items.isEmpty()) {
            // Stops with a toast when none of the selected files exists.
            if (checkAllFilesMissing(items))
                return;
            ArrayList values = new ArrayList<>();
            for (TaskRecord item : items) {
                File file = new File(item.name);
                if (!file.exists())
                    continue;
                // APKs are sent as AppListItem with the file name, path and the package name read
                // from the archive; every other file becomes a FileListItem.
                if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                    AppListItem i = new AppListItem();
                    i.title = file.getName();
                    i.path = file.getAbsolutePath();
                    i.subtitle = ApkUtils.getApkPackageName(file.getAbsolutePath());
                    values.add(i);
                } else {
                    FileListItem i = new FileListItem();
                    i.file = file;
                    values.add(i);
                }
            }
            // The shared selection is cleared first so only these files are queued for sending.
            SelectionManager.getInstance().clear();
            SelectionManager.getInstance().addItems(values);

            // hasNetwork holds the Bluetooth state, not a network check.
            boolean hasWifi = WifiHelper.getInstance().isWifiEnabled();
            boolean hasNetwork = BluetoothChecker.isBluetoothEnabled();
            // On API 23 and up ScanActivity opens only when Wi-Fi, Bluetooth, GPS and coarse
            // location are all available and, on API 26 and up, the hotspot is off; otherwise
            // ConnectionCheckActivity opens with code 1. For example, on API 26 with everything on
            // but the hotspot enabled, the connection check opens.
            if (Build.VERSION.SDK_INT >= 23) {
                boolean hasPermissionLocation = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (hasWifi && hasNetwork && GpsChecker.isGpsEnabled() && hasPermissionLocation) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WifiApManager.getInstance().isApEnabled())
                        startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                    else
                        startActivity(new Intent(getActivity(), ScanActivity.class));
                } else
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            } else if (hasWifi && hasNetwork)
                startActivity(new Intent(getActivity(), ScanActivity.class));
            else
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
        }
    }

    /**
     * Shares the paths of the selected files that still exist, declared as images.
     */
    private void shareImages() {
        ArrayList<TaskRecord> items = adapter.getSelectedItems();
        if (items != null && !items.isEmpty()) {
            if (checkAllFilesMissing(items))
                return;
            ArrayList<String> paths = new ArrayList<>();
            for (TaskRecord item : items) {
                File file = new File(item.name);
                if (!file.exists())
                    continue;
                paths.add(item.name);
            }
            ShareIntents.shareMultipleFiles(getActivity(), paths, "image/*");
        }
    }

    /**
     * Returns true and shows a toast when no selected file exists; an empty list would also return
     * true, but both callers reject empty lists first.
     */
    private boolean checkAllFilesMissing(final ArrayList<TaskRecord> items) {
        boolean flag = true;
        for (TaskRecord item : items) {
            File file = new File(item.name);
            if (file.exists()) {
                flag = false;
                break;
            }
        }
        if (flag) {
            Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Deletes both the files and their history rows after the user confirms; with nothing selected
     * no dialog appears.
     */
    private void confirmDelete() {
        final ArrayList<TaskRecord> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty())
            return;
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
                                for (TaskRecord item : items) {
                                    // A media scan of the path runs only when deleteFile reports
                                    // success, so the media store learns the file is gone.
                                    if (FileUtils.deleteFile(new File(item.name)))
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{item.name}, null, null);
                                    // The row is matched by path and creation time as text, and is
                                    // removed even when the file could not be deleted.
                                    new TransferDatabase().deleteWhere("_path=? and _date=?",
                                            new String[]{item.name, item.createTime + ""});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ready is set false first so that onHistoryChanged
                                        // returns at once if it is invoked by the notification
                                        // that follows; this fragment reloads itself with
                                        // loadByType below.
                                        setReady(false);
                                        notifyActivityRefresh();
                                        notifyParentRefresh();
                                        // The selection is cleared before reloading so it holds no
                                        // records that were just removed.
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
     * Same flow as confirmDelete but removes only the history rows; the files stay on disk.
     */
    private void confirmClearHistory() {
        final ArrayList<TaskRecord> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty())
            return;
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
                                for (TaskRecord item : items) {
                                    new TransferDatabase().deleteWhere("_path=? and _date=?",
                                            new String[]{item.name, item.createTime + ""});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ready is set false first so that onHistoryChanged
                                        // returns at once if it is invoked by the notification
                                        // that follows; this fragment reloads itself with
                                        // loadByType below.
                                        setReady(false);
                                        notifyActivityRefresh();
                                        notifyParentRefresh();
                                        adapter.clearSelection();
                                        loadByType(type);
                                    }
                                });
                            }
                        });
                    }
                }).show();
    }

    /**
     * Ends the parent's action mode; the list itself is not reloaded here.
     */
    public void notifyParentRefresh() {
        Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment6) {
            ((HistoryFragment6) parent).finishActionMode();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Header items are not TaskRecord and are ignored, as are records whose state is not 2.
        Object obj = adapter.getItem(position);
        if (obj instanceof TaskRecord) {
            TaskRecord item = (TaskRecord) obj;
            if (item.state != 2)
                return;

            File file = new File(item.name);
            if (!file.exists()) {
                Toast.makeText(getActivity(), getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                return;
            }
            // Lets the user pick an app to open the file.
            ShareIntents.chooseAppToOpen(getActivity(), file);
        }
    }

    @Override
    public void onHistoryChanged() {
        // Consumes one pending skip: restores ready to true and returns without loading, because
        // the delete or clear handler reloads on its own.
        if(!ready) {
            ready = true;
            return;
        }
        loadByType(type);
    }
}
