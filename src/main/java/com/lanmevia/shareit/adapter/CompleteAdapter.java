/*
 * Lists finished transfer records (TaskRecord). Each row shows an icon picked by file type, the
 * path text, the size, and either an open button or a done mark depending on state. Items that are
 * not TaskRecord get view type 1 and the view_more layout, and bindItemView leaves them untouched.
 * Glide loads go through the owning CompleteFragment and start only while fragment.isActive()
 * returns true. The open button checks the disk when it is tapped, and a missing file, a
 * directory, an APK and any other file each take a different action.
 */
package com.lanmevia.shareit.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.OpenDirActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.TaskRecord;
import com.lanmevia.shareit.fragment.CompleteFragment;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.io.File;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.ShareIntents;

public class CompleteAdapter extends BaseListAdapter {

    /**
     * Supplies the Glide lifecycle, the context, strings, activity launches and the transfer
     * helper used for installs.
     */
    CompleteFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CompleteAdapter(CompleteFragment completeFragment) {
        fragment = completeFragment;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
        Object o = getItem(position);
        if (o instanceof TaskRecord) {
            final TaskRecord entity = (TaskRecord) o;
            ImageView iconImageView = holder.findImageView(R.id.cover);
            // The icon checks run in order and the first match wins. A directory is detected on
            // disk; video, image, audio and APK are judged from the name; anything else gets
            // img_file1.
            if (new File(entity.name).isDirectory()) {
                iconImageView.setImageResource(R.mipmap.img_folder);
            } else if (FileTypeUtils.isVideo(entity.name)) {
                // When isActive is false, nothing is loaded and the ImageView keeps whatever
                // drawable it already had.
                if (fragment.isActive()) {
                    GlideApp.with(fragment).load(Uri.fromFile(new File(entity.name))).placeholder(R.mipmap.icon_video_rect).error(R.mipmap.icon_video_rect).transform(new BitmapTransformation[] {new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))}).placeholder(R.drawable.placeholder).into(iconImageView);
                }
            } else if (FileTypeUtils.isImage(entity.name)) {
                if (fragment.isActive()) {
                    // Images are loaded straight from the path with a placeholder but no error
                    // drawable.
                    GlideApp.with(fragment).load(entity.name).transform(new BitmapTransformation[] {new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))}).placeholder(R.drawable.placeholder).into(iconImageView);
                }
            } else if (FileTypeUtils.isAudio(entity.name)) {
                if (fragment.isActive()) {
                    GlideApp.with(fragment).load(new AudioCoverModel(entity.name)).placeholder(R.mipmap.img_music).error(R.mipmap.img_music).transform(new BitmapTransformation[] {new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(fragment.getActivity(), 2.0F))}).placeholder(R.drawable.placeholder).into(iconImageView);
                }
            } else if (FileTypeUtils.isApk(entity.name)) {
                if (fragment.isActive()) {
                    // APK icons come from ApkIconModel without a transformation, so their corners
                    // are not rounded.
                    GlideApp.with(fragment).load(new ApkIconModel(entity.name)).placeholder(R.mipmap.img_apk).error(R.mipmap.img_apk).into(holder.findImageView(R.id.cover));
                }
            } else {
                iconImageView.setImageResource(R.mipmap.img_file1);
            }
            // The title shows entity.path, while every file access in this class uses entity.name.
            holder.findTextView(R.id.title).setText(entity.path);
            holder.findTextView(R.id.size).setText(FileUtils.formatSize(entity.totalSize));
            View openView = holder.findView(R.id.open);
            // State 1 hides the open button and shows the done mark (see R.id.done below); every
            // other state does the reverse.
            openView.setVisibility(entity.state == 1 ? View.GONE : View.VISIBLE);
            // A new listener is made on each bind so it captures this row's record; a recycled row
            // never keeps the previous record.
            openView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    File file = new File(entity.name);
                    // Existence is checked at tap time, not bind time, so a file deleted after
                    // binding produces the file_no_found toast.
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                    } else if (file.isDirectory()) {
                        fragment.startActivity(new Intent(fragment.getActivity(), OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
                    } else if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                        // APK paths go to the fragment's transfer helper for installing instead of
                        // to an app chooser.
                        fragment.getTransferHelper().install(file.getAbsolutePath());
                    } else {
                        ShareIntents.chooseAppToOpen(v.getContext(), file);
                    }
                }
            });
            holder.findView(R.id.done).setVisibility(entity.state == 1 ? View.VISIBLE : View.GONE);
        }
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_more, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_complete, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // A TaskRecord keeps the base adapter's view type; anything else gets 1, which
        // createHolder maps to view_more.
        return getItem(position) instanceof TaskRecord ? super.getItemViewType(position) : 1;
    }
}
