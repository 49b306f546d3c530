/*
 * Shows received images grouped under date headers: TransferSession items render a date row (view
 * type 1) and TaskRecord items render an image cell. Selection is held inside the adapter: a long
 * press on a cell enters selection mode, shows every checkbox and selects that record, and each
 * change reports the new count to MediaHistoryFragment. Outside selection mode a tap opens the
 * record's file through an app chooser; inside it a tap toggles the cell's checkbox. A header
 * checkbox selects or clears every record of its session.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.bean.TransferSession;
import com.lanmevia.shareit.fragment.MediaHistoryFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.ShareIntents;

public class ReceivedImageAdapter extends BaseListAdapter implements View.OnLongClickListener ,CompoundButton.OnCheckedChangeListener{

    /**
     * Fragment used as the Glide scope, for strings and the activity, and to receive the selection
     * count and update callbacks.
     */
    MediaHistoryFragment listener2 ;
    /**
     * Records chosen in selection mode; header checkboxes test it with containsAll and cells with
     * contains.
     */
    private ArrayList<TaskRecord> selectedItems;
    /**
     * While true, checkboxes are shown and taps toggle selection instead of opening files.
     */
    private boolean selectionMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ArrayList<TaskRecord> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Enters selection mode even when item is null, in which case the unchanged count is still
     * reported.
     */
    public void selectItem(TaskRecord item){
        selectionMode = true;
        if (item != null) {
            selectedItems.add(item);
        }
        listener2.notifyParentSelectionChanged(selectedItems.size());

    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves selection mode and reports a count of 0; it does not redraw the list, so checkboxes
     * stay visible until the caller notifies the adapter.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        listener2.notifyParentSelectionChanged(selectedItems.size());
    }

    public ReceivedImageAdapter(MediaHistoryFragment listener ){
        this.listener2 = listener;
        selectedItems = new ArrayList<>();
    }
    @Override
    protected void bindItemView(final CommonViewHolder helper, int position) {
        Object o = getItem(position);
        if (o instanceof TransferSession) {
            TransferSession item = (TransferSession) o;
            TextView textView = helper.findTextView(R.id.date);
            // The session time is passed to new Date, so it is read as milliseconds since the
            // epoch and shown as a medium date in the default locale.
            textView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(item.time)));
            AppCompatCheckBox selectView = (AppCompatCheckBox) helper.findView(R.id.select);
            selectView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            selectView.setOnCheckedChangeListener(null);
            // A header is checked only when all of its session's records are selected; a session
            // with no records shows checked, since containsAll of an empty list is true.
            selectView.setChecked(selectedItems.containsAll(item.items));
            selectView.setTag(o);
            selectView.setOnCheckedChangeListener(this);
        } else {
            TaskRecord item = (TaskRecord) o;
            final ImageView imageView = helper.findImageView(R.id.cover);
            // item.name is the file path, used both for this thumbnail and when opening the file
            // in onClick.
            GlideApp.with(listener2).load(item.name).placeholder(R.drawable.placeholder)
                    .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(listener2.getActivity(),1))})
                    .into(imageView);


            AppCompatCheckBox selectView = (AppCompatCheckBox) helper.findView(R.id.select);
            selectView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            selectView.setOnCheckedChangeListener(null);
            selectView.setChecked(selectedItems.contains(item));
            selectView.setTag(item);
            selectView.setOnCheckedChangeListener(this);
            // The overlay appears only on selected cells, matching the checkbox state.
            helper.findView(R.id.top_cover).setVisibility(selectedItems.contains(item) ? View.VISIBLE : View.GONE);
            helper.getItemView().setTag(item);
            helper.getItemView().setTag(R.id.select, selectView);
            helper.getItemView().setOnLongClickListener(this);
            helper.getItemView().setOnClickListener(this);
            // Only records with state 2 react to taps and long presses.
            helper.getItemView().setClickable(item.state == 2);
            helper.getItemView().setLongClickable(item.state == 2);
        }
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_header, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.received_image_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof TransferSession) {
            return 1;
        }
        // Records use the base class's view type, which createHolder maps to the image cell unless
        // it equals 1.
        return super.getItemViewType(position);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof TransferSession) {
            TransferSession session = (TransferSession) tag;
            // Removing the session's records first keeps a re-tick from adding duplicates and
            // leaves them cleared when the box is unticked.
            selectedItems.removeAll(session.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(session.items);
            }
            notifyDataSetChanged();
            listener2.notifyParentSelectionChanged(selectedItems.size());
        } else {
            TaskRecord item = (TaskRecord) tag;
            if (isChecked) {
                selectedItems.add(item);
            } else {
                selectedItems.remove(item);
            }
            notifyDataSetChanged();
            listener2.notifyParentSelectionChanged(selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (selectionMode) {
            Object o = v.getTag(R.id.select);
            if (o instanceof AppCompatCheckBox) {
                AppCompatCheckBox checkbox = (AppCompatCheckBox) o;
                checkbox.toggle();
            }
        } else {
            Object tag = v.getTag();
            if (tag instanceof TaskRecord) {
                TaskRecord item = (TaskRecord) tag;
                // Records in state 1 are ignored; any other state goes on to open the file.
                if (item.state == 1) {
                    return;
                }
                final File file = new File(item.name);
                // The file may have been removed since it was received, so a toast is shown
                // instead of opening a missing path.
                if (!file.exists()) {
                    Toast.makeText(listener2.getActivity(), listener2.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                ShareIntents.chooseAppToOpen(listener2.getActivity(), file);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // In selection mode a long press does nothing and returns false.
        if (selectionMode) {
            return false;
        }
        // The fragment is told first, then the record is selected and counted, then every row
        // redraws so all checkboxes become visible.
        listener2.notifyParentUpdate();
        selectItem((TaskRecord) v.getTag());
        notifyDataSetChanged();
        return true;
    }
}
