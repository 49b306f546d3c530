/*
 * Shows a mixed list of image folders (FolderListItem, view type 1) and image files (FileListItem,
 * view type 0), each with a checkbox backed by SelectionManager. A folder can be selected whole,
 * as one type-5 entry, or through all of its files; unticking one file of a whole-selected folder
 * splits the entry into its remaining files. After any check change every row is rebound with a
 * payload so only checkboxes refresh, because a file change can alter its folder's box and the
 * reverse. A full bind also draws the folder's name, file count and item.selected look, or loads
 * the file's thumbnail with Glide.
 */
package com.lanmevia.shareit.adapter;

import android.graphics.Color;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.fragment.BaseFragment;

import java.io.File;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.SelectionManager;

/**
 * Rows are told apart with instanceof, and any item that is not a FolderListItem is cast to
 * FileListItem.
 */
public class MediaFolderAdapter<T> extends BaseListAdapter<T> implements CompoundButton.OnCheckedChangeListener {


    /**
     * Lifecycle scope for the Glide thumbnail requests.
     */
    private BaseFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MediaFolderAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Empty because all binding is done in bindPayloads.
     */
    @Override
    protected void bindItemView(final CommonViewHolder helper, final int position) {

    }

    @Override
    protected void bindPayloads(final CommonViewHolder helper, final int position, List payloads) {
        T o = getItem(position);
        if (o instanceof FolderListItem) {
            final FolderListItem item = (FolderListItem) o;
            AppCompatCheckBox selectView = (AppCompatCheckBox) helper.findView(R.id.select);
            // The listener is removed so setting the bound state is not treated as a user change.
            selectView.setOnCheckedChangeListener(null);
            selectView.setChecked(isFolderSelected(item));
            selectView.setTag(item);
            selectView.setOnCheckedChangeListener(this);
            // Stores the position, not the checkbox, so the instanceof test in onClick fails for
            // folder rows and a tap on a folder row does not toggle its box.
            helper.getItemView().setTag(R.id.select, position);
            if (payloads == null || payloads.isEmpty()) {
                TextView name = helper.findTextView(R.id.name);
                name.setText(new File(item.folderPath).getName());
                TextView count = helper.findTextView(R.id.count);
                // Example: a folder holding 12 files shows "(12)".
                count.setText(String.format("(%d)", item.files.size()));
                ImageView imageView = helper.findImageView(R.id.cover);
                imageView.setImageResource(R.mipmap.img_folder);
                View indicatorView = helper.findView(R.id.indicator);
                // item.selected drives the row's look: rotation 0 instead of -90 for the
                // indicator, a light grey background instead of a transparent one, and a hidden
                // divider.
                indicatorView.setRotation(item.selected ? 0 : -90);
                helper.getItemView().setBackgroundColor(item.selected ? Color.parseColor("#f4f4f4") : Color.TRANSPARENT);
                View divider = helper.findView(R.id.divider);
                divider.setVisibility(item.selected ? View.GONE : View.VISIBLE);
            }
        } else {
            final FileListItem item = (FileListItem) o;
            AppCompatCheckBox selectView = (AppCompatCheckBox) helper.findView(R.id.select);
            selectView.setOnCheckedChangeListener(null);
            selectView.setChecked(isFileSelected(item));
            selectView.setTag(item);
            selectView.setOnCheckedChangeListener(this);
            helper.getItemView().setTag(R.id.select, selectView);
            if (payloads == null || payloads.isEmpty()) {
                final ImageView imageView = helper.findImageView(R.id.cover);
                // The file's key is handed to Glide as the path to load.
                GlideApp.with(fragment).load(item.getKey()).placeholder(R.drawable.placeholder)
                        .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(),2))})
                        .into(imageView);
            }
        }
    }

    /**
     * Checked when a type-5 bean is stored under the folder's key, or when every one of its file
     * keys is present, so a folder whose files were all ticked one by one also shows checked.
     */
    private boolean isFolderSelected(FolderListItem item) {
        if (item != null) {
            FolderListItem folderItem = SelectionManager.getInstance().findBean(item.getKey(), 5);
            return (folderItem != null && folderItem.getType() == 5) || SelectionManager.getInstance().containsAllKeys(item.files);
        }
        return false;
    }

    private boolean isFileSelected(FileListItem item) {
        if (item != null) {
            FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 5);
            // Same rule as ImageSelectAdapter: the file's own key, or a parent-folder bean whose
            // type is 5.
            return (folderItem != null && folderItem.type == 5) || SelectionManager.getInstance().containsKey(item.getKey());
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object o = v.getTag(R.id.select);
        if (o instanceof AppCompatCheckBox) {
            AppCompatCheckBox checkbox = (AppCompatCheckBox) o;
            checkbox.toggle();
        }
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // Matches getItemViewType: 1 inflates the folder row layout, anything else the image cell.
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_folder_item, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item instanceof FolderListItem) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object o = buttonView.getTag();
        if (o instanceof FolderListItem) {
            FolderListItem item = (FolderListItem) o;
            if (isChecked) {
                // Removing the single file entries first leaves the folder held as one entry
                // instead of as itself plus its files.
                SelectionManager.getInstance().removeItems(item.files);
                SelectionManager.getInstance().addItem(item);
            } else {
                // If a folder entry exists it is removed; otherwise the files were selected one by
                // one and are removed the same way.
                FolderListItem folderItem = SelectionManager.getInstance().findBean(item.getKey(), 5);
                if (folderItem != null) {
                    SelectionManager.getInstance().removeItem(folderItem);
                } else {
                    SelectionManager.getInstance().removeItems(item.files);
                }
            }
        } else if (o instanceof FileListItem) {
            FileListItem item = (FileListItem) o;
            if (isChecked) {
                SelectionManager.getInstance().addItem(item);
            } else {
                FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 5);
                // Example: with one type-5 entry covering a, b and c, unticking b removes that
                // entry, adds a, b and c, then removes b, leaving a and c.
                if (folderItem != null && folderItem.type == 5) {
                    SelectionManager.getInstance().removeItem(folderItem);
                    SelectionManager.getInstance().addItems(folderItem.files);
                    SelectionManager.getInstance().removeItemByKey(item.getKey());
                } else {
                    SelectionManager.getInstance().removeItemByKey(item.getKey());
                }
            }
        }
        // a payload makes the items rebind only their check state
        notifyItemRangeChanged(0, getItemCount(), 123);
    }


}
