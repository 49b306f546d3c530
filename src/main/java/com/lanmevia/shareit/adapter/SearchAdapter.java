/*
 * Lists search results, each an Item that is either an AppListItem or a FileListItem, in one row
 * layout with a title, size, cover image and checkbox. Selection is kept in the SelectionManager
 * singleton, keyed by Item.getKey(), rather than in the adapter: checkbox changes add items to it
 * or remove them, and each bind reads the checked state back. All binding happens in bindPayloads,
 * which always rebinds the checkbox and redraws text and cover only when there are no payloads.
 * Tapping a row toggles its checkbox.
 */
package com.lanmevia.shareit.adapter;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.SearchActivity;
import com.lanmevia.shareit.bean.AppListItem;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.glide.ApkIconModel;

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

public class SearchAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Used as the Glide scope and for dp-to-px conversion of the cover's corner radius.
     */
    private SearchActivity activity;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SearchAdapter(SearchActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void bindPayloads(CommonViewHolder holder, int position, List payloads) {

        Item item = (Item) getItem(position);
        AppCompatCheckBox select = (AppCompatCheckBox) holder.findView(R.id.select);
        // Detaching the listener keeps setChecked from writing back into SelectionManager while
        // the row is being bound.
        select.setOnCheckedChangeListener(null);
        select.setChecked(SelectionManager.getInstance().containsKey(item.getKey()));
        select.setTag(item);
        select.setOnCheckedChangeListener(this);
        // The keyed tag lets onClick find this row's checkbox, while the default tag still holds
        // the position set by the base class.
        holder.getItemView().setTag(R.id.select, select);

        if (payloads == null || payloads.isEmpty()) {
            holder.findTextView(R.id.title).setText(item.getTitle());
            // The size is read from disk for the path in getKey(); File.length() returns 0 for a
            // missing file, so such a row shows a zero size.
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(new File(item.getKey()).length()));
            ImageView cover = holder.findImageView(R.id.cover);

            // Apps show their APK icon; for files the loader is chosen by the type of the key
            // path, with a generic file icon as the fallback.
            if (item instanceof AppListItem) {
                AppListItem appListItem = (AppListItem) item;
                GlideApp.with(activity)
                        .load(new ApkIconModel(appListItem.path))
                        .into(holder.findImageView(R.id.cover));
            } else {
                // Any Item that is not an AppListItem is cast to FileListItem.
                FileListItem fileListItem = (FileListItem) item;
                if (FileTypeUtils.isVideo(item.getKey()) || FileTypeUtils.isImage(item.getKey())) {
                    GlideApp.with(activity)
                            .load(new File(fileListItem.getKey()))
                            .placeholder(R.drawable.placeholder)
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(activity, 1.0F))
                            })
                            .into(cover);
                } else if (FileTypeUtils.isAudio(item.getKey())) {
                    GlideApp.with(activity)
                            .load(FileTypeUtils.getAlbumArtUri(fileListItem.meta.type))
                            .placeholder(R.mipmap.img_music)
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 1.0F))})
                            .into(cover);
                } else if (FileTypeUtils.isApk(item.getKey())) {
                    GlideApp.with(activity)
                            .load(new ApkIconModel(fileListItem.getKey()))
                            .placeholder(R.mipmap.img_apk)
                            .error(R.mipmap.img_apk)
                            .into(holder.findImageView(R.id.cover));
                } else {
                    cover.setImageResource(R.drawable.ic_icon_file);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        // super reports the position to the OnItemClickListener; toggling the checkbox then fires
        // onCheckedChanged, which updates SelectionManager.
        super.onClick(v);

        Object tag = v.getTag(R.id.select);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false));
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof Item) {
            Item item = (Item) tag;
            if (isChecked) {
                selectFile(item);
            } else {
                deselectFile(item);
            }
        }
    }

    private void selectFile(Item SelectionItem) {
        SelectionManager.getInstance().addItem(SelectionItem);
    }

    private void deselectFile(final Item SelectionItem) {
        SelectionManager.getInstance().removeItemByKey(SelectionItem.getKey());
    }
}
