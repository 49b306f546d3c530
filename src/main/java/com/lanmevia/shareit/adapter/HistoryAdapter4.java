/*
 * Shows transfer history grouped by day and lets the user select, open, share, delete or forget
 * records. The list holds three kinds of item: a TransferSession date header, a ProgressItem
 * summary with the day's file count and total size, and a Pair whose second is the TaskRecord and
 * whose first is -2 for the last record of its day. getItemViewType maps these to view types 2, 0,
 * and 3 or 4, and createHolder picks a layout for each type. A long press enters selection mode;
 * after that, taps toggle checkboxes, selectedItems collects records and each change is reported
 * to the fragment as a count. Outside selection mode a tap opens the record. Deleting or clearing
 * a record removes it from the database and the list, and refreshList then regroups the rest.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.OpenDirActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.ProgressItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.HistoryFragment5;
import com.lanmevia.shareit.fragment.HistoryListFragment3;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.AnalyticsLogger;
import unnamed.FileUtils;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class HistoryAdapter4 extends BaseListAdapter implements
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Host fragment: it receives selection counts and refresh requests and supplies the activity,
     * strings and empty view.
     */
    private HistoryListFragment3 fragment;
    /**
     * Selected records, matched with equals; a day's checkbox shows checked when all of its
     * records are in here.
     */
    private ArrayList<TaskRecord> selectedItems;
    /**
     * While true, checkboxes show, "more" buttons hide, and taps toggle selection instead of
     * opening.
     */
    private boolean selectionMode;

    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    public void addSelectedItem(TaskRecord item) {
        // Selection mode starts even when item is null, so a caller can enter it without selecting
        // anything; the count is reported either way.
        selectionMode = true;
        if (null != item) {
            selectedItems.add(item);
        }
        fragment.notifyParentItemSelected(selectedItems.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void clearSelection() {
        // Leaves selection mode and reports a count of zero; no rows are rebound here.
        selectionMode = false;
        selectedItems.clear();
        fragment.notifyParentItemSelected(selectedItems.size());
    }

    public HistoryAdapter4(HistoryListFragment3 fragment) {
        this.fragment = fragment;
        this.selectedItems = new ArrayList<>();
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int i) {
        Object o = getItem(i);
        if (o instanceof TransferSession) {
            TransferSession session = (TransferSession) o;
            // session.time holds the day key, read as epoch milliseconds and shown as a medium
            // date in the default locale.
            holder.findTextView(R.id.date).setText(DateFormat.getDateInstance(DateFormat.MEDIUM,
                    Locale.getDefault()).format(new Date(session.time)));
            AppCompatCheckBox checkBox = holder.findView(R.id.select);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            // The day checkbox is checked only when every record of that day is selected.
            checkBox.setChecked(selectedItems.containsAll(session.items));
            // Tagging with the session makes onCheckedChanged select or clear the whole day at
            // once.
            checkBox.setTag(o);
            checkBox.setOnCheckedChangeListener(this);
        } else if (o instanceof ProgressItem) {
            ProgressItem progressItem = (ProgressItem) o;
            // Summary row: progress holds the record count and lastUpdate holds the summed size of
            // the day's records, both set in groupByDate.
            holder.findTextView(R.id.info).setText(fragment.getString(
                    R.string._files_total, progressItem.progress,
                    FileUtils.formatSize(progressItem.lastUpdate)
            ));
        } else {
            final Pair<Integer, TaskRecord> item = (Pair<Integer, TaskRecord>) o;
            TaskRecord task = item.second;
            ImageView cover = holder.findImageView(R.id.cover);
            File f = new File(task.name);
            // A missing path also gets the folder icon, since only an existing non-directory gets
            // the file icon.
            if (f.exists() && !f.isDirectory()) {
                cover.setImageResource(R.mipmap.img_file1);
            } else {
                cover.setImageResource(R.mipmap.img_folder);
            }
            holder.findTextView(R.id.title).setText(task.path);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(task.totalSize));
            ImageView more = holder.findImageView(R.id.more);
            more.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            // Only records with state 2 get the more icon and a menu; all others show the done
            // icon and have no click listener.
            more.setImageResource(task.state == 2 ?
                    R.drawable.ic_icon_more_new : R.drawable.ic_icon_done);
            more.setOnClickListener(task.state == 2 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logContentSelect("Click_History", "HistoryClick_More");
                    showMoreMenu(item, v);
                }
            } : null);
            AppCompatCheckBox checkBox = holder.findView(R.id.select);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The listener is detached before setChecked so that rebinding does not fire
            // onCheckedChanged and change selectedItems.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedItems.contains(task));
            checkBox.setTag(task);
            checkBox.setOnCheckedChangeListener(this);
            // The plain tag is read by onClick and onLongClick, and the R.id.select tag lets
            // onClick toggle the checkbox.
            holder.getItemView().setTag(task);
            holder.getItemView().setTag(R.id.select, checkBox);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            // Only records in state 2 react to taps and long presses.
            holder.getItemView().setClickable(task.state == 2);
            holder.getItemView().setLongClickable(task.state == 2);
        }
    }

    private void showMoreMenu(final Object o, View anchor) {
        final Pair<Integer, TaskRecord> item = (Pair<Integer, TaskRecord>) o;
        final TaskRecord task = item.second;
        // The menu is anchored to the tapped more button.
        PopupMenu menu = new PopupMenu(fragment.getActivity(), anchor);
        menu.getMenuInflater().inflate(R.menu.receive_more_menu, menu.getMenu());
        MenuItem item1 = menu.getMenu().findItem(R.id.share);
        Fragment fragment1 = fragment.getParentFragment();
        boolean shareBlocked = fragment1 instanceof HistoryFragment5 && ((HistoryFragment5) fragment1).isShareBlocked();
        // Share is hidden for directories, and also whenever the parent HistoryFragment5 reports
        // sharing as blocked.
        if (item1 != null && new File(task.name).isDirectory() || shareBlocked) {
            item1.setVisible(false);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.open) {
                    // openItem returns true only for a missing file, so in that case the handler
                    // shows a toast and returns false.
                    if (openItem(task)) {
                        return false;
                    }
                } else if (menuItem.getItemId() == R.id.delete) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(R.string.delete_title)
                            .setMessage(R.string.delete_des)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The database row, the list and the history are changed only
                                    // if the file deletion succeeds; the scan lets the media index
                                    // notice that the path is gone.
                                    if (FileUtils.deleteFile(new File(item.second.name))) {
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{item.second.name}, null, null);
                                        // Rows are matched on both path and creation time, so
                                        // other records for the same path are kept.
                                        new TransferDatabase().deleteWhere("_path=? and _date=?",
                                                new String[]{task.name, "" + task.createTime});
                                        // Removes the pair, then refreshList regroups so the day's
                                        // header and summary match the new counts.
                                        getItems().remove(o);
                                        refreshList();
                                        fragment.setAutoRefresh(false);
                                        fragment.notifyHistoryRequest();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                } else if (menuItem.getItemId() == R.id.share) {
                    TaskRecord task = ((Pair<Integer, TaskRecord>) o).second;
                    File f = new File(task.name);
                    if (!f.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Shares the single file with a wildcard MIME type.
                    ArrayList<String> fList = new ArrayList<>();
                    fList.add(f.getAbsolutePath());
                    ShareIntents.shareMultipleFiles(fragment.getActivity(), fList, "*/*");
                } else if (menuItem.getItemId() == R.id.clear_history) {
                    // Clearing removes only the history record; the file itself stays on disk.
                    confirmClearHistory(task, o);
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Works like delete but leaves the file alone: it removes the database row, drops the item and
     * regroups the list. It then also leaves selection mode and asks the parent to refresh.
     */
    private void confirmClearHistory(final TaskRecord task, final Object o) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.clear_history_title)
                .setMessage(R.string.clear_history_des)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new TransferDatabase().deleteWhere("_path=? and _date=?",
                                new String[]{task.name, "" + task.createTime});
                        getItems().remove(o);
                        refreshList();
                        fragment.setAutoRefresh(false);
                        fragment.notifyHistoryRequest();
                        clearSelection();
                        fragment.notifyParentRefresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private boolean openItem(TaskRecord task) {
        File f = new File(task.name);
        // Returns true only for a missing file, after the toast; directories open in
        // OpenDirActivity and files go to an app chooser, and both of those return false.
        if (!f.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (f.isDirectory()) {
            fragment.startActivity(new Intent(fragment.getActivity(), OpenDirActivity.class)
                    .putExtra("path", f.getAbsolutePath()));
        } else {
            ShareIntents.chooseAppToOpen(fragment.getActivity(), new File(task.name));
        }
        return false;
    }

    private void refreshList() {
        fragment.updateEmptyView();
        List<Object> list = getItems();
        if (list == null) {
            return;
        }
        // Header and summary rows are stripped, because groupByDate casts every remaining item to
        // a Pair.
        List<Object> bad = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Pair) {
                continue;
            }
            bad.add(o);
        }
        list.removeAll(bad);

        groupByDate(list);

        fragment.updateEmptyView();
    }

    // Rebuilds the list as a date header, a summary row and the records for each date, newest date first.
    private void groupByDate(List<Object> saveItems) {
        // A null or empty list keeps the current items, but the view is still notified.
        if (null != saveItems && !saveItems.isEmpty()) {

            // Records are bucketed by dateKey and keep their incoming order within each day.
            Map<Long, ArrayList<TaskRecord>> datesMap = new HashMap<>();
            for (Pair<Integer, TaskRecord> item : (List<Pair<Integer, TaskRecord>>) (List<?>) saveItems) {
                if (datesMap.containsKey(item.second.dateKey)) {
                    datesMap.get(item.second.dateKey).add(item.second);
                } else {
                    ArrayList<TaskRecord> sub = new ArrayList<>();
                    sub.add(item.second);
                    datesMap.put(item.second.dateKey, sub);
                }
            }

            ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> entries = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : datesMap.entrySet()) {
                entries.add(entry);
            }

            // reverseOrder over an ascending key comparison puts the newest day key first.
            Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<TaskRecord>>>() {

                @Override
                public int compare(Map.Entry<Long, ArrayList<TaskRecord>> first, Map.Entry<Long, ArrayList<TaskRecord>> second) {
                    return compareEntries(first, second);
                }

                public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> first, Map.Entry<Long, ArrayList<TaskRecord>> second) {
                    if (first == null) {
                        return -1;
                    } else if (second == null) {
                        return 1;
                    } else if (first == second) {
                        return 0;
                    } else if (first.getKey() < second.getKey()) {
                        return -1;
                    } else if (first.getKey() > second.getKey()) {
                        return 1;
                    }

                    return 0;
                }
            }));

            // With day 100 holding a (10 bytes) and b (20 bytes) and day 200 holding c (5 bytes),
            // results become session 200, summary (1, 5), Pair(-2, c), session 100, summary (2,
            // 30), Pair(1, a), Pair(-2, b).
            List<Object> results = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : entries) {
                TransferSession session = new TransferSession();
                session.time = entry.getKey();
                session.items = entry.getValue();
                results.add(session);
                List<TaskRecord> subItems = entry.getValue();
                List<Object> subList = new ArrayList<>();
                for (TaskRecord item : subItems) {
                    subList.add(item);
                }
                if (subList.size() > 0) {
                    ProgressItem progressItem = new ProgressItem();
                    progressItem.progress = subList.size();
                    // The summary's totalSize field stores the day key, and the summed size goes
                    // in lastUpdate.
                    progressItem.totalSize = ((TaskRecord) subList.get(0)).dateKey;
                    long totalSize = 0;
                    for (Object o : subList) {
                        totalSize += ((TaskRecord) o).totalSize;
                    }
                    progressItem.lastUpdate = totalSize;
                    results.add(progressItem);
                    for (Object o : subList) {
                        // The last record of a day is tagged -2, which getItemViewType turns into
                        // view type 3 with its own layout; the others get 1 and view type 4.
                        if (subList.indexOf(o) == subList.size() - 1) {
                            results.add(Pair.create(-2, (TaskRecord) o));
                        } else {
                            results.add(Pair.create(1, (TaskRecord) o));
                        }
                    }
                }
            }

            setItems(results);
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // Type 0 is the summary, 2 the date header, 3 the last record of a day, and any other type
        // a regular record.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_header_item,
                    parent, false);
            return new CommonViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_header,
                    parent, false);
            return new CommonViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_3_all,
                    parent, false);
            return new CommonViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_2_all,
                    parent, false);
            return new CommonViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if (object instanceof ProgressItem) {
            return 0;
        } else if (object instanceof TransferSession) {
            return 2;
        }

        // Anything other than a summary or a date header is taken to be a record Pair.
        Pair<Integer, TaskRecord> pair = (Pair<Integer, TaskRecord>) object;

        if (pair.first == -2) {
            return 3;
        }
        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object o = buttonView.getTag();
        if (o instanceof TransferSession) {
            TransferSession session = (TransferSession) o;
            // Removing first stops a day's records from being added twice if it is checked again;
            // checking then adds all of them, and unchecking leaves them removed. The rebind makes
            // each record checkbox match.
            selectedItems.removeAll(session.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(session.items);
            }
            notifyDataSetChanged();
            fragment.notifyParentItemSelected(selectedItems.size());
        } else {
            // A record checkbox adds or removes just its own TaskRecord, and the rebind updates
            // the day checkbox above it.
            TaskRecord task = (TaskRecord) buttonView.getTag();
            if (isChecked) {
                selectedItems.add(task);
            } else {
                selectedItems.remove(task);
            }
            notifyDataSetChanged();
            fragment.notifyParentItemSelected(selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // In selection mode a tap only toggles the row's checkbox, and onCheckedChanged updates
        // selectedItems.
        if (selectionMode) {
            Object select = v.getTag(R.id.select);
            if (select instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) select).toggle();
            }
        } else {
            Object o = v.getTag();
            if (o instanceof TaskRecord) {
                TaskRecord task = (TaskRecord) o;
                // Records in state 1 are not opened when tapped.
                if (task.state == 1) {
                    return;
                }
                openItem(task);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false in selection mode leaves the long press unconsumed.
        if (selectionMode) {
            return false;
        }
        // The parent is told first; the pressed record then becomes the first selection, and the
        // rebind shows the checkboxes.
        fragment.notifyParentSelectionChanged();
        addSelectedItem((TaskRecord) v.getTag());
        notifyDataSetChanged();
        return true;
    }
}
