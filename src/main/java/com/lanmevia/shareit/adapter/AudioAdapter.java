/*
 * Binds audio files (FileListItem) into rows with a cover, a name, an info line and a checkbox,
 * and mirrors each checkbox into the shared SelectionManager singleton. bindItemView is empty, so
 * rows are filled only through bindPayloads. A tap on a row toggles the checkbox stored in the
 * row's tag, and the resulting onCheckedChanged call adds or removes the file. A file counts as
 * checked either by its own key or through a type-4 folder entry for its parent directory;
 * unchecking one file of such a folder splits the folder entry into per-file entries.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.fragment.SongListFragment;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.SelectionManager;

public class AudioAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Lifecycle owner for the Glide cover loads.
     */
    private SongListFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AudioAdapter(SongListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {
        FileListItem fileListItem = (FileListItem) getItem(position);
        AppCompatCheckBox selectView = holder.findView(R.id.select);
        // The listener is detached before setChecked so that restoring a recycled row's state does
        // not run onCheckedChanged and change SelectionManager; it is attached again afterwards.
        selectView.setOnCheckedChangeListener(null);
        selectView.setChecked(isAudioChecked(fileListItem));
        // The item tag carries the FileListItem to onCheckedChanged, and the itemView tag under
        // R.id.select lets onClick reach this checkbox.
        selectView.setTag(fileListItem);
        selectView.setOnCheckedChangeListener(this);
        holder.getItemView().setTag(R.id.select, selectView);
        // With a payload only the checkbox state is refreshed. The cover, name and artist/size text
        // load only on a full bind.
        if (payloads == null || payloads.isEmpty()) {
            // The cover is loaded from an AudioCoverModel keyed by the file key, center-cropped
            // and then rounded by 2dp; img_music is shown while loading and on failure.
            GlideApp.with(fragment).load(new AudioCoverModel(fileListItem.getKey())).placeholder(R.mipmap.img_music).error(R.mipmap.img_music).transform(new BitmapTransformation[] {new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(), 2.0F))}).into(holder.findImageView(R.id.cover));
            holder.findTextView(R.id.name).setText(fileListItem.file.getName());
            // The info line is meta.md5 and the formatted file length, separated by three spaces.
            holder.findTextView(R.id.info).setText(String.format("%s   %s", new Object[] {fileListItem.meta.md5, FileUtils.formatSize(fileListItem.file.length())}));
        }
    }

    /**
     * Returns false for a null item. Otherwise it looks up the parent directory with findBean and
     * also checks the item's own key.
     */
    private boolean isAudioChecked(FileListItem fileListItem) {
        if (fileListItem != null) {
            FolderListItem folderListItem = SelectionManager.getInstance().findBean(fileListItem.file.getParent(), 4);
            // Checked when the file itself is selected, or when its folder entry from findBean has
            // type 4.
            return SelectionManager.getInstance().containsKey(fileListItem.getKey()) || (folderListItem != null && folderListItem.type == 4);
        } else {
            return false;
        }
    }

    /**
     * Every row inflates audio_list_item; viewType is not used.
     */
    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onClick(View v) {
        // Toggling the checkbox runs onCheckedChanged exactly as a direct tap on the box would.
        super.onClick(v);
        Object item = v.getTag(R.id.select);
        if (item instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) item).toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object item = buttonView.getTag();
        if (item instanceof FileListItem) {
            FileListItem fileListItem = (FileListItem) item;
            if (isChecked) {
                SelectionManager.getInstance().addItem(fileListItem);
            } else {
                // When no type-4 folder entry covers the parent directory, only the file's own key
                // is removed.
                FolderListItem listItem = SelectionManager.getInstance().findBean(fileListItem.file.getParent(), 4);
                if (listItem == null || listItem.type != 4) {
                    SelectionManager.getInstance().removeItemByKey(fileListItem.getKey());
                } else {
                    // the whole folder was selected: select its files one by one, then drop this file
                    SelectionManager.getInstance().removeItem(listItem);
                    SelectionManager.getInstance().addItems(listItem.files);
                    // This must come after addItems, because addItems puts this file back along
                    // with its siblings. Once it runs, the siblings stay selected and only this
                    // file is dropped.
                    SelectionManager.getInstance().removeItemByKey(fileListItem.getKey());
                }
            }
        }
    }
}
