/*
 * Lists past transfer records read from TransferDatabase, grouped under one header per day, and
 * lets the user multi-select and delete them. Loading runs on a background thread through
 * App.runInBackground and hands the grouped list back to the main thread for the
 * UnfinishedAdapter; deletion follows the same pattern and ends by reloading. An ActionMode
 * callback drives the selection bar, tinting the status bar while it is open and telling
 * HistoryActivity when selection starts and ends.
 */
package com.lanmevia.shareit.fragment;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.UnfinishedAdapter;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DateUtils;
import unnamed.FileUtils;
import unnamed.TransferDatabase;

public class HistoryFragment2 extends MultiSelectFragment implements Readiness {

    private UnfinishedAdapter adapter;
    private View emptyView;

    /**
     * Status bar color captured when the action mode is prepared, so onDestroyActionMode can put
     * it back. It is only written on Lollipop and later, where the status bar color calls are
     * used.
     */
    int savedStatusBarColor;

    @Override
    protected ActionMode.Callback createCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.history_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Share and send are hidden on this screen; delete is the only item
                // onActionItemClicked acts on.
                menu.findItem(R.id.share).setVisible(false);
                menu.findItem(R.id.send).setVisible(false);
                FragmentActivity activity = getActivity();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The old color is read before the accent is set; in the other order the
                    // restore would bring back the accent.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.colorAccent));
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    deleteItems(adapter.getSelectedItems());
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                if(adapter != null) {
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                }
                // Tells the hosting HistoryActivity that selection has ended, after the list has
                // been redrawn without a selection.
                onActionModeEnded();
            }
        };
    }

    /**
     * Asks for confirmation first; a null or empty selection returns before any dialog is shown.
     * On confirm, each record's file is deleted on a background thread. The media store is
     * rescanned for the path and the database row with that _path is removed only for files that
     * were actually deleted, so records whose file could not be deleted still appear after the
     * reload.
     */
    private void deleteItems(final List<TaskRecord> items) {
        if (items == null || items.isEmpty()) {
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
                                final List<TaskRecord> itemList = new ArrayList<>();
                                for (TaskRecord item : items) {
                                    File file = new File(item.name);
                                    if (FileUtils.deleteFile(file)) {
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[] {item.name}, null, null);
                                        TransferDatabase db = new TransferDatabase();
                                        db.deleteByColumn("_path", item.name);
                                        itemList.add(item);
                                    }
                                }
                                // Back on the main thread the action mode is closed, the selection
                                // cleared and the list reloaded, which runs the background query
                                // again.
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishActionMode();
                                        adapter.clearSelection();
                                        loadHistory();
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    public void updateSelectionCount(int count) {
        setActionTitle(getString(R.string._selected, count));
        updateDeleteMenu(count);
    }

    /**
     * actionMode may be null when no selection bar is open, and then there is no menu to update.
     * Delete is enabled only for a count above zero.
     */
    private void updateDeleteMenu(int count) {
        if (actionMode != null) {
            actionMode.getMenu().findItem(R.id.delete).setEnabled(count > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Registers with HistoryActivity only when that is the host; any other host gets no
        // registration.
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).register(this);
        }
        return inflater.inflate(R.layout.recyclerview_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_drawable));
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new UnfinishedAdapter(this);
        recyclerView.setAdapter(adapter);
        // Loading starts once the adapter is set, since the main-thread half of loadHistory writes
        // into it.
        loadHistory();
    }

    private void loadHistory() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferDatabase db = new TransferDatabase();
                // AND binds tighter than OR in SQL, so this matches type 2 rows whose state is -2,
                // -1 or -3. Each pair in the argument array fills one state/type placeholder pair,
                // in order.
                final List<TaskRecord> list = db.queryWhere("_state=? and _type=? or _state=? and _type=? or _state=? and _type=?",
                        new String[] { "-2", "2", "-1", "2", "-3", "2" });

                // Grouping, including the file-exists checks, is done here on the background
                // thread, before the switch to the main thread.
                final ArrayList<Object> sessions = groupByDate(list);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(sessions);
                        adapter.notifyDataSetChanged();
                        // A null result from groupByDate reaches the adapter unchanged and counts
                        // as empty in updateEmptyState.
                        updateEmptyState();
                    }
                });
            }
        });
    }

    public void reload() {
        loadHistory();
    }

    @Override
    protected void trackMultiSelectClick() {
        super.trackMultiSelectClick();
        // selectItem with a null record is called only while the adapter is not already in select
        // mode; HistoryActivity is then told that selection has started.
        if (!adapter.isSelectMode()) {
            adapter.selectItem((TaskRecord) null);
            adapter.notifyDataSetChanged();
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).onSelectionModeStarted();
        }
    }

    protected void onActionModeEnded() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity)activity).onSelectionModeEnded();
        }
    }

    public void updateEmptyState() {
        // A missing adapter, a null list and an empty list all count as empty, and setListEmpty
        // passes the same flag on to the base class.
        boolean empty = adapter == null || adapter.getItems() == null || adapter.getItems().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setListEmpty(empty);
    }

    /**
     * Turns records into a flat list for the adapter: each day's TransferSession header followed
     * by that day's records, with days newest first and records within a day in query order.
     * Records whose file no longer exists on disk are dropped, and null input returns null. For
     * example, keys 100 holding [a, b] and 200 holding [c] give [session 200, c, session 100, a,
     * b].
     */
    public ArrayList<Object> groupByDate(List<TaskRecord> items) {
        if (items == null) {
            return null;
        }
        HashMap<Long, ArrayList<TaskRecord>> dataMap = new HashMap<>();
        for (TaskRecord item : items) {
            if (!new File(item.name).exists()) {
                continue;
            }
            Long dateKey = DateUtils.toDateKey(item.createTime);
            if (dataMap.containsKey(dateKey)) {
                ArrayList<TaskRecord> rootItems = dataMap.get(dateKey);
                rootItems.add(item);
            } else {
                ArrayList<TaskRecord> rootItems = new ArrayList<>();
                rootItems.add(item);
                dataMap.put(dateKey, rootItems);
            }
        }
        ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> entryList = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : dataMap.entrySet()) {
            entryList.add(entry);
        }
        // Newest date first
        Collections.sort(entryList, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareEntries((Map.Entry<Long, ArrayList<TaskRecord>>)obj1, (Map.Entry<Long, ArrayList<TaskRecord>>)obj2);
            }

            // Ascending by day key, with equal keys returning 0; the reverseOrder wrapper turns
            // this into largest key first.
            public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> entry1, Map.Entry<Long, ArrayList<TaskRecord>> entry2) {
                if (entry1 == null) {
                    return -1;
                }
                if (entry2 == null) {
                    return 1;
                }
                if (entry1 == entry2) {
                    return 0;
                }
                if (entry1.getKey() < entry2.getKey()) {
                    return -1;
                } else if (entry1.getKey() > entry2.getKey()) {
                    return 1;
                }
                return 0;
            }
        }));

        final ArrayList<Object> sessions = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : entryList) {
            TransferSession session = new TransferSession();
            session.time = entry.getKey();
            session.items = entry.getValue();
            sessions.add(session);
            // The session and the flat list share the same records: the session holds the day's
            // ArrayList, and the same records are added one by one after the header.
            sessions.addAll(entry.getValue());
        }
        return sessions;
    }
}
