/*
 * Shows the user's current selection as rows with a title, a size, a file count for folder
 * entries, a cover picked by file type and a delete button. Each item's key is used as a file
 * path. A plain file's size comes from its length. A directory that is not a FolderListItem has
 * its size summed on a background thread and posted back to the main thread. Delete removes the
 * entry from both the shared SelectionManager and this adapter's list, then redraws every row.
 */
package com.lanmevia.shareit.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.io.File;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.GlideApp;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.Item;
import unnamed.SelectionManager;

public class SelectedFileAdapter extends BaseListAdapter {
    /**
     * Used for every Glide request and for converting the corner radius from dp to pixels.
     */
    private Context context;

    public SelectedFileAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected void bindItemView(final CommonViewHolder holder, final int position) {
        // The same File built from the item key drives both the size branch and the cover choice
        // further down.
        final Item item = (Item) getItem(position);
        final File file = new File(item.getKey());
        holder.findTextView(R.id.name).setText(item.getTitle());
        final TextView sizeView = holder.findTextView(R.id.size);
        TextView countView = holder.findTextView(R.id.count);
        if (item instanceof FolderListItem) {
            FolderListItem it = (FolderListItem) item;
            // Folder entries show the total from FileTypeUtils. The count reads "(3)" for three
            // files, and is empty when files is null.
            sizeView.setText(FileUtils.formatSize(FileTypeUtils.getTotalSize(it)));
            countView.setText(it.files == null ? "" : ("(" + it.files.size() + ")"));
        } else {
            // Cleared explicitly because holders are reused, and a recycled row may still show a
            // folder's count.
            countView.setText("");
            if (file.isFile()) {
                sizeView.setText(FileUtils.formatSize(file.length()));
            } else {
                // Directory size is computed in the background; the tag drops results for rows bound to another position.
                sizeView.setTag(position);
                App.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the background thread because summing a whole directory tree can
                        // take long.
                        final long size = FileUtils.getPathSize(file.getAbsolutePath());
                        App.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a holder bound for position 4 and then rebound for
                                // position 9 carries tag 9. The size computed for 4 then arrives,
                                // fails this check and leaves the text empty.
                                if (sizeView.getTag().equals(position)) {
                                    sizeView.setText(FileUtils.formatSize(size));
                                } else {
                                    sizeView.setText("");
                                }
                            }
                        });

                    }
                });
            }

        }


        holder.findView(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item leaves the global selection and this list together. The full redraw
                // rebinds every row, so the positions captured by other rows' listeners are
                // refreshed.
                SelectionManager.getInstance().removeItem(item);
                getItems().remove(item);
                notifyDataSetChanged();
            }
        });
        ImageView coverView = holder.findImageView(R.id.cover);
        // Type checks run in this order on the path: video, image, audio, apk. Other files get a
        // generic icon, and anything that is not a file gets the folder icon.
        if (file.isFile()) {
            if (FileTypeUtils.isVideo(file.getAbsolutePath())) {
                GlideApp.with(context)
                        .load(Uri.fromFile(file))
                        .transform(new BitmapTransformation[]{ new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(context, 2.0F)) })
                        .placeholder(R.mipmap.icon_video_rect)
                        .error(R.mipmap.icon_video_rect)
                        .into(coverView);
            } else if (FileTypeUtils.isImage(file.getAbsolutePath())) {
                GlideApp.with(context)
                        .load(file)
                        .transform(new BitmapTransformation[]{ new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(context, 2.0F)) })
                        .placeholder(R.drawable.placeholder)
                        .into(coverView);
            } else if (FileTypeUtils.isAudio(file.getAbsolutePath())) {
                // Audio covers come through AudioCoverModel and use a 1dp corner, while video and
                // image use 2dp.
                GlideApp.with(context)
                        .load(new AudioCoverModel(file.getAbsolutePath()))
                        .placeholder(R.mipmap.img_music)
                        .error(R.mipmap.img_music)
                        .transform(new BitmapTransformation[]{ new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(context, 1.0F)) })
                        .into(coverView);

            } else if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                // APK icons are loaded with no crop or rounding.
                GlideApp.with(context)
                        .load(new ApkIconModel(file.getAbsolutePath()))
                        .placeholder(R.mipmap.img_apk)
                        .error(R.mipmap.img_apk)
                .into(holder.findImageView(R.id.cover));
            } else {
                coverView.setImageResource(R.mipmap.img_file1);
            }
        } else {
            coverView.setImageResource(R.mipmap.img_folder);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CommonViewHolder inflateViewHolder(ViewGroup parent, int type) {
        // Every view type inflates selected_item, so all rows share one layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_item, parent, false);
        return new CommonViewHolder(v);
    }
}
