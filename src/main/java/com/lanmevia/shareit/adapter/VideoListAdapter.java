package com.lanmevia.shareit.adapter;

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
import com.lanmevia.shareit.fragment.VideoListFragment;

import java.util.List;

import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.SelectionManager;

/**
 * Video file list whose checked state is kept in the shared SelectionManager, not in the adapter.
 */
public class VideoListAdapter extends BaseListAdapter<FileListItem> implements CompoundButton.OnCheckedChangeListener {

    private VideoListFragment fragment;

    public VideoListAdapter(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileListItem item = getItem(position);
        AppCompatCheckBox selectView = holder.findView(R.id.select);
        selectView.setOnCheckedChangeListener(null);
        selectView.setChecked(isVideoChecked(item));
        selectView.setTag(item);
        selectView.setOnCheckedChangeListener(this);
        holder.getItemView().setTag(R.id.select, selectView);
        // With a payload only the checkbox state is refreshed.
        if (payloads == null || payloads.isEmpty()) {
            GlideApp.with(fragment).load(item.file).placeholder(R.mipmap.icon_video_rect).error(R.mipmap.icon_video_rect).transform(new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(), 2.0F))).into(holder.findImageView(R.id.cover));
            holder.findTextView(R.id.name).setText(item.file.getName());
            holder.findTextView(R.id.info).setText(FileUtils.formatSize(item.file.length()));
        }
    }

    /**
     * Checked when the file itself is selected, or when its whole folder is (a type 3 entry).
     */
    private boolean isVideoChecked(FileListItem item) {
        FolderListItem folder = SelectionManager.getInstance().findBean(item.file.getParent(), 3);
        return SelectionManager.getInstance().containsKey(item.getKey()) || folder != null;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object item = v.getTag(R.id.select);
        if (item instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) item).toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof FileListItem) {
            FileListItem item = (FileListItem) tag;
            if (isChecked) {
                SelectionManager.getInstance().addItem(item);
            } else {
                FolderListItem folder = SelectionManager.getInstance().findBean(item.file.getParent(), 3);
                if (folder != null) {
                    // the whole folder was selected: select its files one by one, then drop this one
                    SelectionManager.getInstance().removeItem(folder);
                    SelectionManager.getInstance().addItems(folder.files);
                }
                SelectionManager.getInstance().removeItemByKey(item.getKey());
            }
        }
    }
}
