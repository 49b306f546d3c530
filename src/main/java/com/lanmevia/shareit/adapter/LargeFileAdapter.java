/*
 * Lists large files for FreeUpSpaceSheet, each row showing a title, a type label, the size read
 * from disk, a thumbnail and a delete button. Items are FileListItem objects whose key is used as
 * the file path throughout. A delete is confirmed in an AlertDialog; on success the path is
 * rescanned by the media scanner, the item is dropped from the adapter's list, the list redraws
 * and host.refresh() is called. Glide loads, label strings and the dialog all depend on the host's
 * activity and are skipped when it is null.
 */
package com.lanmevia.shareit.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.bean.FileListItem;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;
import com.lanmevia.shareit.view.FreeUpSpaceSheet;

import java.io.File;
import java.util.Locale;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class LargeFileAdapter extends BaseListAdapter {


    /**
     * Supplies the activity for Glide, strings and dialogs, and is refreshed after each successful
     * delete.
     */
    private FreeUpSpaceSheet host;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LargeFileAdapter(FreeUpSpaceSheet host) {
        this.host = host;
    }

    @Override
    protected void bindItemView(final CommonViewHolder helper, int position) {
        final FileListItem item = (FileListItem) getItem(position);
        TextView title = helper.findTextView(R.id.title);
        title.setText(item.getTitle());
        TextView format = helper.findTextView(R.id.format);
        // The label comes from the path alone, through the same FileTypeUtils tests as the
        // thumbnail.
        format.setText(getTypeLabel(item.getKey()));
        TextView size = helper.findTextView(R.id.size);
        // File.length() returns 0 for a path that no longer exists, so a vanished file shows a
        // zero size instead of throwing.
        size.setText(FileUtils.formatSize(new File(item.getKey()).length()));
        final ImageView view = helper.findImageView(R.id.cover);
        final File file = new File(item.getKey());
        // A missing path and a directory both get the folder icon, so the type checks below only
        // see existing regular files.
        if (!file.exists() || file.isDirectory()) {
            view.setImageResource(R.mipmap.img_folder);
        } else {
            // Thumbnail checks run video, image, audio, then APK, and the first match picks the
            // Glide request.
            if (FileTypeUtils.isVideo(item.getKey())) {
                // With no activity there is nothing to scope the Glide request to, so no request
                // is started.
                if (host.getActivity() != null) {
                    GlideApp.with(host.getActivity()).load(Uri.fromFile(file))
                            .transform(new BitmapTransformation[]{new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(host.getActivity(), 2))})
                            .placeholder(R.mipmap.icon_video_rect).error(R.mipmap.icon_video_rect)
                            .into(view);
                }
            } else if (FileTypeUtils.isImage(item.getKey())) {
                if (host.getActivity() != null) {
                    GlideApp.with(host.getActivity()).load(item.getKey())
                            .transform(new BitmapTransformation[]{new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(host.getActivity(), 2))})
                            .placeholder(R.drawable.placeholder)
                            .into(view);
                }
            } else if (FileTypeUtils.isAudio(item.getKey())) {
                if (host.getActivity() != null) {
                    GlideApp.with(host.getActivity()).load(new AudioCoverModel(item.getKey())).placeholder(R.mipmap.img_music)
                            .transform(new BitmapTransformation[]{new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(host.getActivity(), 2))})
                            .error(R.mipmap.img_music).into(view);
                }
            } else if (FileTypeUtils.isApk(item.getKey())) {
                if (host.getActivity() != null) {
                    GlideApp.with(host.getActivity()).load(new ApkIconModel(item.getKey()))
                            .placeholder(R.mipmap.img_apk)
                            .error(R.mipmap.img_apk)
                            .into(helper.findImageView(R.id.cover));
                }
            } else {
                // Any other file gets a fixed generic icon without going through Glide.
                view.setImageResource(R.mipmap.img_file1);
            }
        }
        View delete = helper.findView(R.id.delete);
        // A new listener is set on every bind so the recycled button always captures the item now
        // shown in this row.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(item);
            }
        });
    }

    /**
     * Returns a fixed English word when the device language is English, otherwise the matching
     * string resource, or an empty string when the host has no activity. Example: under a French
     * default locale a path FileTypeUtils.isApk accepts gives getString(R.string.apps).
     */
    private String getTypeLabel(String key) {
        if (FileTypeUtils.isApk(key)) {
            return isEnglish() ? "App" : host.getActivity() == null ? "" : host.getActivity().getString(R.string.apps);
        } else if (FileTypeUtils.isVideo(key)) {
            return isEnglish() ? "Video" : host.getActivity() == null ? "" : host.getActivity().getString(R.string.videos);
        } else if (FileTypeUtils.isAudio(key)) {
            return isEnglish() ? "Song" : host.getActivity() == null ? "" : host.getActivity().getString(R.string.songs);
        } else if (FileTypeUtils.isImage(key)) {
            return isEnglish() ? "Photo" : host.getActivity() == null ? "" : host.getActivity().getString(R.string.photos);
        }
        // Anything none of the tests above accept is labelled as a generic file.
        return isEnglish() ? "File" : host.getActivity() == null ? "" : host.getActivity().getString(R.string.files);
    }

    /**
     * Compares only the language code, so en_US and en_GB both count as English.
     */
    private boolean isEnglish() {
        String language = Locale.getDefault().getLanguage();
        return language != null && language.equals(new Locale("en").getLanguage());
    }

    private void confirmDelete(final FileListItem item) {
        // Without an activity no dialog can be built, so the tap is ignored.
        if (host.getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(host.getActivity())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_des)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a successful delete changes anything; when deleteFile returns false
                        // the dialog closes and the list stays as it was.
                        boolean ret = FileUtils.deleteFile(new File(item.getKey()));
                        if (ret) {
                            // Rescanning the deleted path lets the media store update its entry;
                            // both callbacks are null because nothing waits for the scan.
                            MediaScannerConnection.scanFile(App.getInstance(), new String[]{item.getKey()}, null, null);
                            // Removes the item by object from getItems(), redraws every row, then
                            // lets the host update its own state.
                            getItems().remove(item);
                            notifyDataSetChanged();
                            host.refresh();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.free_large_file_item, parent, false));
    }
}
