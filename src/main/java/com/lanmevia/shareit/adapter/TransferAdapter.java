/*
 * Binds the rows of the live transfer screen: an ad card, file count and size summaries, and one
 * row per send or receive task with its progress, state-specific controls and a cover image. All
 * binding happens in bindPayloads; bindItemView is left empty. A non-empty payload list lets a
 * running task refresh only its progress bar and byte counts. A row's view type comes from the
 * ItemType each item reports, and createItemHolder maps that type to a layout.
 */
package com.lanmevia.shareit.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.shareit.OpenDirActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WebTransferActivity;
import com.lanmevia.shareit.ad.TransferCardAd;
import com.lanmevia.shareit.bean.ItemType;
import com.lanmevia.shareit.bean.SimpleTypeZeroItem;
import com.lanmevia.shareit.bean.TaskReceiveItem;
import com.lanmevia.shareit.bean.TaskSendItem;
import com.lanmevia.shareit.bean.TypeFiveItem;
import com.lanmevia.shareit.bean.TypeFourItem;
import com.lanmevia.shareit.glide.ApkIconModel;
import com.lanmevia.shareit.glide.audio.AudioCoverModel;

import java.io.File;
import java.util.List;

import share_files.com.sharesdk.task.Task;

import unnamed.AnalyticsLogger;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.ShareIntents;

public class TransferAdapter extends BaseListAdapter {

    private WebTransferActivity activity;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    public TransferAdapter(WebTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {

    }

    /**
     * Items must be TypeFourItem, SimpleTypeZeroItem, TypeFiveItem or TaskSendItem; anything else
     * is cast to TaskReceiveItem.
     */
    @Override
    protected void bindPayloads(final CommonViewHolder holder, final int position, List payloads) {
        final Object item = getItem(position);

        if (item instanceof TypeFourItem) {
            ViewGroup viewGroup = (ViewGroup) holder.findView(R.id.ad_container);
            // The shared adView field is placed into this row's ad container.
            TransferCardAd.attachAdView(viewGroup, adView);
        } else if (item instanceof SimpleTypeZeroItem) {
            // In the summaries, flag holds the file count and timestamp holds the byte size. Only
            // the SimpleTypeZeroItem row hides its retry view.
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, ((SimpleTypeZeroItem) item).flag, FileUtils.formatSize(((SimpleTypeZeroItem) item).timestamp)));

            holder.findView(R.id.retry).setVisibility(View.GONE);

        } else if (item instanceof TypeFiveItem) {
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, ((TypeFiveItem) item).flag, FileUtils.formatSize(((TypeFiveItem) item).timestamp)));
        } else if (item instanceof TaskSendItem) {
            final Task task = ((TaskSendItem) item).task;
            bindTransferItem(task, holder, position, payloads);
        } else {
            final Task task = ((TaskReceiveItem) item).task;
            bindTransferItem(task, holder, position, payloads);
        }
    }


    private void bindTransferItem(final Task task, final CommonViewHolder holder, final int position, List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.progress);
        // Sizes above 1024 bytes are scaled down to KiB so that the values fit in an int. For
        // example, a size of 3,000,000 and a current value of 1,500,000 become a max of 2929 and a
        // progress of 1464. Sizes of 1024 bytes or less stay in bytes.
        progressBar.setMax((int) (task.getSize() > 1024 ? task.getSize() / 1024 : task.getSize()));
        progressBar.setProgress((int) (task.getSize() > 1024 ? task.getCurrent() / 1024 : task.getCurrent()));
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(task.getCurrent()) + "/" + FileUtils.formatSize(task.getSize()));

        // progress-only update while the transfer is still running
        if (task.getCurrent() < task.getSize() && payloads != null && !payloads.isEmpty()) {
            return;
        }

        // The hint shows only for tasks that are not of type 1 and are not enabled.
        holder.findView(R.id.hint).setVisibility((task.getType() == 1 || task.isEnabled()) ? View.GONE : View.VISIBLE);

        final TextView canceled = (TextView) holder.findView(R.id.canceled);
        final View cancel = holder.findView(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsLogger.logContentSelect("Click_Transfer", "TransferClick_Cancel");

                // In either branch the task moves to state -1, which the switch below shows as
                // canceled, and only this position is rebound.
                if (task.getType() == 1) {
                    task.setState(-1);
                    notifyItemChanged(position);
                } else {
                    task.setState(-1);
                    notifyItemChanged(position);
                }
            }
        });

        final ImageView done = (ImageView) holder.findView(R.id.done);
        final TextView open = (TextView) holder.findView(R.id.open);

        final File file = new File(task.getPath());
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(file.exists())) {
                    Toast.makeText(activity, activity.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                // In state -2, the button acts as retry. If the connection was interrupted, the
                // share dialog is reopened; otherwise the task goes back to state 1 and the whole
                // list redraws.
                if (task.getState() == -2) {
                    if (activity.connectionInterrupted) {
                        activity.showShareDialog();
                    } else {
                        task.setState(1);
                        notifyDataSetChanged();
                    }
                    return;
                }

                // APK files go to the installer, other files to an app
                // chooser, and directories open in OpenDirActivity under the "path" extra.
                if (file.isFile()) {
                    if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                        activity.getApkInstaller().install(file.getAbsolutePath());
                    } else {
                        ShareIntents.chooseAppToOpen(view.getContext(), file);
                    }
                } else {

                    view.getContext().startActivity(new Intent(view.getContext(), OpenDirActivity.class).putExtra("path", task.getPath()));
                }
            }
        });

        View failed = holder.findView(R.id.failed);

        // States -3 and -1 show the canceled label, -2 shows the failure icon, 1 shows progress
        // with a cancel button, and 2 shows the completion controls. Any other state falls back to
        // progress with cancel.
        switch (task.getState()) {
            case -3:
            case -1:
                progressBar.setVisibility(View.GONE);
                done.setVisibility(View.GONE);
                open.setVisibility(View.GONE);
                canceled.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                break;
            case -2:
                progressBar.setVisibility(View.GONE);
                done.setVisibility(View.VISIBLE);
                done.setImageResource(R.drawable.icon_failure);

                canceled.setVisibility(View.GONE);
                // A sent task offers its retry on the open button.
                open.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                open.setText(R.string.please_retry);
                open.setTextColor(done.getResources().getColor(R.color.colorError));
                open.setBackgroundResource(R.drawable.retry_bg);
                cancel.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                done.setVisibility(View.GONE);
                open.setVisibility(View.GONE);
                canceled.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                failed.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                // A completed type 1 task shows the done icon, and a completed type 2 task shows
                // the open button; the same button is restyled here because state -2 reuses it for
                // retry.
                done.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                done.setImageResource(R.drawable.icon_complete);
                open.setVisibility(task.getType() == 2 ? View.VISIBLE : View.GONE);
                open.setText(R.string.open);
                open.setTextColor(done.getResources().getColor(R.color.colorAccent));
                open.setBackgroundResource(R.drawable.accent_line_click_bg_2);
                canceled.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                done.setVisibility(View.GONE);
                open.setVisibility(View.GONE);
                canceled.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                break;
        }

        {
            ImageView imageView = holder.findImageView(R.id.cover);
            // A nonzero transfer type always gets the folder icon. Otherwise, the media type picks
            // the image loader: 1 for a video file Uri, 3 for an image path, 2 for an audio cover,
            // 4 for an APK icon.
            if (task.getTransferType() != 0) {
                imageView.setImageResource(R.mipmap.img_folder);
            } else if (task.getMediaType() == 1) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? Uri.fromFile(file) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                            .placeholder(R.mipmap.icon_video_rect)
                            .error(R.mipmap.icon_video_rect)
                            .into(imageView);
                }
            } else if (task.getMediaType() == 3) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? task.getPath() : task.getIconUrl())
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                            .placeholder(R.drawable.placeholder)
                            .into(imageView);
                }
            } else if (task.getMediaType() == 2) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? new AudioCoverModel(task.getPath()) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                            .placeholder(R.mipmap.img_music)
                            .error(R.mipmap.img_music)
                            .into(imageView);
                }
            } else if (task.getMediaType() == 4) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ? new ApkIconModel(task.getPath()) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                            .placeholder(R.mipmap.img_apk)
                            .error(R.mipmap.img_apk)
                            .into(imageView);
                }
            } else {
                imageView.setImageResource(R.mipmap.img_file1);
            }
        }

        holder.findTextView(R.id.title).setText(task.getName2());
    }

    /**
     * Types 0, 2, 3 and 5 have their own layouts; every other type, including 4, uses item_4.
     */
    public CommonViewHolder createItemHolder(ViewGroup viewGroup, int type) {
        int layoutId;
        switch (type) {
            case 0:
                layoutId = R.layout.item_0;
                break;
            case 2:
                layoutId = R.layout.item_2;
                break;
            case 3:
                layoutId = R.layout.item_3;
                break;
            case 5:
                layoutId = R.layout.item_5;
                break;
            default:
                layoutId = R.layout.item_4;
        }
        return new CommonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Every item in the list must implement ItemType, or this cast fails.
        return ((ItemType) getItem(position)).itemType();
    }

    /**
     * Not assigned in this class; TypeFourItem rows attach whatever view it holds at bind time.
     */
    public View adView;
}
