/*
 * Shows transfer history as one flat RecyclerView list that mixes three kinds of entries: a
 * TransferSession header per date group, a ProgressItem summary row, and a Pair<Integer,
 * TaskRecord> row per record, each with its own view type and layout. groupByDate builds that list
 * from record Pairs, and rebuildList strips the headers and regroups after a record is deleted or
 * cleared. A long-press enters select mode, where checkboxes add TaskRecords to selectedItems and
 * each change is reported to the owning HistoryListFragment4 through onSelectionChanged. Outside
 * select mode, tapping a record opens it, and its more button offers open, delete, share and
 * clear-history actions.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.lanmevia.shareit.fragment.HistoryFragment4;
import com.lanmevia.shareit.fragment.HistoryListFragment4;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class HistoryAdapter5 extends BaseListAdapter implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Owning list fragment; it is the Glide scope and receives the callbacks fired after selection
     * or list changes.
     */
    private HistoryListFragment4 fragment;
    /**
     * True from a long-press or selectItem until clearSelection; each bind reads it to show either
     * the checkbox or the more button.
     */
    private boolean selectMode;
    /**
     * Selected records in an ArrayList, so onCheckedChanged removes a group's records before
     * re-adding them rather than relying on set semantics.
     */
    private ArrayList<TaskRecord> selectedItems;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Enters select mode even when item is null; in that case only the mode changes, and the
     * fragment still receives the current count.
     */
    public void selectItem(TaskRecord item) {
        selectMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        fragment.onSelectionChanged(selectedItems.size());
    }

    /**
     * Leaves select mode and reports a count of 0, but calls no notify method, so rows are redrawn
     * only by whatever the caller does next.
     */
    public void clearSelection() {
        selectMode = false;
        selectedItems.clear();
        fragment.onSelectionChanged(selectedItems.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public HistoryAdapter5(HistoryListFragment4 fragment) {
        this.fragment = fragment;
        this.selectedItems = new ArrayList<>();
    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, final List payloads) {

        if (payloads == null || payloads.isEmpty()) {
            bindItemView(holder, position);
            return;
        }

        final Object item = getItem(position);
        if (item instanceof TransferSession || item instanceof ProgressItem) {
            return;
        }

        // Replaces the position tag set by bindItemWithPayloads with the item, matching what a
        // full bind stores so onClick and onLongClick can read the Pair.
        holder.getItemView().setTag(item);

        TaskRecord record = ((Pair<Integer, TaskRecord>) item).second;

        // The hint is shown only outside the sent list, for APK paths for which
        // isApkCompatibleAsync returns false.
        if (FileTypeUtils.isApk(record.name) && !fragment.isSentList()) {
            holder.findView(R.id.hint).setVisibility(ApkUtils.isApkCompatibleAsync(record.name) ? View.GONE : View.VISIBLE);
        } else {
            holder.findView(R.id.hint).setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
        final Object item = getItem(position);
        if (item instanceof TransferSession) {
            // session.time holds the group's dateKey, formatted as a medium date in the default
            // locale.
            holder.findTextView(R.id.date).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(((TransferSession) item).time)));
            AppCompatCheckBox select = (AppCompatCheckBox) holder.findView(R.id.select);
            select.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The listener is detached before setChecked so this programmatic update does not fire
            // onCheckedChanged and alter the selection.
            select.setOnCheckedChangeListener(null);
            select.setTag(item);
            // A header appears checked only when every record of its group is in selectedItems.
            select.setChecked(selectedItems.containsAll(((TransferSession) item).items));
            select.setOnCheckedChangeListener(this);
            return;
        }

        if (item instanceof ProgressItem) {
            ProgressItem progressItem = (ProgressItem) item;
            // groupByDate puts the group's record count in progress and its summed byte size in
            // lastUpdate, which fill the two format arguments.
            holder.findTextView(R.id.info).setText(fragment.getString(R.string._files_total,
                    progressItem.progress,
                    FileUtils.formatSize(progressItem.lastUpdate)));
            return;
        }

        Pair<Integer, TaskRecord> pair = (Pair<Integer, TaskRecord>) item;
        final TaskRecord record = pair.second;

        if (FileTypeUtils.isApk(record.name) && !fragment.isSentList()) {
            holder.findView(R.id.hint).setVisibility(ApkUtils.isApkCompatibleAsync(record.name) ? View.GONE : View.VISIBLE);
        } else {
            holder.findView(R.id.hint).setVisibility(View.GONE);
        }

        ImageView cover = holder.findImageView(R.id.cover);
        // A path that no longer exists falls to the outer else and, like a directory, gets the
        // folder icon.
        File file = new File(record.name);
        if (file.exists() && !file.isDirectory()) {
            if (FileTypeUtils.isVideo(record.name)) {

                // When isActive() is false, no load is started and the ImageView is not
                // touched.
                if (fragment.isActive()) {
                    GlideApp.with(fragment)
                            .load(Uri.fromFile(file))
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))})
                            .placeholder(R.mipmap.icon_video_rect)
                            .error(R.mipmap.icon_video_rect)
                            .into(cover);
                }

            } else if (FileTypeUtils.isImage(record.name)) {
                if (fragment.isActive()) {
                    GlideApp.with(fragment)
                            .load(record.name)
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))})
                            .placeholder(R.drawable.placeholder)
                            .into(cover);
                }
            } else if (FileTypeUtils.isAudio(record.name)) {
                GlideApp.with(fragment)
                        .load(new com.lanmevia.shareit.glide.audio.AudioCoverModel(record.name))
                        .placeholder(R.mipmap.img_music)
                        .transform(new BitmapTransformation[]{
                                new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))
                        })
                        .error(R.mipmap.img_music)
                        .into(cover);
            } else if (FileTypeUtils.isApk(record.name)) {
                GlideApp.with(fragment)
                        .load(new ApkIconModel(record.name))
                        .placeholder(R.mipmap.img_apk)
                        .error(R.mipmap.img_apk)
                        .into(holder.findImageView(R.id.cover));
            } else {
                // Clearing first cancels any Glide request still attached to this recycled
                // ImageView, so it cannot later replace the static icon.
                GlideApp.with(fragment).clear(cover);
                cover.setImageResource(R.mipmap.img_file1);
            }
        } else {
            GlideApp.with(fragment).clear(cover);
            cover.setImageResource(R.mipmap.img_folder);
        }

        holder.findTextView(R.id.title).setText(record.path);
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(record.totalSize));

        ImageView more = holder.findImageView(R.id.more);
        more.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // Records with state 2 get the more icon and the popup menu below; any other state shows
        // the done icon with no click handler.
        more.setImageResource(record.state == 2 ? R.drawable.ic_icon_more_new : R.drawable.ic_icon_done);

        if (record.state == 2) {
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logContentSelect("Click_History", "HistoryClick_More");
                    showMoreMenu(item, v);
                }
            });
        } else {
            more.setOnClickListener(null);
        }

        AppCompatCheckBox select = (AppCompatCheckBox) holder.findView(R.id.select);
        select.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        select.setOnCheckedChangeListener(null);
        // Record rows are checked by TaskRecord membership, and regrouping reuses the same
        // TaskRecord objects, so a checked record stays checked after rebuildList.
        select.setChecked(selectedItems.contains(pair.second));
        select.setTag(item);
        select.setOnCheckedChangeListener(this);

        // The keyed tag lets onClick toggle this row's checkbox in select mode; the default tag
        // now holds the Pair instead of bindItem's position, so the base class skips its item
        // callback for record rows.
        holder.getItemView().setTag(R.id.select, select);
        holder.getItemView().setTag(item);
        holder.getItemView().setOnLongClickListener(this);
        holder.getItemView().setOnClickListener(this);
        // These follow the listener setters because setting a click or long-click listener makes a
        // view clickable; here only records with state 2 remain clickable and long-clickable.
        holder.getItemView().setClickable(record.state == 2);
        holder.getItemView().setLongClickable(record.state == 2);
    }

    /**
     * Builds the popup for one record row; item is always a Pair because only the record branch of
     * bindItemView installs this handler.
     */
    private void showMoreMenu(final Object item, View v) {
        final TaskRecord record = ((Pair<Integer, TaskRecord>) item).second;
        PopupMenu menu = new PopupMenu(fragment.getActivity(), v);
        menu.getMenuInflater().inflate(R.menu.receive_more_menu, menu.getMenu());
        MenuItem shareItem = menu.getMenu().findItem(R.id.share);

        // Share is hidden for directories and whenever the parent HistoryFragment4 reports
        // isSingleSelected.
        boolean disableShare = false;
        Fragment f = fragment.getParentFragment();
        if (f instanceof HistoryFragment4) {
            HistoryFragment4 historyFragment = (HistoryFragment4) f;
            disableShare = historyFragment.isSingleSelected();
        }

        if ((shareItem != null && new File(record.name).isDirectory()) || disableShare) {
            shareItem.setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem ite) {

                if (ite.getItemId() == R.id.open) {

                    // openItem returns true when the file is missing; it has already shown a
                    // toast, and the click is then reported as not handled.
                    if (openItem(record)) return false;

                } else if (ite.getItemId() == R.id.delete) {
                    showDeleteDialog(record, item);
                } else if (ite.getItemId() == R.id.share) {
                    TaskRecord record = ((Pair<Integer, TaskRecord>) item).second;
                    File file = new File(record.name);
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Even a single file is sent through shareMultipleFiles, with a wildcard MIME
                    // type.
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(file.getAbsolutePath());
                    ShareIntents.shareMultipleFiles(fragment.getActivity(), paths, "*/*");
                } else if (ite.getItemId() == R.id.clear_history) {
                    showClearHistoryDialog((TaskRecord) record, item);
                }

                return true;
            }
        });
        menu.show();
    }

    /**
     * Removes only the history entry, first the database row matching the record's path and
     * creation time, then the Pair from the list; the file on disk is kept.
     */
    private void showClearHistoryDialog(final TaskRecord record, final Object item) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.clear_history_title)
                .setMessage(R.string.clear_history_des)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, "" + record.createTime});
                        // rebuildList must follow the removal so headers, summary counts and
                        // last-row markers are recomputed for the smaller group.
                        getItems().remove(item);
                        rebuildList();

                        // After the local rebuild the fragment is told not to reload, its activity
                        // and parent are notified, and select mode is left.
                        fragment.setNeedsReload(false);
                        fragment.notifyActivityUpdated();
                        clearSelection();
                        fragment.notifyParentDataChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Deletes the file first; the media rescan, database row removal, list rebuild and fragment
     * callbacks run only when deleteFile returns true, and a false result leaves the list and
     * database untouched.
     */
    private void showDeleteDialog(final TaskRecord record, final Object item) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        boolean res = FileUtils.deleteFile(new File(record.name));
                        if (res) {
                            // Rescans the deleted path so the media store can update its entry for
                            // it.
                            MediaScannerConnection.scanFile(App.getInstance(), new String[]{record.name}, null, null);
                            new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{record.name, "" + record.createTime});

                            getItems().remove(item);
                            rebuildList();

                            fragment.setNeedsReload(false);
                            fragment.notifyActivityUpdated();
                            clearSelection();
                            fragment.notifyParentDataChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * Opens the record's file or folder; returns true when the file is missing.
     */
    private boolean openItem(TaskRecord record) {

        File file = new File(record.name);
        if (!file.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        }
        // Directories open in OpenDirActivity with the absolute path as the "path" extra, APKs go
        // to the fragment's result helper for installing, and other files go to an app chooser.
        if (file.isDirectory()) {
            fragment.startActivity(new Intent(fragment.getActivity(),
                    OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
        } else if (FileTypeUtils.isApk(file.getAbsolutePath())) {
            fragment.getResultHelper().install(file.getAbsolutePath());
        } else {
            ShareIntents.chooseAppToOpen(fragment.getActivity(), new File(record.name));
        }
        return false;
    }

    /**
     * Regroups after a removal by dropping every header and summary row, leaving only record
     * Pairs, which groupByDate turns back into a full list. For example, [S, P, (1,a), (-2,b)]
     * with b removed becomes [S, P, (1,a)], then [(1,a)], then [S', P' counting 1 file, (-2,a)],
     * so a now carries the last-row marker.
     */
    private void rebuildList() {
        fragment.updateEmptyView();
        List items = getItems();
        if (items == null) {
            return;
        }

        List trash = new ArrayList();
        for (Object item : items) {
            if (item instanceof Pair) {
                continue;
            }

            trash.add(item);
        }
        items.removeAll(trash);

        groupByDate(items);
        fragment.updateEmptyView();
    }

    /**
     * Groups record Pairs by TaskRecord.dateKey and emits, for each group from largest key to
     * smallest, a TransferSession header, a ProgressItem summary and the group's Pairs in their
     * input order. For example, records r1, r2, r3 with keys 100, 200, 100 give [S(200), P(1
     * file), (-2,r2), S(100), P(2 files), (1,r1), (-2,r3)]. The input must hold only Pairs, which
     * rebuildList ensures.
     */
    private void groupByDate(List items) {

        // A null or empty list is left as it is, but the adapter is still notified at the end.
        if (items != null && !items.isEmpty()) {

            Map<Long, ArrayList<TaskRecord>> map = new HashMap<>();
            for (Pair<Integer, TaskRecord> pair : (List<Pair<Integer, TaskRecord>>) items) {
                TaskRecord item = pair.second;
                if (map.containsKey(item.dateKey)) {
                    ArrayList<TaskRecord> list = map.get(item.dateKey);
                    list.add(item);
                } else {
                    ArrayList<TaskRecord> list = new ArrayList<>();
                    list.add(item);
                    map.put(item.dateKey, list);
                }
            }

            List mapList = new ArrayList();
            for (Map.Entry<Long, ArrayList<TaskRecord>> en : map.entrySet()) {
                mapList.add(en);
            }


            // The comparator orders keys ascending and reverseOrder flips it, so the HashMap's
            // iteration order is discarded and the largest dateKey comes first.
            Collections.sort(mapList, Collections.<Map.Entry<Long, ArrayList<TaskRecord>>>reverseOrder(new Comparator<Map.Entry<Long, ArrayList<TaskRecord>>>() {
                @Override
                public int compare(Map.Entry<Long, ArrayList<TaskRecord>> lhs, Map.Entry<Long, ArrayList<TaskRecord>> rhs) {
                    if (lhs == null) {
                        return -1;
                    }

                    if (rhs == null) {
                        return 1;
                    }

                    if (lhs == rhs) {
                        return 0;
                    }

                    if (lhs.getKey() < rhs.getKey()) {
                        return -1;
                    } else if (lhs.getKey() > rhs.getKey()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }));

            List<Object> list = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : (List<Map.Entry<Long, ArrayList<TaskRecord>>>) mapList) {
                TransferSession session = new TransferSession();
                session.time = entry.getKey();
                session.items = entry.getValue();
                list.add(session);

                ArrayList<TaskRecord> temp = entry.getValue();
                List<TaskRecord> _items = new ArrayList<>();
                for (int i = 0; i < temp.size(); ++i) {
                    TaskRecord record = temp.get(i);
                    _items.add(record);
                }

                if (_items.size() > 0) {
                    ProgressItem progressItem = new ProgressItem();
                    progressItem.progress = _items.size();
                    // The ProgressItem's totalSize field receives the group's dateKey, not a byte
                    // count; the byte sum goes into lastUpdate, which bindItemView displays.
                    progressItem.totalSize = _items.get(0).dateKey;
                    long totalSize = 0L;
                    for (TaskRecord record : _items) {
                        totalSize += record.totalSize;
                    }
                    progressItem.lastUpdate = totalSize;
                    list.add(progressItem);

                    for (TaskRecord record : _items) {

                        // -2 marks the last record of a date group, 1 any other record
                        if (_items.indexOf(record) == _items.size() - 1) {
                            list.add(Pair.create(-2, record));
                        } else {
                            list.add(Pair.create(1, record));
                        }
                    }
                }
            }
            // The adapter switches to this newly built list; the list passed in is no longer the
            // one the adapter holds.
            setItems(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Any viewType other than 0, 2 or 3 falls through to the item_2_all layout.
     */
    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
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
        } else if (item instanceof TransferSession) {
            return 2;
        } else {
            Pair<Integer, Object> pair = (Pair<Integer, Object>) item;
            if (pair.first.intValue() == -2) {
                return 3;
            } else {
                return 4;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean selected) {
        Object pair = checkBox.getTag();
        if (pair instanceof TransferSession) {
            TransferSession session = (TransferSession) pair;
            // A header toggles its whole group: its records are removed first and re-added only
            // when checked, so this path never adds a group's records twice.
            selectedItems.removeAll(session.items);
            notifyDataSetChanged();

            if (selected) {
                selectedItems.addAll(session.items);
                notifyDataSetChanged();
            }

            fragment.onSelectionChanged(selectedItems.size());
        } else {
            // A single record change redraws all rows so its group's header checkbox reflects
            // whether the whole group is now selected.
            if (selected) {
                selectedItems.add(((Pair<Integer, TaskRecord>) pair).second);
            } else {
                selectedItems.remove(((Pair<Integer, TaskRecord>) pair).second);
            }
            fragment.onSelectionChanged(selectedItems.size());
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (selectMode) {
            return false;
        }

        fragment.notifyParentExitSelection();

        Object tag = view.getTag();
        if (tag instanceof Pair) {
            selectItem(((Pair<Integer, TaskRecord>) tag).second);
            notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (selectMode) {
            Object tag = v.getTag(R.id.select);
            if (tag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) tag).toggle();
            }
        } else {
            if (!(v.getTag() instanceof Pair)) {
                return;
            }

            Pair<Integer, TaskRecord> pair = (Pair<Integer, TaskRecord>) v.getTag();
            if (pair.second.state == 1) {
                return;
            }

            openItem(pair.second);
        }
    }
}
