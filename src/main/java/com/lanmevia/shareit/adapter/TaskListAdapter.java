/*
 * Binds ReceiveActivity's transfer list in a RecyclerView: ad cards, SimpleTypeZeroItem and
 * TypeFiveItem rows showing the item's flag and its timestamp formatted as a size, and task rows
 * with progress, state controls and a cover image. getItemViewType reads each item's ItemType to
 * pick a layout in createItemHolder, and bindPayloads picks the binding by the item's class. Task
 * state lives in the Task objects and in the groups of TaskGroupRegistry. Click handlers change
 * that state, ask the activity to resend a task or send a cancel command, and then refresh rows.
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

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lanmevia.shareit.OpenDirActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ReceiveActivity;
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
import share_files.com.sharesdk.task.TaskGroup;
import share_files.com.sharesdk.task.TaskGroupRegistry;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import unnamed.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import unnamed.AnalyticsLogger;
import unnamed.FileUtils;
import unnamed.ShareIntents;
import unnamed.FileTypeUtils;
import unnamed.DensityUtil;

public class TaskListAdapter extends BaseListAdapter {

    /**
     * Supplies strings, connection state, resending, commands, the APK installer and the Glide
     * context.
     */
    private ReceiveActivity activity;
    /**
     * Attached into the ad_container of each TypeFourItem row when it is bound.
     */
    public View adView;

    public TaskListAdapter(ReceiveActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void bindPayloads(final CommonViewHolder holder, final int position, List payloads) {
        Object item = getItem(position);
        if (item instanceof TypeFourItem) {
            TransferCardAd.attachAdView((ViewGroup) holder.findView(R.id.ad_container), adView);
        } else if (item instanceof SimpleTypeZeroItem) {
            final SimpleTypeZeroItem item1 = ((SimpleTypeZeroItem) item);
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, item1.flag, FileUtils.formatSize(item1.timestamp)));
            // Visibility and listener are both set on every bind, with a null listener when
            // nothing failed, so a recycled row never keeps another group's retry handler.
            final boolean hasFailed = hasFailedTask(item1);
            holder.findView(R.id.retry).setVisibility(hasFailed ? View.VISIBLE : View.GONE);
            holder.findView(R.id.retry).setOnClickListener(hasFailed ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryTask(item1.label);
                }
            }: null);
        } else if (item instanceof TypeFiveItem){
            TypeFiveItem item1 = (TypeFiveItem) item;
            holder.findTextView(R.id.info).setText(activity.getString(R.string._files_total, item1.flag, FileUtils.formatSize(item1.timestamp)));
        }  else {
            // Any item that is not one of the three classes above must be a TaskSendItem or
            // TaskReceiveItem; any other class fails the cast.
            bindTaskItem((item instanceof TaskSendItem) ? ((TaskSendItem) item).task :
                            ((TaskReceiveItem) item).task, holder, position, payloads);
        }

    }

    private void retryTask(String group) {
        // While the connection is interrupted no task is restarted; the waiting dialog is shown
        // instead.
        if (activity.connectionInterrupted) {
            activity.showWaitingDialog();
            return;
        }
        TaskGroup taskGroup = TaskGroupRegistry.getInstance().findGroup(group);
        if (taskGroup != null) {
            List<Task> tasks = taskGroup.getTasks();
            if (tasks != null) {
                for (Task task : tasks) {
                    // restart every failed task of the group
                    if (task.getState() == -2) {
                        task.setState(1);
                        activity.resendTask(task);
                    }
                }
                // Refreshes the whole list once after the loop, whether or not any task was
                // restarted.
                notifyDataSetChanged();
            }
        }
    }

    private boolean hasFailedTask(SimpleTypeZeroItem item) {
        // A missing item or label counts as no failure, so the retry button stays hidden.
        if (item == null || item.label == null) {
            return false;
        }
        TaskGroup taskGroup = TaskGroupRegistry.getInstance().findGroup(item.label);
        if (taskGroup != null) {
            List<Task> tasks = taskGroup.getTasks();
            if (tasks != null) {
                for (Task task : tasks) {
                    if (task.getState() == -2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Left empty because every item type is bound in bindPayloads.
     */
    @Override
    protected void bindItemView(CommonViewHolder holder, int position) {
    }

    private void bindTaskItem(final Task task, CommonViewHolder holder, final int position, List<Object> payloads) {
        ProgressBar bar = (ProgressBar)
                holder.findView(R.id.progress);
        // large sizes are shown in KB so they fit into an int
        bar.setMax((int) (task.getSize() > 1024 ? (task.getSize() / 1024) : task.getSize()));
        // Progress uses the same size test as the maximum, so both share one unit: size 5,000,000
        // and current 2,500,000 give max 4882 and progress 2441, while size 800 and current 300
        // stay in bytes.
        bar.setProgress((int) (task.getSize() > 1024 ? (task.getCurrent() / 1024) : task.getCurrent()));
        holder.findTextView(R.id.size).setText(FileUtils.formatSize(task.getCurrent()) + "/" + FileUtils.formatSize(task.getSize()));

        // a progress-only update needs no rebinding of the rest
        if (task.getCurrent() < task.getSize() && payloads != null && !payloads.isEmpty()) {
            // A task whose current has reached its size falls through even with payloads, so
            // completion always rebinds the buttons, icon and title below.
            return;
        }
        // The hint is hidden for type-1 tasks and for enabled tasks, and shown for every other
        // task.
        holder.findView(R.id.hint).setVisibility((task.getType() == 1 || task.isEnabled()) ? View.GONE : View.VISIBLE);

        final TextView openView = (TextView) holder.findView(R.id.open);
        final ImageView doneView = (ImageView) holder.findView(R.id.done);
        // The same File is used by the open click and by the local cover loads below.
        final File file = new File(task.getPath());

        // Checks run in order: a missing file only shows a toast, even for a failed task; a state
        // -2 task is resent; otherwise the file is opened.
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!file.exists()) {
                    Toast.makeText(activity, activity.getString(R.string.file_no_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (task.getState() == -2) {
                    if (activity.connectionInterrupted) {
                        activity.showWaitingDialog();
                        return;
                    }
                    // Resends first and only then marks state 1 and refreshes, so the row redraws
                    // as in progress.
                    activity.resendTask(task);
                    task.setState(1);
                    notifyDataSetChanged();
                    return;
                }
                // An APK file goes to the activity's installer, any other file to an app chooser,
                // and a directory opens OpenDirActivity with its path under the "path" extra.
                if (file.isFile()) {
                    if (FileTypeUtils.isApk(file.getAbsolutePath())) {
                        activity.getApkInstaller().install(file.getAbsolutePath());
                    } else {
                        ShareIntents.chooseAppToOpen(v.getContext(), file);
                    }
                } else {
                    v.getContext().startActivity(
                            new Intent(v.getContext(),
                                    OpenDirActivity.class).putExtra("path", task.getPath()));
                }
            }
        });

        final TextView canceledView = (TextView) holder.findView(R.id.canceled);
        View cancelView = holder.findView(R.id.cancel);
        // Both task types mark the task -1, redraw the row at the position captured at bind time,
        // and send "cancel:" plus the task id to the peer.
        cancelView.setOnClickListener(new View.OnClickListener() {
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
        View failedView = holder.findView(R.id.failed);
        // -3/-1: canceled, -2: failed, 2: done, otherwise in progress
        switch (task.getState()) {
            case -3:
            case -1:
                bar.setVisibility(View.GONE);
                doneView.setVisibility(View.GONE);
                openView.setVisibility(View.GONE);
                canceledView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);
                break;
            // For a failed task, type 1 shows the open view restyled as a retry button and type 2
            // shows the failed label instead.
            case -2:
                failedView.setVisibility(task.getType() == 1 ? View.GONE : View.VISIBLE);
                bar.setVisibility(View.GONE);
                doneView.setVisibility(View.GONE);
                canceledView.setVisibility(View.GONE);
                openView.setVisibility(task.getType() == 1 ? View.VISIBLE : View.GONE);
                openView.setText(R.string.please_retry);
                openView.setTextColor(doneView.getResources().getColor(R.color.colorError));
                openView.setBackgroundResource(R.drawable.retry_bg);
                cancelView.setVisibility(View.GONE);
                break;
            // A finished type-1 task shows the done icon and a type-2 task shows the open button;
            // a task of any other type shows neither.
            case 2:
                bar.setVisibility(View.GONE);
                doneView.setVisibility((task.getType() == 1 ? View.VISIBLE : View.GONE));
                doneView.setImageResource(R.drawable.ic_icon_done);
                openView.setVisibility((task.getType() == 2 ? View.VISIBLE : View.GONE));
                openView.setText(R.string.open);
                openView.setTextColor(doneView.getResources().getColor(R.color.colorAccent));
                openView.setBackgroundResource(R.drawable.accent_line_click_bg_2);
                canceledView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);
                break;
            // Any state not listed above is drawn as running, with the progress bar and cancel
            // button.
            default:
                bar.setVisibility(View.VISIBLE);
                doneView.setVisibility(View.GONE);
                openView.setVisibility(View.GONE);
                canceledView.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);
                cancelView.setVisibility(View.VISIBLE);
        }
        ImageView image = holder.findImageView(R.id.cover);
        // A folder (nonzero transfer type) gets the folder icon and loads no cover.
        if (task.getTransferType() != 0) {
            // Clearing the view first cancels any pending Glide load from a recycled row so it
            // cannot replace the folder icon.
            GlideApp.with(activity.getApplicationContext()).clear(image);
            image.setImageResource(R.mipmap.img_folder);
        } else {

            // For media types 1 to 4 the cover comes from the local file once it exists (type 1,
            // or state 2) and from the task's icon URL otherwise.
            if (task.getMediaType() == 1) {
                // Each load is skipped while the activity is not active.
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ?
                                    Uri.fromFile(file) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{
                                    new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))
                            })
                            .placeholder(R.mipmap.icon_video_rect)
                            .error(R.mipmap.icon_video_rect)
                            .into(image);
                }
            } else if (task.getMediaType() == 3) {
                if (activity.isActive()) {

                    // Type 3 hands Glide the raw path string, while the other types wrap the path
                    // in a Uri or a model class.
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ?
                                    task.getPath() : task.getIconUrl())
                            .transform(new BitmapTransformation[]{
                                    new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))
                            })
                            .placeholder(R.drawable.placeholder)
                            .into(image);
                }
            } else if (task.getMediaType() == 2) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ?
                                    new AudioCoverModel(task.getPath()) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{
                                    new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))
                            })
                            .placeholder(R.mipmap.img_music)
                            .error(R.mipmap.img_music)
                            .into(image);
                }
            } else if (task.getMediaType() == 4) {
                if (activity.isActive()) {
                    GlideApp.with(activity)
                            .load(task.getType() == 1 || task.getState() == 2 ?
                                    new ApkIconModel(task.getPath()) : task.getIconUrl())
                            .transform(new BitmapTransformation[]{
                                    new CenterCrop(),
                                    new RoundedCorners(DensityUtil.dpToPx(activity, 2.0F))
                            })
                            .placeholder(R.mipmap.img_apk)
                            .error(R.mipmap.img_apk)
                            .into(image);
                }
            } else {
                // Any other media type gets the generic file icon after cancelling pending loads.
                GlideApp.with(activity.getApplicationContext()).clear(image);
                image.setImageResource(R.mipmap.img_file1);
            }
        }
        // The title is set on every full bind, whatever the state.
        holder.findTextView(R.id.title).setText(task.getName2());
    }

    public CommonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // View types 0, 2, 3 and 5 get their own layouts; every other value, such as 1 or 4, falls
        // back to item_4.
        switch (viewType) {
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
                break;
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public int getItemViewType(int i) {
        // Every item in the list must implement ItemType, or this cast fails.
        return ((ItemType) getItem(i)).itemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates so that layout selection lives in one place.
        return createItemHolder(parent, viewType);
    }
}
