/*
 * Renders the transfer list. Each entry's class picks both its layout, through ItemType.itemType,
 * and how bindPayloads fills it: an ad container, two kinds of rows with a count and formatted
 * size, or a progress row for the Task held by a TaskSendItem or TaskReceiveItem. Progress rows
 * show current/total bytes, switch their visible controls on the task state, and load a cover from
 * the local file or the task's icon URL. Buttons call back into SendActivity to send cancel
 * commands or to resend tasks in state -2, finding their group by label in TaskGroupRegistry. When
 * the activity reports connectionInterrupted, those resend requests go to its interrupted dialog
 * instead.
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
import com.lanmevia.shareit.SendActivity;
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
import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.task.Task;
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupRegistry;

import unnamed.AnalyticsLogger;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.GlideApp;
import unnamed.DensityUtil;
import unnamed.FileTypeUtils;
import unnamed.FileUtils;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.ShareIntents;

public class TransferAdapter2 extends BaseListAdapter {
    /**
     * Never assigned in this class; whatever the owner stores here is passed to TransferCardAd for
     * ad rows.
     */
    public View contentView;
    private SendActivity activity;

    public TransferAdapter2(SendActivity activity) {
        this.activity = activity;
    }

    /**
     * Left empty because every row type is filled in bindPayloads.
     */
    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
    }

    @Override
    protected void bindPayloads(final CommonViewHolder holder, final int position, final List payloads) {
        Object o = getItem(position);

        // The final else casts to TaskReceiveItem, so any item not matched by the earlier checks
        // must be one, or the cast throws.
        if (o instanceof TypeFourItem) {
            TransferCardAd.attachAdView((ViewGroup) holder.findView(R.id.ad_container), contentView);
        } else if (o instanceof SimpleTypeZeroItem) {
            final SimpleTypeZeroItem item = (SimpleTypeZeroItem) o;
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, item.flag, FileUtils.formatSize(item.timestamp)));
            // The retry button appears only while the label's group still has a task in state -2.
            // Otherwise its listener is set to null, so a recycled holder keeps no stale click.
            final boolean pending = hasPendingTasks(item);
            holder.findView(R.id.retry).setVisibility(pending ? View.VISIBLE : View.GONE);
            holder.findView(R.id.retry).setOnClickListener(pending ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resumeTasks(item.label);
                }
            } : null);
        } else if (o instanceof TypeFiveItem) {
            TypeFiveItem item = (TypeFiveItem) o;
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, item.flag, FileUtils.formatSize(item.timestamp)));

        } else if (o instanceof TaskSendItem) {
            bindTransferItem(((TaskSendItem) o).task, holder, position, payloads);
        } else {
            bindTransferItem(((TaskReceiveItem) o).task, holder, position, payloads);
        }

    }

    /**
     * Resends every task in state -2 in the named group, moving each to state 1 before it is sent.
     * A missing group or a null task list does nothing. An interrupted connection clears the
     * activity's pending task and shows its dialog instead of resending.
     */
    private void resumeTasks(String label) {
        if (activity.connectionInterrupted) {
            activity.setPendingTask(null);
            activity.showInterruptedDialog();
            return;
        }

        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(label);
        if (group != null) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                return;
            }
            for (Task t : tasks) {
                if (t.getState() == -2) {
                    t.setState(1);
                    activity.sendSingleTask(t);
                }
            }
            // Full redraw, because resent tasks may sit on many rows and the retry button of the
            // group row must also hide.
            notifyDataSetChanged();

        }
    }

    /**
     * False for a null item or label, an unknown group or a null task list. True as soon as one
     * task in state -2 is found.
     */
    private boolean hasPendingTasks(SimpleTypeZeroItem item) {
        if (item == null || item.label == null) {
            return false;
        }

        TaskGroup group = TaskGroupRegistry.getInstance().findGroup(item.label);
        if (group != null) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                return false;
            }
            for (Task t : tasks) {
                if (t.getState() == -2) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Binds one progress row. The bar and size text are refreshed on every call; the
     * state-dependent controls, listeners and cover are refreshed only on a full bind or once the
     * transfer has reached its size.
     */
    private void bindTransferItem(final Task task, CommonViewHolder holder, final int position, final List<Object> payloads) {
        ProgressBar progressBar = (ProgressBar) holder.findView(R.id.progress);
        // Sizes above 1 KB are scaled to KB so they fit the int progress range.
        progressBar.setMax((int) (task.getSize() > 1024L ? task.getSize() / 1024L : task.getSize()));
        // Progress uses the same scaling as the max. For example, size 5,000,000 with current
        // 2,500,000 gives max 4882 and progress 2441, while a size of 800 stays unscaled.
        progressBar.setProgress((int) (task.getSize() > 1024L ? task.getCurrent() / 1024L : task.getCurrent()));
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(task.getCurrent()) + "/" + FileUtils.formatSize(task.getSize()));
        // A payload update on an unfinished task stops here, after the bar and text. When current
        // reaches size, even a payload update falls through, so the row switches to its finished
        // layout.
        if (task.getCurrent() < task.getSize()) {
            if (payloads != null && !payloads.isEmpty()) {
                return;
            }
        }
        // The hint shows only for tasks whose type is not 1 and that are not enabled.
        holder.findView(R.id.hint).setVisibility(task.getType() == 1 || task.isEnabled() ? View.GONE : View.VISIBLE);

        TextView canceledView = (TextView) holder.findView(R.id.canceled);

        View canceled = holder.findView(R.id.cancel);
        // Marks the task -1, redraws only this row, and tells the peer through sendCommand. For
        // example, task id 7 sends "cancel:7".
        canceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentSelect("Click_Transfer", "TransferClick_Cancel");
                if (task.getType() == 1) {
                    task.setState(-1);
                    notifyItemChanged(position);
                    activity.sendCommand("cancel:" + task.getId());
                } else {
                    task.setState(-1);
                    notifyItemChanged(position);
                    activity.sendCommand("cancel:" + task.getId());
                }
            }
        });
        ImageView doneView = (ImageView) holder.findView(R.id.done);
        TextView openView = (TextView) holder.findView(R.id.open);
        final File file = new File(task.getPath());
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing file only shows a toast, even when the task is waiting for a retry.
                if (!file.exists()) {
                    Toast.makeText(activity, activity.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();

                    return;
                }
                // In state -2 this button acts as retry. Here the task is sent first and then set
                // to 1, the reverse of the order in resumeTasks.
                if (task.getState() == -2) {
                    if (activity.connectionInterrupted) {
                        activity.setPendingTask(task);
                        activity.showInterruptedDialog();
                        return;
                    }

                    activity.sendSingleTask(task);
                    task.setState(1);
                    notifyDataSetChanged();
                    return;
                }

                // Otherwise APK files go to the activity's installer, other files to an app
                // chooser, and directories open in OpenDirActivity with the task path as the
                // "path" extra.
                if (file.isFile()) {
                    if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                        activity.getApkInstaller().install(file.getAbsolutePath());
                    } else {
                        ShareIntents.chooseAppToOpen(v.getContext(), file);
                    }
                } else {
                    v.getContext().startActivity(new Intent(v.getContext(), OpenDirActivity.class).putExtra("path", task.getPath()));
                }
            }
        });


        View failed = holder.findView(R.id.failed);
        // Each case sets the visibility of all six state views, because holders are recycled
        // across tasks in different states.
        switch (task.getState()) {
            case -3:
            case -1:
                progressBar.setVisibility(View.GONE);
                doneView.setVisibility(View.GONE);
                openView.setVisibility(View.GONE);
                canceledView.setVisibility(View.VISIBLE);
                canceled.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                break;
            // State 2 shows the done icon for type 1 tasks and the accent-styled open button for
            // type 2 tasks.
            case 2:
                progressBar.setVisibility(View.GONE);
                doneView.setVisibility(task.getType() == 1
                        ? View.VISIBLE : View.GONE);
                doneView.setImageResource(R.drawable.ic_icon_done);
                openView.setVisibility(task.getType() == 2 ? View.VISIBLE : View.GONE);
                openView.setText(R.string.open);
                openView.setTextColor(doneView.getResources().getColor(R.color.colorAccent));
                openView.setBackgroundResource(R.drawable.accent_line_click_bg_2);
                canceledView.setVisibility(View.GONE);
                canceled.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                break;
            // State -2 turns the open button into an error-styled retry button for type 1 tasks,
            // and shows the failed marker for other types.
            case -2:
                progressBar.setVisibility(View.GONE);
                doneView.setVisibility(View.GONE);
                canceledView.setVisibility(View.GONE);
                openView.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                openView.setText(R.string.please_retry);
                openView.setTextColor(doneView.getResources().getColor(R.color.colorError));
                openView.setBackgroundResource(R.drawable.retry_bg);
                canceled.setVisibility(View.GONE);
                failed.setVisibility(task.getType() == 1 ? View.GONE : View.VISIBLE);
                break;
            // State 1 and any unlisted state show the progress bar and the cancel button.
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                doneView.setVisibility(View.GONE);
                openView.setVisibility(View.GONE);
                canceledView.setVisibility(View.GONE);
                canceled.setVisibility(View.VISIBLE);
                failed.setVisibility(View.GONE);
                break;
            default:
                progressBar.setVisibility(View.VISIBLE);
                doneView.setVisibility(View.GONE);
                openView.setVisibility(View.GONE);
                canceledView.setVisibility(View.GONE);
                failed.setVisibility(View.GONE);
                canceled.setVisibility(View.VISIBLE);
                break;
        }

        ImageView coverView = holder.findImageView(R.id.cover);
        // A non-zero transfer type always gets the folder icon. Media types 1, 3, 2 and 4 load
        // with the video, image, music and apk placeholders. They read the local file for type 1
        // tasks or finished (state 2) tasks, and the task's icon URL otherwise. Glide is used only
        // while the activity reports itself active.
        if (task.getTransferType() != 0) {
            coverView.setImageResource(R.mipmap.img_folder);
        } else if (task.getMediaType() == 1) {
            if (activity.isActive()) {
                GlideApp.with(activity)
                        .load(task.getType() == 1
                                || task.getState() == 2 ? Uri.fromFile(file) : task.getIconUrl())
                        .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                        .placeholder(R.mipmap.icon_video_rect)
                        .error(R.mipmap.icon_video_rect)
                        .into(coverView);
            }


        } else if (task.getMediaType() == 3) {
            if (activity.isActive()) {
                GlideApp.with(activity)
                        .load(task.getType() == 1
                                || task.getState() == 2 ? task.getPath() : task.getIconUrl())
                        .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                        .placeholder(R.drawable.placeholder)
                        .into(coverView);
            }


        } else if (task.getMediaType() == 2) {
            if (activity.isActive()) {
                GlideApp.with(activity)
                        .load(task.getType() == 1
                                || task.getState() == 2 ? new AudioCoverModel(task.getPath()) : task.getIconUrl())
                        .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                        .placeholder(R.mipmap.img_music)
                        .error(R.mipmap.img_music)
                        .into(coverView);

            }


        } else if (task.getMediaType() == 4) {
            if (activity.isActive()) {
                GlideApp.with(activity)
                        .load(task.getType() == 1
                                || task.getState() == 2 ? new ApkIconModel(task.getPath()) : task.getIconUrl())
                        .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))})
                        .placeholder(R.mipmap.img_apk)
                        .error(R.mipmap.img_apk)
                        .into(coverView);

            }
        } else {
            coverView.setImageResource(R.mipmap.img_file1);
        }

        holder.findTextView(R.id.title).setText(task.getName2());

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * View types 0, 2, 3 and 5 have their own layouts; any other value, 4 included, uses item_4.
     */
    public CommonViewHolder inflateViewHolder(ViewGroup parent, int type) {
        int layout;
        switch (type) {
            case 0:
                layout = R.layout.item_0;
                break;
            case 2:
                layout = R.layout.item_2;
                break;

            case 3:
                layout = R.layout.item_3;
                break;
            case 5:
                layout = R.layout.item_5;
                break;
            default:
                layout = R.layout.item_4;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CommonViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Every item in this adapter must implement ItemType, or the cast throws.
        return ((ItemType) getItem(position)).itemType();
    }
}
