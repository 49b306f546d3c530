/*
 * Shows audio transfer history as a flat list built from grouped records. For each date key the
 * list holds a TransferSession header and a ProgressItem summary, then one Pair per TaskRecord,
 * where a first value of -2 marks the group's last record. getItemViewType and createHolder map
 * these kinds to four layouts. A long click on a record turns on editMode and starts
 * selectedItems. After that, taps and checkboxes add or remove records, and each change reports
 * the new count to HistoryListFragment2. Deleting a file or clearing its history removes the
 * database row by path and creation time, drops the Pair and rebuilds the groups through
 * refreshList.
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

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.ProgressItem;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.AudioHistoryFragment;
import com.lanmevia.shareit.fragment.HistoryListFragment2;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.MimeTypes2;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class HistoryAdapter3 extends BaseListAdapter implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private HistoryListFragment2 fragment;
    /**
     * When true, checkboxes are shown, the more button is hidden and row taps toggle selection
     * instead of opening the file.
     */
    private boolean editMode;
    /**
     * An ArrayList, so the same record could be added twice; the session toggle removes a day's
     * records before adding them back for this reason.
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
     * Turns edit mode on even when item is null, so a caller can enter edit mode with nothing
     * selected; the count is reported either way.
     */
    public void addSelectedItem(TaskRecord item) {
        editMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        fragment.onSelectionChanged(selectedItems.size());
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Leaves edit mode and empties the selection, but does not rebind rows itself.
     */
    public void clearSelection() {
        editMode = false;
        selectedItems.clear();
        fragment.onSelectionChanged(selectedItems.size());
    }

    public HistoryAdapter3(HistoryListFragment2 fragment) {
        this.fragment = fragment;
        selectedItems = new ArrayList<>();
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
        final Object item = getItem(position);
        if (item instanceof TransferSession) {
            // The header date comes from session.time, formatted in the MEDIUM style for the
            // default locale.
            holder.findTextView(R.id.date).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(((TransferSession)item).time)));
            AppCompatCheckBox checkBox = holder.findView(R.id.select);
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The listener is detached during setChecked so that rebinding does not change
            // selectedItems.
            checkBox.setOnCheckedChangeListener(null);
            // The day's box is checked only when every record of that session is selected.
            checkBox.setChecked(selectedItems.containsAll(((TransferSession) item).items));
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener(this);
        } else {
            if (item instanceof ProgressItem) {
                // progress is the group's record count and lastUpdate is the sum of its totalSize
                // values. For example, three records of 1048576 bytes bind 3 and
                // formatSize(3145728).
                holder.findTextView(R.id.info).setText(fragment.getString(R.string._files_total, ((ProgressItem)item).progress, FileUtils.formatSize(((ProgressItem)item).lastUpdate)));
            } else {
                // Every remaining item is a Pair whose second value is the TaskRecord.
                TaskRecord entity = (TaskRecord) ((Pair) item).second;
                ImageView coverView = holder.findImageView(R.id.cover);
                GlideApp.with(fragment).load(new AudioCoverModel(entity.name)).placeholder(R.mipmap.img_music).transform(new BitmapTransformation[] {new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))}).error(R.mipmap.img_music).into(coverView);
                holder.findTextView(R.id.title).setText(entity.path);
                holder.findTextView(R.id.size).setText(FileUtils.formatSize(entity.totalSize));
                ImageView more = holder.findImageView(R.id.more);
                more.setVisibility(editMode ? View.GONE : View.VISIBLE);
                // Only state 2 gets the more icon and a popup listener; other states show the done
                // icon and get a null listener.
                more.setImageResource(entity.state == 2 ? R.drawable.ic_icon_more_new : R.drawable.ic_icon_done);
                more.setOnClickListener(entity.state == 2 ? new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logContentSelect("Click_History", "HistoryClick_More");
                        showMoreMenu(item, v);
                    }
                } : null);
                AppCompatCheckBox checkBox = holder.findView(R.id.select);
                checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(selectedItems.contains(entity));
                checkBox.setTag(entity);
                checkBox.setOnCheckedChangeListener(this);
                // The record tag serves onClick and onLongClick outside edit mode; the checkbox
                // tag under R.id.select serves toggling in edit mode.
                holder.getItemView().setTag(entity);
                holder.getItemView().setTag(R.id.select, checkBox);
                holder.getItemView().setOnLongClickListener(this);
                holder.getItemView().setOnClickListener(this);
                // Rows whose state is not 2 ignore taps and long presses.
                holder.getItemView().setClickable(entity.state == 2);
                holder.getItemView().setLongClickable(entity.state == 2);
            }
        }
    }

    private void showMoreMenu(final Object item, View anchor) {
        // item is the whole Pair, kept so that delete and clear can remove it from the list.
        final TaskRecord entity = (TaskRecord) ((Pair) item).second;
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.receive_more_menu, popupMenu.getMenu());
        MenuItem shareMenuItem = popupMenu.getMenu().findItem(R.id.share);
        Fragment parentFragment = fragment.getParentFragment();
        // Share is hidden for directories, and also when the parent AudioHistoryFragment reports
        // that a single item is selected.
        boolean recommendIsSingle = parentFragment instanceof AudioHistoryFragment ? ((AudioHistoryFragment) parentFragment).isSingleItemSelected() : false;
        if ((shareMenuItem != null && new File(entity.name).isDirectory()) || recommendIsSingle) {
            shareMenuItem.setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.open) {
                    // openFile returns true when the file is missing (after its toast), and then
                    // this click returns false; every other path reaches return true.
                    if (openFile(entity)) {
                        return false;
                    }
                } else if (menuItem.getItemId() == R.id.delete) {
                    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.delete_title).setMessage(R.string.delete_des).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The media scan, database delete and list removal run only if the
                            // file was deleted from disk; on failure the dialog just closes.
                            if (FileUtils.deleteFile(new File(((TaskRecord) ((Pair) item).second).name))) {
                                // Scanning the deleted path lets the media store see that the file
                                // is gone.
                                MediaScannerConnection.scanFile(App.getInstance(), new String[]{((TaskRecord) ((Pair) item).second).name}, null, null);
                                // The history row is matched by path and by createTime converted
                                // to a string.
                                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{entity.name, entity.createTime + ""});
                                getItems().remove(item);
                                refreshList();
                                fragment.setReloadEnabled(false);
                                fragment.notifyActivityRefresh();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                } else if (menuItem.getItemId() == R.id.share) {
                    TaskRecord entity = ((TaskRecord) ((Pair) item).second);
                    File file = new File(entity.name);
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(file.getAbsolutePath());
                        ShareIntents.shareMultipleFiles(fragment.getActivity(), paths, MimeTypes2.getMimeType(file));
                    }
                } else if (menuItem.getItemId() == R.id.clear_history) {
                    showClearHistoryDialog(entity, item);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same row removal as delete, but the file stays on disk; it also ends selection mode and
     * tells the parent fragment the history changed.
     */
    private void showClearHistoryDialog(final TaskRecord entity, final Object item) {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.clear_history_title).setMessage(R.string.clear_history_des).setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                new TransferDatabase().deleteWhere("_path=? and _date=?", new String[]{entity.name, entity.createTime + ""});
                getItems().remove(item);
                refreshList();
                fragment.setReloadEnabled(false);
                fragment.notifyActivityRefresh();
                clearSelection();
                fragment.notifyParentHistoryChanged();
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Returns true when the file is missing after showing a toast, and false when it has handed
     * the file to an app chooser.
     */
    private boolean openFile(TaskRecord entity) {
        File file = new File(entity.name);
        if (!file.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            ShareIntents.chooseAppToOpen(fragment.getActivity(), new File(entity.name));
            return false;
        }

    }

    /**
     * Strips the TransferSession and ProgressItem rows so that only the record Pairs remain, then
     * rebuilds headers and summaries from them; the empty state is updated before and after.
     */
    private void refreshList() {
        fragment.updateEmptyState();
        List<Object> items = getItems();
        if (items != null) {
            ArrayList<Object> files = new ArrayList<>();
            for (Object item : items) {
                if (!(item instanceof Pair)) {
                    files.add(item);
                }
            }
            // removeAll works on the list returned by getItems, and regroupItems needs only Pairs
            // left because it casts every element to Pair.
            items.removeAll(files);
            regroupItems(items);
            fragment.updateEmptyState();
        }
    }

    private void regroupItems(List<Object> items) {
        // With no records left, setItems is skipped and only notifyDataSetChanged runs.
        if (items != null && !items.isEmpty()) {
            // group the records by day, newest day first; each day gets a date header and a summary row
            HashMap<Long, ArrayList<TaskRecord>> itemsMap = new HashMap<>();
            for (Pair pair : (List<Pair>) (List) items) {
                TaskRecord entity = (TaskRecord) pair.second;
                if (itemsMap.containsKey(entity.dateKey)) {
                    itemsMap.get(entity.dateKey).add(entity);
                } else {
                    ArrayList<TaskRecord> fileList = new ArrayList<>();
                    fileList.add(entity);
                    itemsMap.put(entity.dateKey, fileList);
                }
            }
            ArrayList<Map.Entry<Long, ArrayList<TaskRecord>>> result = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : itemsMap.entrySet()) {
                result.add(entry);
            }
            // The comparator orders keys ascending, and reverseOrder flips it so the largest key
            // comes first.
            Collections.sort(result, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<TaskRecord>>>() {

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
            // Example: records a, b and c with dateKeys 20, 10 and 20 give Session(20),
            // summary(2), Pair(1,a), Pair(-2,c), Session(10), summary(1), Pair(-2,b).
            ArrayList<Object> uis = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<TaskRecord>> entry : result) {
                TransferSession session = new TransferSession();
                session.time = entry.getKey();
                session.items = entry.getValue();
                uis.add(session);
                ArrayList<TaskRecord> threads = entry.getValue();
                ArrayList<TaskRecord> entities = new ArrayList<>();
                for (TaskRecord t : threads) {
                    entities.add(t);
                }
                if (entities.size() > 0) {
                    ProgressItem progressItem = new ProgressItem();
                    progressItem.progress = entities.size();
                    // totalSize here holds the group's dateKey and lastUpdate holds the byte sum;
                    // binding reads progress and lastUpdate.
                    progressItem.totalSize = entities.get(0).dateKey;
                    long totalSize = 0;
                    for (TaskRecord e : entities) {
                        totalSize += e.totalSize;
                    }
                    progressItem.lastUpdate = totalSize;
                    uis.add(progressItem);
                    for (TaskRecord entity : entities) {
                        // The last record of a day gets -2, which becomes view type 3
                        // (item_3_all); the others get 1, which becomes type 4 (item_2_all).
                        if (entities.indexOf(entity) == entities.size() - 1) {
                            uis.add(Pair.create(-2, entity));
                        } else {
                            uis.add(Pair.create(1, entity));
                        }
                    }
                }
            }
            setItems(uis);
        }
        notifyDataSetChanged();
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // 0 is the summary row, 2 the date header, 3 a day's last record, and anything else an
        // ordinary record.
        if (viewType == 0) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_header_item, parent, false));
        } else if (viewType == 2) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_header, parent, false));
        } else if (viewType == 3) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_3_all, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_2_all, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof ProgressItem) {
            return 0;
        } else if (item instanceof TransferSession) {
            return 2;
        } else {
            // Any item that is neither a ProgressItem nor a TransferSession must be a Pair whose
            // first value is an Integer, or this cast throws.
            int itemType = (Integer) ((Pair) item).first;
            if (itemType == -2) {
                return 3;
            } else {
                return 4;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object item = buttonView.getTag();
        if (item instanceof TransferSession) {
            ArrayList<TaskRecord> files = ((TransferSession) item).items;
            // Removing before adding means re-checking a day never duplicates its records, and
            // unchecking leaves none of them selected.
            selectedItems.removeAll(files);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(files);
            }
            notifyDataSetChanged();
            fragment.onSelectionChanged(selectedItems.size());
        } else {
            TaskRecord file = (TaskRecord) item;
            if (isChecked) {
                selectedItems.add(file);
            } else {
                // ArrayList.remove drops the first record equal to this one.
                selectedItems.remove(file);
            }
            notifyDataSetChanged();
            fragment.onSelectionChanged(selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // In edit mode a tap toggles the row's checkbox, which runs onCheckedChanged.
        if (editMode) {
            Object item = v.getTag(R.id.select);
            if (item instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) item).toggle();
            }

        } else {
            Object item = v.getTag();
            if (item instanceof TaskRecord) {
                TaskRecord entity = (TaskRecord) item;
                // State 1 records are not opened.
                if (entity.state == 1) {
                    return;
                }
                openFile(entity);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (editMode) {
            // Returning false leaves the long press unconsumed while already in edit mode.
            return false;
        } else {
            // The parent is notified before the pressed record becomes the first selection and
            // every row is rebound to show its checkbox.
            fragment.notifyParentSelectionChanged();
            addSelectedItem((TaskRecord) v.getTag());
            notifyDataSetChanged();
            return true;
        }
    }
}
