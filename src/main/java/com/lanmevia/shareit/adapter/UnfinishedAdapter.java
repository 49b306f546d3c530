/*
 * Lists unfinished transfer records under TransferSession date rows, with a multi-select mode kept
 * in step with HistoryFragment2. selectedItems holds the chosen TaskRecords. A session row has no
 * entry of its own and shows as checked when all of its records are selected. A long press on a
 * record starts select mode through the fragment; after that, checkboxes drive selectedItems and
 * each change reports the new count to the fragment. Outside select mode, each record row has a
 * delete button that asks for confirmation, deletes the file, removes its database rows and
 * reloads the fragment.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.HistoryFragment2;
import com.lanmevia.shareit.view.CircleProgress;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.TransferDatabase;

public class UnfinishedAdapter extends BaseListAdapter implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Stays true from selectItem until clearSelection, and switches each record row between
     * showing a checkbox and showing a delete button.
     */
    private boolean selectMode;
    private ArrayList<TaskRecord> selectedItems;
    private HistoryFragment2 fragment;

    /**
     * A null item still enters select mode and reports the count, but adds nothing.
     */
    public void selectItem(TaskRecord item) {
        selectMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        fragment.updateSelectionCount(selectedItems.size());
    }

    public void clearSelection() {
        selectMode = false;
        selectedItems.clear();
        fragment.updateSelectionCount(selectedItems.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }


    /**
     * Returns the live list, so a caller that changes it changes the adapter's selection too.
     */
    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    public UnfinishedAdapter(HistoryFragment2 fragment) {
        this.fragment = fragment;

        selectedItems = new ArrayList<>();

    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
        Object o = getItem(position);
        if (o instanceof TaskRecord) {
            AppCompatCheckBox cb = (AppCompatCheckBox) holder.findView(R.id.select);
            cb.setTag(o);
            cb.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The listener is removed before setChecked, so restoring a recycled checkbox does not
            // fire onCheckedChanged and alter selectedItems.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(selectedItems.contains(o));
            cb.setOnCheckedChangeListener(this);
            holder.findView(R.id.delete).setVisibility(selectMode ? View.GONE : View.VISIBLE);
            // The tag lets onClick know which record the confirm dialog should delete.
            holder.findView(R.id.delete).setTag(o);
            holder.findView(R.id.delete).setOnClickListener(this);
            TextView name = holder.findTextView(R.id.name);
            TaskRecord record = (TaskRecord) o;
            name.setText(record.path);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(record.doneSize));
            CircleProgress progressBar = (CircleProgress) holder.findView(R.id.progress);
            progressBar.setMax(record.totalSize);
            progressBar.setProgress(record.doneSize);
            // For example, doneSize 512 of totalSize 2048 gives 512*100f/2048 = 25, shown as
            // "25%".
            int percent = (int) (record.doneSize * 100f / record.totalSize);
            holder.findTextView(R.id.percent).setText(percent + "%");
            ImageView cover = holder.findImageView(R.id.cover);
            // The cover comes from record.name, while the title shows record.path. Only the
            // directory check touches the file system; the other checks match on the path.
            File file = new File(record.name);
            if (file.isDirectory()) {
                cover.setImageResource(R.mipmap.img_folder);
            } else if (FileTypeUtils.isVideo(file.getAbsolutePath())) {
                cover.setImageResource(R.mipmap.icon_video_2);
            } else if (FileTypeUtils.isImage(file.getAbsolutePath())) {
                cover.setImageResource(R.mipmap.img_file1);
            } else if (FileTypeUtils.isAudio(file.getAbsolutePath())) {
                cover.setImageResource(R.mipmap.img_music);
            } else if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                cover.setImageResource(R.mipmap.icon_apk_2);
            } else {
                cover.setImageResource(R.mipmap.img_file1);
            }
            // The plain tag gives onLongClick its record, and the tag under R.id.select gives
            // onClick the checkbox to toggle.
            holder.getItemView().setTag(o);
            holder.getItemView().setTag(R.id.select, cb);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
        } else {
            // Any row that is not a TaskRecord is cast to TransferSession and shows only the
            // session date and its group checkbox.
            TransferSession session = (TransferSession) o;
            AppCompatCheckBox cb = (AppCompatCheckBox) holder.findView(R.id.select);
            cb.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            cb.setTag(o);
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(isGroupSelected(session));
            cb.setOnCheckedChangeListener(this);
            holder.findTextView(R.id.time).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(session.time)));
        }
    }

    private boolean isGroupSelected(TransferSession group) {
        // A session with no items counts as selected, since containsAll of an empty collection is
        // true.
        return selectedItems.containsAll(group.items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CommonViewHolder inflateViewHolder(ViewGroup p, int t) {
        if (t == 1) {
            View view = LayoutInflater.from(p.getContext()).inflate(R.layout.unfinished_item, p, false);
            return new CommonViewHolder(view);
        }

        View view = LayoutInflater.from(p.getContext()).inflate(R.layout.unfinished_time_header_item, p, false);
        return new CommonViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Records get type 1 and the unfinished_item layout; any other row falls back to the base
        // type and the time header layout.
        return getItem(position) instanceof TaskRecord ? 1 : super.getItemViewType(position);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false in select mode leaves the long press unhandled.
        if (selectMode) return false;
        fragment.startMultiSelect();
        selectItem((TaskRecord) v.getTag());
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClick(View v) {

        // The delete button is handled whatever the mode. A row click toggles its checkbox only in
        // select mode, and that toggle then goes through onCheckedChanged.
        super.onClick(v);
        if (v.getId() == R.id.delete) {
            confirmDelete((TaskRecord) v.getTag());
            return;
        }
        if (!selectMode) return;
        Object o = v.getTag(R.id.select);
        if (o instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) o).toggle();
        }
    }

    /**
     * Nothing changes unless the file deletion succeeds. Only then is the path rescanned for the
     * media store, the rows whose _path matches are deleted, action mode and the selection are
     * ended, and the fragment reloads.
     */
    private void confirmDelete(final TaskRecord record) {
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FileUtils.deleteFile(new File(record.name))) {

                            MediaScannerConnection.scanFile(fragment.getContext(), new String[]{record.name}, null, null);
                            new TransferDatabase().deleteByColumn("_path", record.name);
                            fragment.finishActionMode();
                            clearSelection();
                            fragment.reload();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A record checkbox adds or removes one record. A session checkbox first removes all of
        // its records and re-adds them only when checked, so checking a group twice never
        // duplicates entries.
        Object o = buttonView.getTag();
        if (o instanceof TaskRecord) {
            if (isChecked) {
                selectedItems.add((TaskRecord) o);
            } else {
                selectedItems.remove(o);
            }
            fragment.updateSelectionCount(selectedItems.size());
            notifyDataSetChanged();
        } else {
            TransferSession session = (TransferSession) o;
            selectedItems.removeAll(session.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(session.items);
            }
            fragment.updateSelectionCount(selectedItems.size());
            notifyDataSetChanged();
        }
    }
}
