/*
 * Shows a folder listing as rows of a name and a thumbnail, where each item is a path string.
 * bindItemView turns the path into a File, shows its name and picks a cover: a fixed folder icon
 * for directories, a Glide load for video, image, audio or APK files, and a generic file icon for
 * the rest. Every Glide request is tied to the FolderFragment passed to the constructor, so it
 * follows that fragment's lifecycle.
 */
package com.lanmevia.shareit.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.fragment.FolderFragment;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.io.File;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class DirectoryAdapter extends BaseListAdapter {


    /**
     * Lifecycle scope for every Glide thumbnail request made by this adapter.
     */
    private FolderFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DirectoryAdapter(FolderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void bindItemView(final CommonViewHolder holder, int position) {
        // Items must be path strings; any other item type fails this cast.
        String path = (String) getItem(position);
        File file = new File(path);
        TextView textView = holder.findTextView(R.id.name);
        textView.setText(file.getName());
        if (file.isDirectory()) {
            // Clearing first cancels any Glide load still pending on this recycled ImageView, so a
            // late thumbnail cannot replace the folder icon set on the next line.
            GlideApp.with(fragment).clear(holder.findImageView(R.id.cover));
            holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_folder);
        } else {
            // A 2 dp corner radius converted to pixels, used by the video, image and audio
            // branches; APK icons are drawn without the crop and rounding.
            final int radius = DensityUtil.dpToPx(App.getInstance(),2);
            // The checks run in this order and the first match wins, so a path accepted by more
            // than one FileTypeUtils test gets the earlier branch's thumbnail.
            if (FileTypeUtils.isVideo(file.getPath())) {
                // Video frames load through a file Uri, with the video icon shown both while
                // loading and on failure.
                GlideApp.with(fragment).load(Uri.fromFile(file)).placeholder(R.mipmap.icon_video_rect)
                        .error(R.mipmap.icon_video_rect)
                        .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(radius)})
                        .into(holder.findImageView(R.id.cover));
            } else if (FileTypeUtils.isImage(file.getPath())) {
                // Images get a placeholder but no error drawable.
                GlideApp.with(fragment).load(file.getPath()).placeholder(R.drawable.placeholder)
                        .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(radius)})
                        .into(holder.findImageView(R.id.cover));
            } else if (FileTypeUtils.isAudio(file.getPath())) {
                GlideApp.with(fragment).load(new AudioCoverModel(path)).placeholder(R.mipmap.img_music)
                        .error(R.mipmap.img_music)
                        .transform(new BitmapTransformation[]{new CenterCrop(), new RoundedCorners(radius)})
                        .into(holder.findImageView(R.id.cover));
            } else if (FileTypeUtils.isApk(path)) {
                GlideApp.with(fragment).load(new ApkIconModel(path))
                        .placeholder(R.mipmap.img_apk)
                        .error(R.mipmap.img_apk)
                        .into(holder.findImageView(R.id.cover));
            } else {
                // Cleared for the same reason as directories, before the fixed icon is set.
                GlideApp.with(fragment).clear(holder.findImageView(R.id.cover));
                holder.findImageView(R.id.cover).setImageResource(R.mipmap.img_file1);
            }

        }

    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so the RecyclerView attaches the row itself.
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.open_dir_item, parent, false));
    }
}
