/*
 * Shows the transfer history as a list grouped by date, and lets the user open, share, delete or
 * clear records, either one at a time or through a multi-select mode. The flat item list mixes
 * four kinds of rows: TransferSession date headers, ProgressItem count and size summaries, and
 * Pair-wrapped TaskRecords whose first value tags the layout. rebuildHistory strips the header
 * rows and groupByDate rebuilds them, so groupByDate must only ever see Pair rows. Selection state
 * lives in selectMode and selectedItems. Each change to it is reported to the HistoryFragment
 * through notifySelectionChanged with the new count.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.ProgressItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.HistoryFragment;
import com.lanmevia.shareit.fragment.HistoryFragment3;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.AnalyticsLogger;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.MimeTypes2;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class HistoryAdapter extends BaseListAdapter implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private HistoryFragment fragment;

    /**
     * True while the list shows checkboxes instead of the per-row menu button. It is set by
     * selectItem and reset only by clearSelection.
     */
    private boolean selectMode;

    /**
     * Records the user has ticked, shared with the fragment through getSelectedItems. Session
     * checkboxes add or remove a whole group of records at once.
     */
    private ArrayList<TaskRecord> selectedItems;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Enters select mode even when record is null, so a caller can open select mode with nothing
     * ticked. The fragment is told the new count. The list itself is not redrawn here; onLongClick
     * calls notifyDataSetChanged afterwards.
     */
    public void selectItem(TaskRecord record) {
        selectMode = true;
        if (record != null)
            selectedItems.add(record);
        fragment.notifySelectionChanged(selectedItems.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void clearSelection() {
        selectMode = false;
        selectedItems.clear();
        fragment.notifySelectionChanged(selectedItems.size());
    }

    public HistoryAdapter(HistoryFragment fragment) {
        this.fragment = fragment;
        selectedItems = new ArrayList<>();
    }

    @Override
    protected void bindItemView(final CommonViewHolder holder, final int position) {
        Object object = getItem(position);
        if (object instanceof TransferSession) {
            // The session time is the group's date key, which is treated as epoch milliseconds and
            // shown in the default locale's medium date format.
            holder.findTextView(R.id.date).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(((TransferSession) object).time)));
            CheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The listener is detached before setChecked so that a recycled checkbox does not fire
            // onCheckedChanged with the previous row's tag.
            checkBox.setOnCheckedChangeListener(null);
            // A date header shows as ticked only when every record of its group is in
            // selectedItems.
            checkBox.setChecked(selectedItems.containsAll(((TransferSession) object).items));
            checkBox.setTag(object);//transferSession
            checkBox.setOnCheckedChangeListener(HistoryAdapter.this);
        } else if (object instanceof ProgressItem) {
            // In the summary row, progress holds the record count and lastUpdate holds the summed
            // byte size; groupByDate fills both.
            holder.findTextView(R.id.info).setText(fragment.getString(R.string._files_total, ((ProgressItem) object).progress, FileUtils.formatSize(((ProgressItem) object).lastUpdate)));
        } else {
            final TaskRecord record = (TaskRecord) ((Pair) object).second;
            final ImageView imageView = holder.findImageView(R.id.cover);
            final File file = new File(record.name);
            // Only video files get a thumbnail, and only while the fragment is active, so Glide is
            // not started for a fragment that has gone away.
            if (FileTypeUtils.isVideo(record.name) && fragment.isActive()) {
                GlideApp.with(fragment)
                        .load(Uri.fromFile(file))
                        .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))})
                        .placeholder(R.mipmap.icon_video_rect)
                        .error(R.mipmap.icon_video_rect)
                        .into(imageView);
            } else {
                // Cancels any pending Glide load and blanks the image, so a recycled row does not
                // keep the previous video's thumbnail.
                GlideApp.with(imageView.getContext().getApplicationContext()).clear(imageView);
                imageView.setImageDrawable(null);
            }
            holder.findTextView(R.id.title).setText(record.path);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(record.totalSize));

            ImageView moreButton = holder.findImageView(R.id.more);
            moreButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            // Only records in state 2 get the menu button and a click listener; other states show
            // the done icon and do nothing when tapped.
            moreButton.setImageResource(record.state == 2 ? R.drawable.ic_icon_more_new : R.drawable.ic_icon_done);
            moreButton.setOnClickListener(record.state != 2 ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AnalyticsLogger.logContentSelect("Click_History", "HistoryClick_More");

                    showItemMenu(object, view);
                }
            });

            CheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedItems.contains(record));
            checkBox.setTag(record);
            checkBox.setOnCheckedChangeListener(HistoryAdapter.this);

            // The row carries its record as its tag and its checkbox under R.id.select; onClick
            // and onLongClick read both back.
            holder.getItemView().setTag(record);
            holder.getItemView().setTag(R.id.select, checkBox);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            // Rows that are not in state 2 ignore clicks and long clicks, so they can be neither
            // opened nor selected from the row.
            holder.getItemView().setClickable(record.state == 2);
            holder.getItemView().setLongClickable(record.state == 2);
        }
    }

    /**
     * Builds the per-record popup menu; object must be the Pair row, because the delete and clear
     * actions remove that exact object from the item list.
     */
    private void showItemMenu(final Object object, View anchor) {
        final Pair pair = (Pair) object;
        final TaskRecord record = (TaskRecord) pair.second;
        PopupMenu menu = new PopupMenu(fragment.getActivity(), anchor);
        menu.getMenuInflater().inflate(R.menu.receive_more_menu, menu.getMenu());
        MenuItem menuItem = menu.getMenu().findItem(R.id.share);

        boolean singleSelected = false;
        Fragment typeThreeFragment = fragment.getParentFragment();
        if (typeThreeFragment instanceof HistoryFragment3) {
            singleSelected = ((HistoryFragment3) typeThreeFragment).isSingleSelected();
        }

        // Share is hidden for directories, and also whenever a HistoryFragment3 parent reports
        // that it is in single-selection mode.
        if ((menuItem != null && new File(record.name).isDirectory()) || singleSelected) {
            menuItem.setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.open) {
                    // openFile returns true when the file is missing, after its toast has been
                    // shown; that makes the listener report the click as unhandled.
                    if (openFile(record)) return false;
                } else if (menuItem.getItemId() == R.id.delete) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(R.string.delete_title)
                            .setMessage(R.string.delete_des)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The database row and the list entry are removed only when
                                    // the file deletion succeeds. If it fails, the dialog just
                                    // closes and the list stays as it was.
                                    if (FileUtils.deleteFile(new File(((TaskRecord) pair.second).name))) {

                                        // Rescans the deleted path so the media store stops
                                        // listing the file.
                                        MediaScannerConnection.scanFile(App.getInstance(), new String[]{((TaskRecord) pair.second).name}, null, null);

                                        // Rows are matched on both path and creation time, so
                                        // other transfers of the same path keep their history. The
                                        // time is passed as a string selection argument.
                                        new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, "" + record.createTime});
                                        getItems().remove(object);

                                        // After the row is removed, the headers and summaries are
                                        // rebuilt, so a group that became empty loses its header
                                        // and the remaining counts and sizes are correct.
                                        rebuildHistory();
                                        fragment.setAutoRefresh(false);
                                        fragment.refreshHistory();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else if (menuItem.getItemId() == R.id.share) {
                    final TaskRecord record = (TaskRecord) ((Pair) object).second;
                    File file = new File(record.name);
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    ArrayList<String> files = new ArrayList<>();
                    files.add(file.getAbsolutePath());
                    ShareIntents.shareMultipleFiles(fragment.getActivity(), files, MimeTypes2.getMimeType(file));
                } else if (menuItem.getItemId() == R.id.clear_history) {
                    confirmClearHistory(record, object);
                }
                return true;
            }
        });

        menu.show();
    }

    /**
     * Unlike delete, this removes only the history row and leaves the file on disk. It also leaves
     * select mode and asks the parent fragment to refresh.
     */
    private void confirmClearHistory(final TaskRecord record, final Object object) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.clear_history_title)
                .setMessage(R.string.clear_history_des)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, "" + record.createTime});
                        getItems().remove(object);

                        rebuildHistory();

                        fragment.setAutoRefresh(false);
                        fragment.refreshHistory();

                        clearSelection();

                        fragment.notifyParentRefresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Returns true when the file no longer exists, after showing a toast; otherwise it hands the
     * file to an app chooser and returns false.
     */
    private boolean openFile(TaskRecord record) {
        if (!(new File(record.name).exists())) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }

        ShareIntents.chooseAppToOpen(fragment.getActivity(), new File(record.name));

        return false;
    }

    /**
     * The empty view is updated both before and after the rebuild, so it reflects the list while
     * the headers are stripped and again once the grouping is done.
     */
    private void rebuildHistory() {
        fragment.updateEmptyView();

        //1.remove headers
        final List<Object> items = getItems();
        if (items == null) return;

        ArrayList<Object> removed = new ArrayList<>();
        // Only Pair rows are real records; every session header and summary row is dropped here so
        // that groupByDate can rebuild them.
        for (Object object : items) {
            if (!(object instanceof Pair))
                removed.add(object);
        }
        items.removeAll(removed);

        //2.group records
        groupByDate(items);

        fragment.updateEmptyView();
    }

    /**
     * Groups the records by their date key, newest first, adding a session header
     * and a count/size summary before each group.
     *
     * @param datas
     */
    private void groupByDate(List<Object> datas) {
        if (datas == null || datas.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        HashMap<Long, ArrayList<TaskRecord>> result = new HashMap<>();
        // Every element is cast to Pair here, so the list must hold only record rows, which
        // rebuildHistory guarantees.
        for (Pair pair : (List<Pair>) (List) datas) {
            TaskRecord item = (TaskRecord) pair.second;
            if (result.containsKey(item.dateKey)) {
                result.get(item.dateKey).add(item);
            } else {
                ArrayList<TaskRecord> group = new ArrayList<>();
                group.add(item);
                result.put(item.dateKey, group);
            }
        }
        ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> entries = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : result.entrySet()) {
            entries.add(entry);
        }
        // The comparator orders by key ascending, and reverseOrder flips it. For example, keys
        // 100, 300 and 200 come out as 300, 200, 100.
        Collections.sort(entries, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<Long, ArrayList<TaskRecord>>) o1, (Map.Entry<Long, ArrayList<TaskRecord>>) o2);
            }

            public int compareEntries(Map.Entry<Long, ArrayList<TaskRecord>> a, Map.Entry<Long, ArrayList<TaskRecord>> b) {
                // The null checks and the identity check come before the key comparison, so two
                // distinct entries are compared only by their Long keys.
                if (a == null)
                    return -1;
                if (b == null)
                    return 1;
                if (a == b)
                    return 0;
                if (a.getKey() < b.getKey())
                    return -1;
                if (a.getKey() > b.getKey())
                    return 1;
                return 0;
            }
        }));

        ArrayList<Object> gatheredList = new ArrayList<>();
        // Each group becomes a TransferSession header, then a ProgressItem summary, then its
        // record rows. All rows are emitted in the order the records were first met in the input.
        for (Map.Entry<Long, ArrayList<TaskRecord>> entry : entries) {
            TransferSession session = new TransferSession();
            session.time = entry.getKey();
            session.items = entry.getValue();
            gatheredList.add(session);

            ArrayList<TaskRecord> taskRecords = new ArrayList<>();
            Iterator<TaskRecord> recordIterator = entry.getValue().iterator();
            while (recordIterator.hasNext()) {
                taskRecords.add(recordIterator.next());
            }
            if (taskRecords.size() > 0) {
                ProgressItem progressItem = new ProgressItem();
                progressItem.progress = taskRecords.size();
                // The summary's totalSize field is filled with the group's date key, and the byte
                // total goes into lastUpdate.
                progressItem.totalSize = taskRecords.get(0).dateKey;

                long size = 0L;
                for (TaskRecord record : taskRecords) {
                    size += record.totalSize;
                }
                progressItem.lastUpdate = size;

                gatheredList.add(progressItem);

                // the last record of a group is marked with -2 so it gets its own layout
                for (TaskRecord taskRecord : taskRecords) {
                    // For a group of three records, the tags come out as 1, 1, -2. getItemViewType
                    // turns -2 into view type 3.
                    if (taskRecords.indexOf(taskRecord) == taskRecords.size() - 1) {
                        gatheredList.add(Pair.create(-2, taskRecord));
                    } else {
                        gatheredList.add(Pair.create(1, taskRecord));
                    }
                }
            }
        }
        // The grouped list replaces the adapter's items wholesale, so any list obtained earlier
        // through getItems is no longer the one on display.
        setItems(gatheredList);

        notifyDataSetChanged();
    }

    /**
     * The view type values come from getItemViewType: 0 for the summary, 2 for the date header, 3
     * for a group's last record, and any other value for the remaining records.
     */
    public CommonViewHolder createItemHolder(ViewGroup viewGroup, int type) {
        if (type == 0) {
            return new CommonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_header_item, viewGroup, false));
        } else if (type == 2) {
            return new CommonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_header, viewGroup, false));
        } else if (type == 3) {
            return new CommonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_3_all, viewGroup, false));
        } else {
            return new CommonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_2_all, viewGroup, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        if (item instanceof ProgressItem) {
            return 0;
        } else if (item instanceof TransferSession) {
            return 2;
        } else if (((Integer) ((Pair) item).first) == -2) {
            return 3;
        }
        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Object object = compoundButton.getTag();
        if (object instanceof TransferSession) {
            TransferSession session = ((TransferSession) object);
            // The whole group is removed first, then added back if the box is ticked. This way
            // re-ticking a partly selected group leaves no duplicates in selectedItems.
            selectedItems.removeAll(session.items);
            // A full redraw keeps each record checkbox and the header's containsAll state in step
            // with the list.
            notifyDataSetChanged();

            if (b)
                selectedItems.addAll(session.items);

            notifyDataSetChanged();
            fragment.notifySelectionChanged(selectedItems.size());
        } else {
            //object instanceof TaskRecord
            TaskRecord record = ((TaskRecord) object);
            if (b)
                selectedItems.add(record);
            else selectedItems.remove(record);

            notifyDataSetChanged();
            fragment.notifySelectionChanged(selectedItems.size());
        }
    }

    /**
     * In select mode, a row tap toggles its checkbox, which goes through onCheckedChanged.
     * Otherwise the tap opens the record's file unless the record is in state 1.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (selectMode) {
            Object object = v.getTag(R.id.select);
            if (object instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) object).toggle();
            }
        } else {
            Object object = v.getTag();
            if (object instanceof TaskRecord) {
                TaskRecord record = (TaskRecord) object;
                if (record.state == 1)
                    return;

                openFile(record);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false in select mode leaves the long click unconsumed instead of starting a
        // second selection.
        if (selectMode) {
            return false;
        }
        fragment.notifyParentUpdated();
        selectItem((TaskRecord) v.getTag());
        notifyDataSetChanged();
        return true;
    }
}
