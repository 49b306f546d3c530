package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.fragment.PackageListFragment;
import com.lanmevia.shareit.glide.ApkIconModel;

import java.util.List;

import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.SelectionManager;

/**
 * Lists APK files for sharing. A row's checkbox mirrors whether the file's key is in the shared
 * SelectionManager, and toggling it adds or removes that file.
 */
public class AppListAdapter extends BaseListAdapter<FileListItem> implements CompoundButton.OnCheckedChangeListener {

    private PackageListFragment fragment;

    public AppListAdapter(PackageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileListItem item = getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(SelectionManager.getInstance().containsKey(item.getKey()));
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);
        holder.getItemView().setTag(R.id.select, checkBox);
        // A non-empty payload is a selection-only refresh.
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.name).setText(item.getTitle());
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(item.file.length()));
        GlideApp.with(fragment).load(new ApkIconModel(item.getKey())).placeholder(R.mipmap.img_apk).error(R.mipmap.img_apk).into(holder.findImageView(R.id.cover));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag();
        if (obj instanceof FileListItem) {
            if (isChecked) {
                SelectionManager.getInstance().addItem((FileListItem) obj);
            } else {
                SelectionManager.getInstance().removeItemByKey(((FileListItem) obj).getKey());
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.select);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }
}
