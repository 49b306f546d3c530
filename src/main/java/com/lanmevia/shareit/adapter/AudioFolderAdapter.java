/*
 * Lists audio folders and their files as one flat list, with folder rows as view type 1 and file
 * rows as type 0. A folder counts as selected either through a whole-folder entry of type 4 that
 * SelectionManager finds by the folder path, or when every one of its file keys is present. A file
 * counts as selected through its parent folder's type-4 entry or through its own key. Each
 * checkbox change updates SelectionManager and then rebinds every row with a payload. That payload
 * makes bindPayloads refresh only the checkboxes, because one folder change affects its files'
 * boxes and the reverse.
 */
package com.lanmevia.shareit.adapter;

import android.graphics.Color;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.fragment.BaseFragment;

import java.io.File;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.Item;
import unnamed.SelectionManager;

public class AudioFolderAdapter<T> extends BaseListAdapter<T> implements CompoundButton.OnCheckedChangeListener {

    private BaseFragment fragment;

    public AudioFolderAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {
        T item = getItem(position);
        if (item instanceof FolderListItem) {
            FolderListItem folderItem = (FolderListItem) item;
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            // The listener is cleared before the tag and checked state are set, so binding a
            // recycled row does not write to the selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setTag(folderItem);
            checkBox.setChecked(isFolderSelected(folderItem));
            checkBox.setOnCheckedChangeListener(this);
            // Folder rows store their position rather than the checkbox under R.id.select, so
            // onClick's instanceof check fails for them and a row click does not toggle a folder's
            // box.
            holder.getItemView().setTag(R.id.select, position);
            if (payloads != null && !payloads.isEmpty()) {
                return;
            }
            holder.findTextView(R.id.name).setText(new File(folderItem.folderPath).getName());
            // The count in brackets is the number of files held by the folder item.
            holder.findTextView(R.id.count).setText(String.format("(%d)", folderItem.files.size()));
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_folder);
            // When folderItem.selected is true, the indicator is unrotated, the background is
            // light grey and the divider is hidden. When it is false, the indicator is turned -90
            // degrees, the background is transparent and the divider shows.
            holder.findView(R.id.indicator).setRotation(folderItem.selected ? 0 : -90);
            holder.getItemView().setBackgroundColor(folderItem.selected ? Color.parseColor("#f4f4f4") : Color.TRANSPARENT);
            holder.findView(R.id.divider).setVisibility(folderItem.selected ? View.INVISIBLE : View.VISIBLE);
        } else {
            final FileListItem fileItem = (FileListItem) item;
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.select);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isFileSelected(fileItem));
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            holder.getItemView().setTag(R.id.select, checkBox);
            if (payloads != null && !payloads.isEmpty()) {
                return;
            }
            // The cover image comes from a URI built from meta.type and is center-cropped, then
            // given corners rounded by 2 dp converted to pixels.
            GlideApp.with(fragment).load(FileTypeUtils.getAlbumArtUri(fileItem.meta.type)).placeholder(R.mipmap.img_music).transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(App.getInstance(), 2.0f))}).into(holder.findImageView(R.id.cover));
            holder.findTextView(R.id.name).setText(fileItem.file.getName());
            // The info line puts meta.md5 and the formatted file size side by side, separated by
            // three spaces.
            holder.findTextView(R.id.info).setText(String.format("%s   %s", fileItem.meta.md5, FileUtils.formatSize(fileItem.file.length())));
        }
    }

    private boolean isFileSelected(FileListItem fileItem) {
        if (fileItem != null) {
            FolderListItem folderItem = SelectionManager.getInstance().findBean(fileItem.file.getParent(), 4);
            // A file is selected when its parent folder has a type-4 entry or its own key is
            // present. For example, for a file in a folder with no entry, the result depends only
            // on containsKey.
            if ((folderItem == null || folderItem.type != 4) && !SelectionManager.getInstance().containsKey(fileItem.getKey())) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean isFolderSelected(FolderListItem folderItem) {
        if (folderItem != null) {
            FolderListItem item = SelectionManager.getInstance().findBean(folderItem.getKey(), 4);
            // A folder is selected when its own key maps to a type-4 entry, or when
            // containsAllKeys finds every file in its list.
            if ((item == null || item.getType() != 4) && !SelectionManager.getInstance().containsAllKeys(folderItem.files)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public CommonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for FolderListItem rows and gets the folder
        // layout; every other type gets the audio file layout.
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_folder_list_item, parent, false));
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
    public int getItemViewType(int position) {
        if (getItem(position) instanceof FolderListItem) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag();
        if (obj instanceof FileListItem) {
            FileListItem item = (FileListItem) obj;
            if (isChecked) {
                SelectionManager.getInstance().addItem(item);
            } else {
                // Unchecking one file of a wholly selected folder splits the folder entry into
                // per-file entries and then drops this file. For example, with folder {a,b,c}
                // selected, unchecking b leaves a and c selected. A null folder result makes
                // isFolderSelected return false, so only the key is removed.
                FolderListItem folderItem = SelectionManager.getInstance().findBean(item.file.getParent(), 4);
                if (isFolderSelected(folderItem)) {
                    SelectionManager.getInstance().removeItem(folderItem);
                    SelectionManager.getInstance().addItems(folderItem.files);
                    SelectionManager.getInstance().removeItemByKey(item.getKey());
                } else {
                    SelectionManager.getInstance().removeItemByKey(item.getKey());
                }
            }
        } else if (obj instanceof FolderListItem) {
            FolderListItem item = (FolderListItem) obj;
            if (isChecked) {
                // The folder's individual file entries are removed before the whole-folder entry
                // is added, so its files are not held twice.
                SelectionManager.getInstance().removeItems(item.files);
                SelectionManager.getInstance().addItem((Item) item);
            } else {
                // When no whole-folder entry exists, the folder was selected file by file, so
                // those file entries are removed instead.
                FolderListItem folderTask = SelectionManager.getInstance().findBean(item.getKey(), 4);
                if (folderTask != null) {
                    SelectionManager.getInstance().removeItem(folderTask);
                } else {
                    SelectionManager.getInstance().removeItems(item.files);
                }
            }
        }
        // The non-empty payload 123 makes every row's bindPayloads update only its checkbox.
        notifyItemRangeChanged(0, getItemCount(), 123);
    }
}
