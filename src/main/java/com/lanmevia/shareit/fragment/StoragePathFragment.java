/*
 * Lets the user choose where received files are saved, internal storage as type 0 or the SD card
 * as type 1, stored under the "storage" preference. The choice sits in a panel that is either
 * collapsed, translated down by computeCollapsedOffset, or expanded at translation 0; toggle
 * animates between the two and shows the checkboxes only when expanded. Check changes go through
 * onCheckedChanged, which keeps a single box checked and writes the new type through
 * updateSavePath. While resumed, the fragment registers itself with WaitingActivity as its current
 * fragment and clears that on pause.
 */
package com.lanmevia.shareit.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WaitingActivity;

import unnamed.AnalyticsLogger;
import unnamed.StorageInfo;
import unnamed.FileUtils;
import unnamed.PrefsUtils;
import unnamed.StoragePaths;

public class StoragePathFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Readiness {

    /**
     * The checkbox that currently stands for the saved type; onCheckedChanged uses it to uncheck
     * the old box when another one is picked.
     */
    CompoundButton selectedBox;
    private LinearLayout storageContainer;
    private TextView savePathView;
    private View arrow;
    private View parentView;
    private View internalItem;
    private CheckBox internalCheck;
    private CheckBox sdCheck;
    private View sdCardItem;
    private View header;
    private View hintView;
    private ImageView cover;
    private TextView title;
    private TextView available;
    private ProgressBar availableProgress;
    /**
     * Pending first-layout task, kept so onDestroyView can remove it if it has not run yet.
     */
    private Runnable layoutRunnable;

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).setCurrentFragment(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if(activity instanceof WaitingActivity) {
            ((WaitingActivity)activity).setCurrentFragment(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.storage_layout_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hintView = view.findViewById(R.id.hint_view);
        hintView.setOnClickListener(this);
        cover = (ImageView) view.findViewById(R.id.cover);
        title = (TextView) view.findViewById(R.id.title);
        available = (TextView) view.findViewById(R.id.available);
        availableProgress = (ProgressBar) view.findViewById(R.id.available_progress);
        storageContainer = (LinearLayout) view.findViewById(R.id.storage_container);
        header = view.findViewById(R.id.header);
        // Rows are built before postUpdate is posted, since computeCollapsedOffset returns 0 while
        // internalItem is null.
        addStorageItems();
        savePathView = (TextView) view.findViewById(R.id.save_path);
        updateSavePath(PrefsUtils.loadInt("storage", 0));
        arrow = view.findViewById(R.id.arrow);
        arrow.setOnClickListener(this);
        parentView = view.findViewById(R.id.parent_view);
        parentView.setOnClickListener(this);
        // On API 23 and later the light-status-bar flag is cleared while the other UI flags are
        // kept, so status bar icons draw in their light form.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getActivity().getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        postUpdate();
    }

    /**
     * Fills the header summary for the saved storage. The SD card is shown only when the saved
     * type is non-zero and StorageInfo.getExternalStoragePath() is not null; otherwise internal storage is
     * shown.
     */
    private void updateStorageInfo() {
        int type = PrefsUtils.loadInt("storage", 0);
        cover.setImageResource(type != 0 && StorageInfo.getExternalStoragePath() != null ? R.mipmap.icon_sd_card : R.mipmap.icon_internal_storage);
        title.setText(type != 0 && StorageInfo.getExternalStoragePath() != null ? R.string.sd_card : R.string.internal_storage);
        if (type != 0 && StorageInfo.getExternalStoragePath() != null) {
            long avai = StorageInfo.getAvailableSpace(StorageInfo.getExternalStoragePath());
            long total = StorageInfo.getTotalSpace(StorageInfo.getExternalStoragePath());
            available.setText(getString(R.string.available) + ": " + FileUtils.formatSize(avai) + "/" + FileUtils.formatSize(total));
            // Progress works in units of 1000 bytes so the values fit in an int. A
            // 64,000,000,000-byte volume with 16,000,000,000 free gives a max of 64,000,000 and
            // progress of 48,000,000; the int range covers totals up to about 2.1 TB.
            availableProgress.setMax((int) (total / 1000L));
            availableProgress.setProgress((int) ((total - avai) / 1000L));
        } else {
            long avai = StorageInfo.getAvailableSpace(StorageInfo.getInternalStoragePath());
            long total = StorageInfo.getTotalSpace(StorageInfo.getInternalStoragePath());
            available.setText(getString(R.string.available) + ": " + FileUtils.formatSize(avai) + "/" + FileUtils.formatSize(total));
            availableProgress.setMax((int) (total / 1000L));
            availableProgress.setProgress((int) ((total - avai) / 1000L));
        }
    }

    /**
     * The collapse is posted to the panel so it runs after layout, when getHeight returns measured
     * sizes; before layout every height would be 0. The task returns early when isActive is false.
     * Otherwise it puts the panel in the collapsed position with the arrow at 180 degrees and
     * fills the header summary.
     */
    private void postUpdate() {

        layoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }

                int offset = computeCollapsedOffset();
                parentView.setTranslationY(offset);
                arrow.setRotation(180);
                updateStorageInfo();
            }
        };

        parentView.post(layoutRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layoutRunnable != null) {
            // Drops the posted task so it cannot run against the torn-down view.
            parentView.removeCallbacks(layoutRunnable);
        }
    }

    /**
     * Builds one row for internal storage and, only when an SD card path exists, a second row for
     * the card. Each checkbox is tagged with its type as an Integer, which onCheckedChanged
     * parses, and each row is tagged with its checkbox so onClick can reach it. The internal box
     * starts checked when the saved type is 0 or no SD card path exists.
     */
    private void addStorageItems() {
        int type = PrefsUtils.loadInt("storage", 0);
        internalItem = LayoutInflater.from(getActivity()).inflate(R.layout.storage_item_new, null, false);
        internalItem.setBackground(null);
        TextView title = (TextView) internalItem.findViewById(R.id.title);
        title.setText(R.string.internal_storage);
        internalCheck = (CheckBox) internalItem.findViewById(R.id.select);
        internalCheck.setChecked(type == 0 || StorageInfo.getExternalStoragePath() == null);
        internalCheck.setTag(Integer.valueOf(0));
        internalCheck.setOnCheckedChangeListener(this);
        internalItem.setTag(internalCheck);
        internalItem.setOnClickListener(this);
        ((ImageView)internalItem.findViewById(R.id.cover)).setImageResource(R.mipmap.icon_internal_storage);
        long avai = StorageInfo.getAvailableSpace(StorageInfo.getInternalStoragePath());
        long total = StorageInfo.getTotalSpace(StorageInfo.getInternalStoragePath());
        ((TextView)internalItem.findViewById(R.id.available)).append(": " + FileUtils.formatSize(avai) + "/" + FileUtils.formatSize(total));
        ((ProgressBar)internalItem.findViewById(R.id.available_progress)).setMax((int)(total / 1000L));
        ((ProgressBar)internalItem.findViewById(R.id.available_progress)).setProgress((int)((total - avai) / 1000L));
        storageContainer.addView(internalItem);
        if (type == 0) {
            selectedBox = internalCheck;
        }
        String sdCardPath = StorageInfo.getExternalStoragePath();
        if (sdCardPath != null) {
            sdCardItem = LayoutInflater.from(getActivity()).inflate(R.layout.storage_item_new, null, false);
            TextView sdTitle = (TextView) sdCardItem.findViewById(R.id.title);
            sdTitle.setText(R.string.sd_card);
            sdCheck = (CheckBox) sdCardItem.findViewById(R.id.select);
            sdCheck.setChecked(type == 1);
            sdCheck.setTag(Integer.valueOf(1));
            sdCheck.setOnCheckedChangeListener(this);
            sdCardItem.setTag(sdCheck);
            sdCardItem.setOnClickListener(this);
            ((ImageView)sdCardItem.findViewById(R.id.cover)).setImageResource(R.mipmap.icon_sd_card);
            avai = StorageInfo.getAvailableSpace(sdCardPath);
            total = StorageInfo.getTotalSpace(sdCardPath);
            ((TextView)sdCardItem.findViewById(R.id.available)).append(": " + FileUtils.formatSize(avai) + "/" + FileUtils.formatSize(total));
            ((ProgressBar)sdCardItem.findViewById(R.id.available_progress)).setMax((int)(total / 1000L));
            ((ProgressBar)sdCardItem.findViewById(R.id.available_progress)).setProgress((int)((total - avai) / 1000L));
            storageContainer.addView(sdCardItem);

            if (type == 1) {
                selectedBox = sdCheck;
            }
        }
    }

    /**
     * Acts like a radio group: picking a new box unchecks the previous one, and unchecking the
     * current box turns it back on. The listener is detached around each programmatic setChecked
     * so that change does not call back into this method. For example, with internal selected,
     * checking the SD box unchecks internal silently, saves type 1 and makes the SD box the
     * selected one.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (selectedBox != buttonView) {
            selectedBox.setOnCheckedChangeListener(null);
            selectedBox.setChecked(false);
            selectedBox.setOnCheckedChangeListener(this);
        } else {
            selectedBox.setOnCheckedChangeListener(null);
            selectedBox.setChecked(true);
            selectedBox.setOnCheckedChangeListener(this);
        }
        Object tag = buttonView.getTag();
        if (tag != null) {
            // The tag set in addStorageItems holds 0 or 1 and is read back through its string
            // form.
            int type = Integer.parseInt(tag.toString());
            updateSavePath(type);
        }
        selectedBox = buttonView;
    }

    private void updateSavePath(int type) {
        PrefsUtils.saveInt("storage", type);
        // Type 0, or any type when no SD card path exists, resolves to the internal root;
        // otherwise the external root is shown. Each call also saves the type and logs a
        // SavePathChange event, including the call from onViewCreated.
        String savePath = getString(R.string.storage_loc) + ": " + (type == 0 || StorageInfo.getExternalStoragePath() == null ? StoragePaths.getInternalRoot() : StoragePaths.findExternalRoot());
        savePathView.setText(savePath);
        AnalyticsLogger.logContentSelect("Click_Receive", "SavePathChange");
    }

    /**
     * The panel itself toggles only while collapsed, so taps inside the open panel fall through. A
     * row tap checks its box when the box is visible, which happens only while expanded, and
     * otherwise opens the panel.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.arrow) {
            toggle();
        } else if (view == parentView && parentView.getTranslationY() == computeCollapsedOffset()) {
            toggle();
        } else if (view == hintView) {
            toggle();
        } else {
            Object tag = view.getTag();
            if (tag instanceof CheckBox) {
                CheckBox checkView = (CheckBox) view.getTag();
                if (checkView.getVisibility() == View.VISIBLE) {
                    checkView.setChecked(true);
                } else {
                    toggle();
                }
            }
        }
    }

    /**
     * Does nothing until internalItem exists. Both directions run 200 ms animations for the panel
     * position, the arrow rotation and a black backdrop. The end-of-animation listeners change the
     * checkboxes, header drawable and row background only after the slide completes.
     */
    private void toggle() {
        if (internalItem != null) {
            int offset = computeCollapsedOffset();

            if (parentView.getTranslationY() == offset) {
                parentView.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The internal checkbox is shown only when an SD card row also exists, so
                        // a single option appears without a box.
                        if (internalCheck != null && sdCardItem != null) {
                            internalCheck.setVisibility(View.VISIBLE);
                        }
                        if (sdCheck != null) {
                            sdCheck.setVisibility(View.VISIBLE);
                        }
                        header.setBackgroundResource(R.drawable.blue_header);
                        TypedValue typedValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                        // The theme's selectable background is put on the internal row only when
                        // there is a second row to pick from.
                        internalItem.setBackgroundResource(sdCardItem != null ? typedValue.resourceId : 0);
                    }
                }).start();
                arrow.animate().rotation(0).setDuration(200).start();
                animateBackground(0, 0.5F);
                // While open, a tap on the fragment's root view closes the panel again.
                getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggle();
                    }
                });
                hintView.setVisibility(View.GONE);
                AnalyticsLogger.logContentSelect("Click_Receive", "SavePathOpen");
            } else {
                parentView.animate().translationY(offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (internalCheck != null) {
                            internalCheck.setVisibility(View.INVISIBLE);
                        }
                        if (sdCheck != null) {
                            sdCheck.setVisibility(View.INVISIBLE);
                        }
                        header.setBackgroundResource(R.drawable.blue_header_tran);
                        internalItem.setBackground(null);
                        hintView.setVisibility(View.VISIBLE);
                        updateStorageInfo();
                    }
                }).start();
                arrow.animate().rotation(180).setDuration(200).start();
                animateBackground(0.5F, 0);
                // Setting the listener made the root view clickable; clearing clickable stops it
                // from catching taps while collapsed.
                getView().setClickable(false);
                getView().setLongClickable(false);
            }
        }
    }

    private void animateBackground(float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float floatVal = Float.parseFloat(animation.getAnimatedValue().toString());
                // Maps the animated fraction to alpha: 0.5 gives 127 after the int cast, about
                // half-opaque black, and 0 gives fully transparent.
                getView().setBackgroundColor(Color.argb((int)(floatVal * 0xff), 0, 0, 0));
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    // Translation that pushes the panel down so only the header row stays visible
    private int computeCollapsedOffset() {
        // The panel is moved down by its height minus the arrow's row, the storage container's top
        // margin and one row height, which leaves those in view. For a panel of 800 px, an arrow
        // row of 120, a margin of 16 and a row of 150, the offset is 514. Returns 0 before the
        // rows exist.
        if (internalItem != null) {
            int itemHeight = internalItem.getHeight();
            int headerHeight = ((LinearLayout) arrow.getParent()).getHeight();
            LinearLayout group = (LinearLayout) internalItem.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) group.getLayoutParams();
            int margin = params.topMargin;
            return parentView.getHeight() - headerHeight - margin - itemHeight;
        }
        return 0;
    }

    @Override
    public boolean isReady() {
        // Reports ready only when the panel is expanded at translation 0, and then starts
        // collapsing it; a collapsed panel returns false and stays as it is.
        if (parentView.getTranslationY() == 0) {
            toggle();
            return true;
        }
        return false;
    }
}
