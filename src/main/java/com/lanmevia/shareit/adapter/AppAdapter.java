/*
 * Shows one row per app package, with its name, its file size and an icon loaded from the package
 * path. Selection lives in the shared SelectionManager singleton, keyed by each item's key. A
 * row's checkbox shows whether that key is present, and toggling the checkbox adds or removes the
 * item there. Clicking the row toggles the same checkbox, so both paths go through
 * onCheckedChanged. All binding happens in bindPayloads; a bind with a payload refreshes only the
 * checkbox.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.fragment.AppFragment;
import com.lanmevia.shareit.glide.ApkIconModel;

import java.io.File;
import java.util.List;

import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.Item;
import unnamed.SelectionManager;

public class AppAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {

    private AppFragment fragment;

    public AppAdapter(AppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {
        final AppListItem item = (AppListItem) getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
        // The listener is detached before setChecked so that restoring a recycled row's state does
        // not fire onCheckedChanged and change the selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(SelectionManager.getInstance().containsKey(item.getKey()));
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);
        // The checkbox is stored on the row view under R.id.select so that onClick can find it and
        // toggle it.
        holder.getItemView().setTag(R.id.select, checkBox);
        // A non-empty payload is a partial update, so the name, size and icon set by an earlier
        // full bind are kept.
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.name).setText(item.title);
        // The size is read from the file on disk at every bind; File.length gives 0 when the file
        // does not exist.
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(new File(item.path).length()));
        GlideApp.with(fragment).load(new ApkIconModel(item.path)).placeholder(R.mipmap.img_apk).error(R.mipmap.img_apk).into(holder.findImageView(R.id.cover));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public CommonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag();
        // Only the AppListItem tag set in bindPayloads is acted on; any other tag is ignored.
        if (obj instanceof AppListItem) {
            if (isChecked) {
                SelectionManager.getInstance().addItem((Item) obj);
            } else {
                SelectionManager.getInstance().removeItemByKey(((AppListItem) obj).getKey());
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
