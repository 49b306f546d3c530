/*
 * Shows transfer history grouped by date. Each group is a TransferSession header, then a
 * ProgressItem summary with the record count and summed size, then one Pair row per TaskRecord.
 * The Pair's first value is -2 for the group's last record and 1 for the others, which picks view
 * type 3 or 4. A local selection mode, entered by long click and left through clearSelection,
 * collects records in selectedItems and reports the count to the fragment after each change. Rows
 * in state 2 get a menu to open, delete, share or clear history. Delete and clear remove the
 * database row and the list entry, then regroupItems rebuilds the headers and summaries.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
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
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.ProgressItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.AppHistoryFragment;
import com.lanmevia.shareit.fragment.HistoryListFragment;
import com.lanmevia.shareit.glide.ApkIconModel;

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
import unnamed.ApkUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.MimeTypes2;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class HistoryAdapter2 extends BaseListAdapter implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private HistoryListFragment fragment;
    /**
     * These are the records checked in selection mode; header checkboxes add or remove whole
     * groups here.
     */
    private ArrayList<TaskRecord> selectedItems;
    private boolean selectionMode;

    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * This turns selection mode on even when item is null, so a null argument just enters the mode
     * without selecting anything.
     */
    public void selectItem(TaskRecord item) {
        selectionMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        fragment.notifySelectionChanged(selectedItems.size());
    }

    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        fragment.notifySelectionChanged(selectedItems.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public HistoryAdapter2(HistoryListFragment fragment) {
        this.fragment = fragment;
        selectedItems = new ArrayList<>();
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
        final Object item = getItem(position);
        if (item instanceof TransferSession) {
            // The header date comes from the session's time, formatted in the medium date style
            // for the default locale.
            holder.findTextView(R.id.date).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(((TransferSession) item).time)));
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            // A header's box is checked only when every record of its group is in selectedItems.
            checkBox.setChecked(this.selectedItems.containsAll(((TransferSession) item).items));
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener(this);
        } else if (item instanceof ProgressItem) {
            ProgressItem progressItem = (ProgressItem) item;
            // The summary text uses progress, which groupByDate sets to the record count, and
            // lastUpdate, which it sets to the summed byte size.
            holder.findTextView(R.id.info).setText(fragment.getString(R.string._files_total, progressItem.progress, FileUtils.formatSize(progressItem.lastUpdate)));
        } else {
            Pair<Integer, TaskRecord> pair = (Pair<Integer, TaskRecord>) item;
            final TaskRecord fileItem = pair.second;
            // The hint is hidden when the APK compatibility check passes for the record's path or
            // when the fragment is showing APK type.
            holder.findView(R.id.hint).setVisibility(ApkUtils.isApkCompatibleAsync(fileItem.name) || this.fragment.isApkType() ? View.GONE : View.VISIBLE);
            GlideApp.with(this.fragment).load(new ApkIconModel(fileItem.name)).placeholder(R.mipmap.img_apk).error(R.mipmap.img_apk).into(holder.findImageView(R.id.cover));
            holder.findTextView(R.id.title).setText(fileItem.path);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(fileItem.totalSize));
            ImageView moreBtn = holder.findImageView(R.id.more);
            moreBtn.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            // Only state-2 records get the menu icon and the menu listener; other states show the
            // done icon and have no click handler.
            moreBtn.setImageResource(fileItem.state == 2 ? R.drawable.ic_icon_more_new : R.drawable.ic_icon_done);
            moreBtn.setOnClickListener(fileItem.state == 2 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logContentSelect("Click_History", "HistoryClick_More");
                    showMoreMenu(item, v);
                }
            } : null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(this.selectedItems.contains(fileItem));
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            // The checkbox tag lets onClick toggle the box in selection mode, and the TaskRecord
            // tag lets onClick and onLongClick reach the record.
            holder.getItemView().setTag(R.id.select, checkBox);
            holder.getItemView().setTag(fileItem);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            // Rows whose record is not in state 2 ignore both clicks and long clicks.
            holder.getItemView().setClickable(fileItem.state == 2);
            holder.getItemView().setLongClickable(fileItem.state == 2);
        }
    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {
        // Without a payload this is a full bind; with one, only the hint visibility and the record
        // tag are refreshed, and only on record rows.
        if (payloads == null || payloads.isEmpty()) {
            bindItemView(holder, position);
            return;
        }
        Object item = getItem(position);
        if (item instanceof Pair) {
            TaskRecord fileItem = (TaskRecord) ((Pair) item).second;
            holder.findView(R.id.hint).setVisibility(this.fragment.isApkType() || ApkUtils.isApkCompatibleAsync(fileItem.name) ? View.GONE : View.VISIBLE);
            holder.getItemView().setTag(fileItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    private void showMoreMenu(final Object item, View view) {
        final Pair<Integer, TaskRecord> pair = (Pair<Integer, TaskRecord>) item;
        final TaskRecord fileItem = pair.second;
        PopupMenu popupMenu = new PopupMenu(this.fragment.getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.receive_more_menu, popupMenu.getMenu());
        // Share is hidden for a directory path, or when the parent AppHistoryFragment reports a
        // single selected item.
        boolean singleItemSelected = false;
        MenuItem shareItem = popupMenu.getMenu().findItem(R.id.share);
        Fragment parentFragment = this.fragment.getParentFragment();
        if (parentFragment instanceof AppHistoryFragment) {
            singleItemSelected = ((AppHistoryFragment) parentFragment).isSingleItemSelected();
        }
        if ((shareItem != null && new File(fileItem.name).isDirectory()) || singleItemSelected) {
            shareItem.setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override // android.widget.PopupMenu.OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.open) {
                    // openFile returns true after showing its not-found toast, and the menu click
                    // then returns false; in every other case it returns true.
                    if (openFile(fileItem)) {
                        return false;
                    }
                } else if (menuItem.getItemId() == R.id.delete) {
                    new AlertDialog.Builder(HistoryAdapter2.this.fragment.getActivity()).setTitle(R.string.delete_title).setMessage(R.string.delete_des).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // The database row, list entry and grouping change only when the file
                            // was actually deleted; a failed delete leaves everything as it was.
                            if (FileUtils.deleteFile(new File(((TaskRecord) pair.second).name))) {
                                MediaScannerConnection.scanFile(App.getInstance(), new String[]{((TaskRecord) pair.second).name}, null, null);
                                // Rows are matched by path and by createTime turned into a string,
                                // the same pair used in showClearHistoryDialog.
                                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{fileItem.name, ""+fileItem.createTime});
                                HistoryAdapter2.this.getItems().remove(item);
                                regroupItems();
                                HistoryAdapter2.this.fragment.setNeedsReload(false);
                                HistoryAdapter2.this.fragment.notifyHostRefresh();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).show();
                } else if (menuItem.getItemId() == R.id.share) {
                    // This is the same record as the enclosing fileItem, read again from the pair.
                    TaskRecord fileItem = (TaskRecord) ((Pair) item).second;
                    File filePath = new File(fileItem.name);
                    if (!filePath.exists()) {
                        // The 0 passed is Toast.LENGTH_SHORT.
                        Toast.makeText(HistoryAdapter2.this.fragment.getActivity(), HistoryAdapter2.this.fragment.getString(R.string.file_no_found), 0).show();
                        return false;
                    }
                    ArrayList<String> filePaths = new ArrayList<>();
                    filePaths.add(filePath.getAbsolutePath());
                    ShareIntents.shareMultipleFiles(HistoryAdapter2.this.fragment.getActivity(), filePaths, MimeTypes2.getMimeType(filePath));
                } else if (menuItem.getItemId() == R.id.clear_history) {
                    showClearHistoryDialog(fileItem, item);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Clearing history removes only the database row and the list entry; the file on disk is left
     * in place. It then leaves selection mode and tells the host about the update.
     */
    private void showClearHistoryDialog(final TaskRecord item, final Object object) {
        new AlertDialog.Builder(this.fragment.getActivity()).setTitle(R.string.clear_history_title).setMessage(R.string.clear_history_des).setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{item.name, ""+item.createTime});
                HistoryAdapter2.this.getItems().remove(object);
                regroupItems();
                HistoryAdapter2.this.fragment.setNeedsReload(false);
                HistoryAdapter2.this.fragment.notifyHostRefresh();
                HistoryAdapter2.this.clearSelection();
                HistoryAdapter2.this.fragment.notifyHostUpdated();
            }
        }).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).show();
    }

    /**
     * Returns true when the file is missing, after showing a toast; otherwise it passes the
     * absolute path to the fragment's installApk and returns false.
     */
    private boolean openFile(TaskRecord fileItem) {
        File filePath = new File(fileItem.name);
        if (!filePath.exists()) {
            Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.file_no_found), 0).show();
            return true;
        }
        this.fragment.installApk(filePath.getAbsolutePath());
        return false;
    }

    /**
     * Recomputes the grouping after a record has been removed from the list.
     */
    private void regroupItems() {
        this.fragment.updateEmptyState();
        List<Object> items = this.getItems();
        if (items == null) {
            return;
        }

        // Everything that is not a Pair is a header or summary built earlier. Removing them leaves
        // only record rows for groupByDate to regroup.
        List<Object> values = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof Pair)) {
                values.add(item);
            }
        }
        items.removeAll(values);

        groupByDate(items);
        this.fragment.updateEmptyState();
    }

    // Rebuilds the list as a date header, a summary row and the file rows for each date, newest first.
    private void groupByDate(List list) {
        if (list != null && !list.isEmpty()) {
            // Records are bucketed by dateKey in list order, so a group keeps the order its
            // records had in the list.
            Map<Long, ArrayList<TaskRecord>> dateMap = new HashMap<>();
            for (Pair<Integer, TaskRecord> pair : (List<Pair<Integer, TaskRecord>>) list) {
                TaskRecord item = pair.second;
                if (dateMap.containsKey(item.dateKey)) {
                    ArrayList<TaskRecord> values = dateMap.get(item.dateKey);
                    values.add(item);
                } else {
                    ArrayList<TaskRecord> values = new ArrayList<>();
                    values.add(item);
                    dateMap.put(item.dateKey, values);
                }
            }

            List dateList = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : dateMap.entrySet()) {
                dateList.add(entry);
            }
            // The comparator orders keys ascending, and reverseOrder flips it to descending. For
            // example, dateKeys 100, 300 and 200 give groups 300, 200, 100. The null checks never
            // trigger here, since entrySet gives no null entries.
            Collections.sort(dateList, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<TaskRecord>>>() {
                @Override
                public int compare(Map.Entry<Long, ArrayList<TaskRecord>> l, Map.Entry<Long, ArrayList<TaskRecord>> r) {
                    return compareEntries(l, r);
                }

                public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> l, Map.Entry<Long, ArrayList<TaskRecord>> r) {
                    if (l == null) {
                        return -1;
                    }
                    if (r == null) {
                        return 1;
                    }
                    if (l == r) {
                        return 0;
                    }
                    if (l.getKey() < r.getKey()) {
                        return -1;
                    }
                    if (l.getKey() > r.getKey()) {
                        return 1;
                    }
                    return 0;
                }
            }));

            List items = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : (ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>>) dateList) {
                TransferSession transferSession = new TransferSession();
                transferSession.time = entry.getKey();
                transferSession.items = entry.getValue();
                items.add(transferSession);
                ArrayList<TaskRecord> sessionItems = entry.getValue();
                ArrayList<TaskRecord> dataItems = new ArrayList<>();
                for (TaskRecord task : sessionItems) {
                    dataItems.add(task);
                }
                if (dataItems.size() > 0) {
                    ProgressItem progressItem = new ProgressItem();
                    progressItem.progress = dataItems.size();
                    // The summary's totalSize holds the group's dateKey, not a byte size; the byte
                    // total goes into lastUpdate.
                    progressItem.totalSize = dataItems.get(0).dateKey;
                    long totalSize = 0;
                    for (TaskRecord item : dataItems) {
                        totalSize += item.totalSize;
                    }
                    progressItem.lastUpdate = totalSize;
                    items.add(progressItem);
                    for (TaskRecord item : dataItems) {
                        // The last record of a group gets -2 and the others get 1. For example,
                        // three records give 1, 1, -2, which getItemViewType maps to types 4, 4,
                        // 3.
                        if (dataItems.indexOf(item) == dataItems.size() - 1) {
                            items.add(Pair.create(-2, item));
                        } else {
                            items.add(Pair.create(1, item));
                        }
                    }
                }
            }
            setItems(items);
        }
        // This runs even when the list is null or empty, when nothing is rebuilt.
        this.notifyDataSetChanged();
    }

    public CommonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_header_item, parent, false));
        } else if (viewType == 2) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_header, parent, false));
        } else if (viewType == 3) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_3_all, parent, false));
        } else {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_2_all, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof ProgressItem) {
            return 0;
        }
        if (item instanceof TransferSession) {
            return 2;
        }
        // Anything that is not a summary or a header is taken to be a Pair; -2 marks a group's
        // last record.
        if (((Integer) ((Pair) item).first).intValue() == -2) {
            return 3;
        }
        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag();
        // All of the group's records are removed first and added back only if the box is checked.
        // This keeps the group all-or-none without adding its records twice.
        if (obj instanceof TransferSession) {
            TransferSession session = (TransferSession) obj;
            selectedItems.removeAll(session.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(session.items);
            }
            notifyDataSetChanged();
            this.fragment.notifySelectionChanged(selectedItems.size());
        } else {
            TaskRecord item = (TaskRecord) obj;
            if (isChecked) {
                selectedItems.add(item);
            } else {
                // ArrayList.remove drops the first element equal to item.
                selectedItems.remove(item);
            }
            notifyDataSetChanged();
            this.fragment.notifySelectionChanged(selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // In selection mode a row click toggles the row's checkbox; otherwise it opens the
        // record's file unless the record is in state 1.
        if (selectionMode) {
            Object tag = v.getTag(R.id.select);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
            }
        } else {
            Object tag = v.getTag();
            if (tag instanceof TaskRecord) {
                TaskRecord item = (TaskRecord) tag;
                if (item.state == 1) {
                    return;
                }
                openFile(item);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false in selection mode leaves the long click unhandled. Otherwise the host is
        // cleared, this row's record is selected, and all rows rebind to show their checkboxes.
        if (selectionMode) {
            return false;
        }

        fragment.notifyHostClear();
        selectItem((TaskRecord) v.getTag());
        notifyDataSetChanged();
        return true;
    }
}
