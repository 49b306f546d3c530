/*
 * Shows one folder's contents as rows with name, size, cover and checkbox, and keeps each checkbox
 * in step with the shared SelectionManager, keyed by the file's key. All binding happens in
 * bindPayloads: a full bind sets text and cover, while a bind with a non-empty payload list only
 * refreshes the checkbox and the row tags. Tapping a file row, or a directory that is already
 * selected, toggles its checkbox, and the toggle reaches onCheckedChanged. Tapping an unselected
 * directory opens a new FileExploreFragment for it inside the parent fragment's container. Glide
 * image loads are tied to the fragment given to the constructor.
 */
package com.lanmevia.shareit.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.fragment.BaseFragment;
import com.lanmevia.shareit.fragment.FileExploreFragment;

import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import unnamed.SelectionManager;

public class FolderAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Serves as the lifecycle owner for Glide loads and as the source of the activity and parent
     * fragment used for navigation in onClick.
     */
    private BaseFragment fragment;

    public FolderAdapter(BaseFragment fileExploreFragment) {
        this.fragment = fileExploreFragment;
    }

    /**
     * Does nothing; rows are filled in bindPayloads instead.
     */
    @Override
    protected void bindItemView(CommonViewHolder holder, int i) {
    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int i, List list) {
        FileListItem fileListItem = (FileListItem) getItem(i);
        AppCompatCheckBox checkBox = holder.findView(R.id.checkbox);
        // Detached before setChecked so that rebinding a recycled row does not fire
        // onCheckedChanged and alter SelectionManager, then reattached.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(SelectionManager.getInstance().containsKey(fileListItem.getKey()));
        checkBox.setTag(fileListItem);
        checkBox.setOnCheckedChangeListener(this);
        // Two row tags are set: the checkbox under R.id.select and the item itself as the plain
        // tag, and onClick reads both.
        holder.getItemView().setTag(R.id.select, checkBox);
        holder.getItemView().setTag(fileListItem);
        // A non-empty payload means only the selection state changed, so name, size and cover are
        // left as they are.
        if (null != list && !list.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.name).setText(fileListItem.file.getName());
        // Size is shown only for regular files; directories hide the field.
        if (fileListItem.file.isFile()) {
            holder.findTextView(R.id.size).setVisibility(View.VISIBLE);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(fileListItem.file.length()));
        } else {
            holder.findTextView(R.id.size).setVisibility(View.GONE);
        }

        if (fileListItem.file.isDirectory()) {
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_folder);
        } else {

            // A 2dp corner radius converted to pixels for the rounded thumbnails.
            int cornerPixes = DensityUtil.dpToPx(App.getInstance(), 2.0F);

            // Videos load from the File and images from the key path, both center-cropped with
            // rounded corners; audio and all other files get fixed icons.
            if (FileTypeUtils.isVideo(fileListItem.getKey())) {
                GlideApp.with(this.fragment).load(fileListItem.file)
                        .placeholder(R.drawable.placeholder)
                        .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                new RoundedCorners(cornerPixes))
                        .into(holder.findImageView(R.id.cover));
            } else if (FileTypeUtils.isImage(fileListItem.getKey())) {
                GlideApp.with(this.fragment).load(fileListItem.getKey())
                        .placeholder(R.drawable.placeholder)
                        .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                new RoundedCorners(cornerPixes))
                        .into(holder.findImageView(R.id.cover));
            } else if (FileTypeUtils.isAudio(fileListItem.getKey())) {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_music);
            } else {
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_file1);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item, parent, false);
        return new CommonViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag();
        if (tag instanceof FileListItem) {
            FileListItem fileListItem = (FileListItem) tag;
            // A file is selected rather than opened when its row is tapped.
            if (fileListItem.file.isFile()) {
                Object select = v.getTag(R.id.select);
                if (select instanceof AppCompatCheckBox) {
                    ((AppCompatCheckBox) select).toggle();
                }
                return;
            }

            // A directory that is already selected is toggled off instead of being opened, so only
            // unselected directories navigate.
            if (SelectionManager.getInstance().containsKey(fileListItem.getKey())) {
                Object select = v.getTag(R.id.select);
                if (select instanceof AppCompatCheckBox) {
                    ((AppCompatCheckBox) select).toggle();
                }
                return;
            }

            Bundle bundle = new Bundle();
            // The new fragment reads the directory to show from the "data" argument.
            bundle.putString("data", fileListItem.getKey());
            Fragment fragment = Fragment.instantiate(this.fragment.getActivity(),
                    FileExploreFragment.class.getName(), bundle);
            Fragment parent = this.fragment.getParentFragment();
            // Without a parent fragment the tap does nothing. Otherwise the new folder replaces
            // the container content and goes on the back stack, so Back returns to this folder.
            // commitAllowingStateLoss lets the commit go through even after state was saved, but
            // then the transaction is not kept in the saved state.
            if (null != parent) {
                parent.getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the FileListItem set in bindPayloads; checking adds it, and unchecking
        // removes it by key.
        Object tag = buttonView.getTag();
        if (isChecked) {
            SelectionManager.getInstance()
                    .addItem((FileListItem) tag);
        } else {
            SelectionManager.getInstance()
                    .removeItemByKey(((FileListItem) tag).getKey());
        }
    }
}
