/*
 * Binds image files as a checkable grid whose check state mirrors the shared SelectionManager. All
 * binding happens in bindPayloads: the checkbox is refreshed on every call, while the Glide
 * thumbnail is loaded only on a full bind with no payloads. A tap on the row toggles the checkbox
 * stored in the row's tag, and the checkbox listener then adds the file to SelectionManager or
 * removes it, splitting a type-5 folder entry into its files when one of them is unticked.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.fragment.PhotoFragment;

import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.SelectionManager;

public class ImageSelectAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener{


    private PhotoFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImageSelectAdapter(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Left empty because every bind goes through bindPayloads below.
     */
    @Override
    protected void bindItemView(final CommonViewHolder helper, int position) {

    }

    @Override
    protected void bindPayloads(final CommonViewHolder helper, int position, List payloads) {
        FileListItem item = (FileListItem) getItem(position);
        AppCompatCheckBox selectView = (AppCompatCheckBox) helper.findView(R.id.select);
        // Detaching the listener before setChecked keeps this programmatic change from reaching
        // onCheckedChanged and altering the selection during binding.
        selectView.setOnCheckedChangeListener(null);
        selectView.setChecked(isFileSelected(item));
        // The tag is how onCheckedChanged finds this row's item, even after the holder has been
        // recycled for another position.
        selectView.setTag(item);
        selectView.setOnCheckedChangeListener(this);
        // Stores the checkbox on the row so that onClick can toggle it from a tap anywhere on the
        // row.
        helper.getItemView().setTag(R.id.select, selectView);
        // A non-empty payload means only the check state changed, so the thumbnail load is
        // skipped.
        if (payloads == null || payloads.isEmpty()) {
            final ImageView imageView = helper.findImageView(R.id.cover);
            GlideApp.with(fragment).load(item.file.getAbsolutePath()).placeholder(R.drawable.placeholder)
                    .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(),2))})
                    .into(imageView);
        }
    }

    private boolean isFileSelected(FileListItem item) {
        if (item != null) {
            // A file counts as selected when its own key is present, or when looking up its parent
            // folder path with 5 returns a bean whose type is 5.
            FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 5);
            if (SelectionManager.getInstance().containsKey(item.getKey()) || (folderItem != null && folderItem.type == 5)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Toggling fires onCheckedChanged, so a row tap and a direct checkbox tap follow the same
        // selection path.
        super.onClick(v);
        Object o = v.getTag(R.id.select);
        if (o instanceof AppCompatCheckBox) {
            AppCompatCheckBox checkbox = (AppCompatCheckBox) o;
            checkbox.toggle();
        }
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object o = buttonView.getTag();
        FileListItem item = (FileListItem) o;
        if (isChecked) {
            SelectionManager.getInstance().addItem(item);
        } else {
            // Example: a folder whose files a, b and c are held as one type-5 entry; unticking b
            // removes that entry, adds a, b and c singly, then removes b, leaving a and c.
            if (SelectionManager.getInstance().containsKeyOfType(item.file.getParent())) {
                // the whole folder was selected: replace it by its files, then drop this one
                FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 5);
                SelectionManager.getInstance().removeItem(folderItem);
                SelectionManager.getInstance().addItems(folderItem.files);
                SelectionManager.getInstance().removeItemByKey(item.getKey());
            } else {
                SelectionManager.getInstance().removeItemByKey(item.getKey());
            }
        }
    }
}
