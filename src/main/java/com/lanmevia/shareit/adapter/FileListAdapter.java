package com.lanmevia.shareit.adapter;

import android.graphics.Color;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.fragment.BaseFragment;

import java.io.File;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.SelectionManager;

/**
 * Lists video folders and, below an expanded folder, its files. Selection lives in
 * SelectionManager, where a fully chosen folder is held as one folder entry of type 3.
 */
public class FileListAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {

    private BaseFragment fragment;

    public FileListAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {
        Object item = getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
        checkBox.setOnCheckedChangeListener(null);
        if (item instanceof FolderListItem) {
            FolderListItem folderItem = (FolderListItem) item;
            checkBox.setTag(folderItem);
            checkBox.setChecked(isFolderSelected(folderItem));
            checkBox.setOnCheckedChangeListener(this);
            // Folder rows expand on a row click instead of toggling their checkbox.
            holder.getItemView().setTag(R.id.select, position);
            if (payloads != null && !payloads.isEmpty()) {
                return;
            }
            holder.findTextView(R.id.name).setText(new File(folderItem.folderPath).getName());
            holder.findTextView(R.id.count).setText(String.format("(%d)", folderItem.files.size()));
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_folder);
            holder.findView(R.id.indicator).setRotation(folderItem.selected ? 0 : -90);
            holder.getItemView().setBackgroundColor(folderItem.selected ? Color.parseColor("#f4f4f4") : Color.TRANSPARENT);
            holder.findView(R.id.divider).setVisibility(folderItem.selected ? View.INVISIBLE : View.VISIBLE);
        } else {
            FileListItem fileItem = (FileListItem) item;
            checkBox.setChecked(isFileSelected(fileItem));
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            holder.getItemView().setTag(R.id.select, checkBox);
            if (payloads != null && !payloads.isEmpty()) {
                return;
            }
            GlideApp.with(fragment).load(fileItem.file).placeholder(R.mipmap.icon_video_rect).transform(new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(), 2.0F))).into(holder.findImageView(R.id.cover));
            holder.findTextView(R.id.name).setText(fileItem.file.getName());
            holder.findTextView(R.id.info).setText(FileUtils.formatSize(fileItem.file.length()));
        }
    }

    private boolean isFileSelected(FileListItem fileItem) {
        return SelectionManager.getInstance().findBean(fileItem.file.getParent(), 3) != null
                || SelectionManager.getInstance().containsKey(fileItem.getKey());
    }

    /**
     * Selected when held as a folder entry or when every one of its files is selected.
     */
    private boolean isFolderSelected(FolderListItem folderItem) {
        return folderItem != null && (SelectionManager.getInstance().findBean(folderItem.getKey(), 3) != null
                || SelectionManager.getInstance().containsAllKeys(folderItem.files));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.folder_item : R.layout.audio_folder_list_item;
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof FolderListItem ? 1 : 0;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.select);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag();
        if (obj instanceof FileListItem) {
            FileListItem item = (FileListItem) obj;
            if (isChecked) {
                SelectionManager.getInstance().addItem(item);
            } else {
                // A folder held as a whole is swapped for its files before this one is dropped.
                FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 3);
                if (folderItem != null) {
                    SelectionManager.getInstance().removeItem(folderItem);
                    SelectionManager.getInstance().addItems(folderItem.files);
                }
                SelectionManager.getInstance().removeItemByKey(item.getKey());
            }
        } else if (obj instanceof FolderListItem) {
            FolderListItem item = (FolderListItem) obj;
            // Its file entries go either way, so no file is held twice.
            SelectionManager.getInstance().removeItems(item.files);
            FolderListItem held = SelectionManager.getInstance().findBean(item.getKey(), 3);
            if (held != null) {
                SelectionManager.getInstance().removeItem(held);
            }
            if (isChecked) {
                SelectionManager.getInstance().addItem(item);
            }
        }
        // Folder and file check states depend on each other, so every row is refreshed.
        notifyItemRangeChanged(0, getItemCount(), 123);
    }
}
