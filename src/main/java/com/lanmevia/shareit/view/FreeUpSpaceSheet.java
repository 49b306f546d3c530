/*
 * Shows a panel that tells the user how much storage must still be freed and lists large files on
 * internal storage. The panel is added directly to the activity's decor view rather than shown as
 * a dialog. show() inflates it once, fills it and slides it in; dismiss() slides it out and
 * detaches it when the animation ends. Continue is enabled only when free space covers
 * requiredSpace, and it sends a retry command for the task through the hosting send or receive
 * screen. The activity is held weakly, and each entry point first checks that it exists and is not
 * finishing.
 */
package com.lanmevia.shareit.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ReceiveActivity;
import com.lanmevia.shareit.SendActivity;
import com.lanmevia.shareit.adapter.LargeFileAdapter;
import com.lanmevia.shareit.bean.FileListItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.task.Task;

import unnamed.AnalyticsLogger;
import unnamed.StorageInfo;
import unnamed.DensityUtil;
import unnamed.FileCategoryLoader;
import unnamed.FileUtils;
import unnamed.Loader;
import unnamed.ResultCallback;
import unnamed.StoragePaths;

public class FreeUpSpaceSheet implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener {

    private WeakReference<FragmentActivity> activityRef;
    private View sheetView;
    /**
     * Bytes needed. Set it before show() and call refresh() after space changes, because the views
     * are recomputed only in updateViews.
     */
    private long requiredSpace;
    private View spaceReadyIcon;
    private View needSpaceIcon;
    private TextView freeSizeText;
    private View continueButton;
    private View subtitleView;
    /**
     * System UI flags applied once when the panel is attached, to choose its bottom margin.
     */
    private int uiVisibility;
    private LargeFileAdapter largeFileAdapter;
    private Task task;

    public FreeUpSpaceSheet(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    private void buildSheet() {
        if (!isActivityAlive()) {
            return;
        }
        // Inflated without a parent; addSheet attaches it to the decor view later.
        sheetView = LayoutInflater.from(activityRef.get()).inflate(R.layout.free_up_space_bottom_sheet, null, false);
        needSpaceIcon = sheetView.findViewById(R.id.need_space_icon);
        spaceReadyIcon = sheetView.findViewById(R.id.space_ready_icon);
        freeSizeText = (TextView) sheetView.findViewById(R.id.free_size);
        sheetView.findViewById(R.id.dialog_close).setOnClickListener(this);
        continueButton = sheetView.findViewById(R.id.continue_share);
        continueButton.setOnClickListener(this);
        setupLargeFileList();
        subtitleView = sheetView.findViewById(R.id.subtitle);
        updateViews();
        refreshLargeFiles();
    }

    private boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }

    public void setUiVisibility(int uiVisibility) {
        this.uiVisibility = uiVisibility;
    }

    private void setupLargeFileList() {
        RecyclerView largeFileList = (RecyclerView) sheetView.findViewById(R.id.large_file_list);
        largeFileList.setLayoutManager(new LinearLayoutManager(sheetView.getContext(), LinearLayoutManager.VERTICAL, false));
        largeFileAdapter = new LargeFileAdapter(FreeUpSpaceSheet.this);
        largeFileList.setAdapter(largeFileAdapter);
    }

    private void refreshLargeFiles() {
        new FileCategoryLoader().loadLargeFiles(new ResultCallback<FileListItem>() {
            @Override
            public void deliver(List<FileListItem> items, Loader<FileListItem> inLoader) {
                applyItems(items);
            }
        });
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public Activity getActivity() {
        return isActivityAlive() ? activityRef.get() : null;
    }

    public void setRequiredSpace(long requiredSpace) {
        this.requiredSpace = requiredSpace;
    }

    private boolean isSpaceEnough() {
        // A shortfall of zero or less counts as enough: 300 MB needed with 500 MB free gives -200
        // MB.
        return requiredSpace - currentFreeSpace() <= 0;
    }

    private long currentFreeSpace() {
        return StorageInfo.getAvailableSpace(StoragePaths.getStorageRoot());
    }

    private void applyItems(List<FileListItem> result) {
        filterItems(result);
        largeFileAdapter.setItems(result);
        largeFileAdapter.notifyDataSetChanged();
        subtitleView.setVisibility(result != null && !result.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes, in place, each item whose key is null or whose path isOwnStorageFile rejects; a
     * null or empty list is left unchanged.
     */
    private void filterItems(List<FileListItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<FileListItem> removes = new ArrayList<>();
        for (FileListItem item : items) {
            if (item.getKey() == null || !isOwnStorageFile(item.getKey())) {
                removes.add(item);
            }
        }
        items.removeAll(removes);
    }

    /**
     * Accepts a path that contains rootPath, except storageRoot itself and anything below it. With
     * rootPath /s and storageRoot /s/x, the paths /s/a.mp4 and /s/xy/a.mp4 pass, while /s/x and
     * /s/x/a.mp4 are rejected. A null path or rootPath is rejected.
     */
    private boolean isOwnStorageFile(String targetPath) {
        String storageRoot = StoragePaths.getInternalRoot();
        String rootPath = StorageInfo.getInternalStoragePath();
        if (targetPath != null && rootPath != null) {
            if (targetPath.contains(rootPath) && !targetPath.equals(storageRoot)) {
                if (targetPath.contains(storageRoot)) {
                    return !targetPath.substring(storageRoot.length()).startsWith("/");
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Free space is read again on each check. The shortfall text is rewritten only while space is
     * short: 500 MB needed with 300 MB free shows 200 MB.
     */
    public void updateViews() {
        spaceReadyIcon.setVisibility(isSpaceEnough() ? View.VISIBLE : View.GONE);
        needSpaceIcon.setVisibility(isSpaceEnough() ? View.GONE : View.VISIBLE);
        if (!isSpaceEnough()) {
            freeSizeText.setText(FileUtils.formatSize(requiredSpace - currentFreeSpace()));
        }
        continueButton.setEnabled(isSpaceEnough());
    }

    public boolean isShowing() {
        // Being attached counts as showing, so this stays true during the slide-out until the
        // panel is removed.
        return sheetView != null && sheetView.getParent() != null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_close) {
            dismiss();
        } else if (v.getId() == R.id.continue_share) {
            sendRetryCommand();
            dismiss();
            AnalyticsLogger.logContentSelect("NoEnoughSpace", "Receiver_Continue");
        }
    }

    public void refresh() {
        updateViews();
    }

    public void show() {
        if (isShowing() || !isActivityAlive()) {
            return;
        }
        // The inflated panel is kept for later shows, so its views and file list are built only
        // once.
        if (sheetView == null) {
            buildSheet();
        }
        addSheet();
    }

    private void removeSheet() {
        if (sheetView != null) {
            ViewParent dialogParent = sheetView.getParent();
            if (dialogParent != null) {
                ((ViewGroup) dialogParent).removeView(sheetView);
            }
        }
    }

    private void addSheet() {
        if (!isActivityAlive()) {
            return;
        }
        FragmentActivity activity = activityRef.get();
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        // Ensures the view has no parent, which addView requires.
        removeSheet();
        // When there is a navigation bar, the panel is lifted by its height so the bar does not
        // cover it.
        if (navBarHeight() > 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = DensityUtil.getNavigationBarHeight(activity);
            ((FrameLayout) decorView).addView(sheetView, lp);
        } else {
            ((FrameLayout) decorView).addView(sheetView);
        }
        slideIn();
        sheetView.setOnSystemUiVisibilityChangeListener(this);
        // Applies the stored flags at once, so the margin matches the bar before any change event
        // arrives.
        onSystemUiVisibilityChange(uiVisibility);
    }

    private int navBarHeight() {
        return isActivityAlive() ? DensityUtil.getNavigationBarHeight(activityRef.get()) : 0;
    }

    private void slideIn() {
        TranslateAnimation ani = new TranslateAnimation(0f, 0f, sheetView.getMeasuredHeight(), 0f);
        ani.setDuration(100);
        sheetView.startAnimation(ani);
    }

    private void slideOut() {
        TranslateAnimation ani = new TranslateAnimation(0f, 0f, 0f, sheetView.getMeasuredHeight());
        ani.setDuration(100);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleanup waits for the end of the animation, so the panel stays visible while it
                // slides down.
                sheetView.clearAnimation();
                sheetView.setOnSystemUiVisibilityChangeListener(null);
                removeSheet();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        sheetView.startAnimation(ani);
    }

    public void dismiss() {
        if (!isActivityAlive()) {
            return;
        }
        slideOut();
    }

    private void sendRetryCommand() {
        if (!isActivityAlive()) {
            return;
        }
        Context context = activityRef.get();
        // The command is "_mem_ok:retry:" followed by the task id, or by nothing when no task is
        // set; hosts other than these two activities receive nothing.
        if (context instanceof SendActivity) {
            ((SendActivity) context).sendCommand("_mem_ok:retry:" + (task == null ? "" : task.getId()));
        } else if (context instanceof ReceiveActivity) {
            ((ReceiveActivity) context).sendCommand("_mem_ok:retry:" + (task == null ? "" : task.getId()));
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only exact flag values are handled. Hidden navigation sets the bottom margin to 0 and
        // visible restores the bar height; any other combination leaves the layout unchanged.
        if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            if (isShowing()) {
                ViewGroup.LayoutParams lp = sheetView.getLayoutParams();
                ((FrameLayout.LayoutParams) lp).bottomMargin = 0;
                sheetView.requestLayout();
            }
        } else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            if (isShowing()) {
                ViewGroup.LayoutParams lp = sheetView.getLayoutParams();
                ((FrameLayout.LayoutParams) lp).bottomMargin = navBarHeight();
                sheetView.requestLayout();
            }
        }
    }
}
