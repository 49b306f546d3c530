/*
 * Shows an AlertDialog that explains a permission. It has a "more..." link that opens
 * PermissionExpActivity and an OK button that closes it. Variant 1 selects perm_gps_des and any
 * other value selects perm_gps_des_2, while cancelable decides whether the user can cancel the
 * dialog.
 */
package com.lanmevia.shareit.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.shareit.PermissionExpActivity;
import com.lanmevia.shareit.R;

import java.lang.ref.WeakReference;

import unnamed.AnalyticsLogger;

public class PermissionExplainDialog {

    /**
     * Held weakly, so a stored dialog request does not keep a closed activity alive.
     */
    private WeakReference<Activity> activityRef;
    private boolean cancelable;
    private int variant;

    public PermissionExplainDialog(Activity activity, int variant, boolean cancelable) {
        activityRef = new WeakReference<>(activity);
        this.variant = variant;
        this.cancelable = cancelable;
    }

    public void showDialog() {
        Activity activity = activityRef.get();
        // Showing a dialog on a finishing or destroyed activity fails, so the call is dropped in
        // that case.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View contentView = View.inflate(activity, R.layout.permission_exp_layout, null);
        // The views are wired after show(); contentView is the dialog's own view, so these changes
        // appear in the open dialog.
        final AlertDialog aDialog = new AlertDialog.Builder(activity).setView(contentView).setCancelable(cancelable).show();
        TextView seeMore = (TextView) contentView.findViewById(R.id.see_more);
        seeMore.setText(activity.getString(R.string.more) + "...");
        seeMore.getPaint().setFlags(seeMore.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentSelect("Click_Permission", "Window_SeeMore");
                Intent intent = new Intent(v.getContext(), PermissionExpActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
            }
        });
        ((TextView) contentView.findViewById(R.id.gps_des)).setText(variant == 1 ? R.string.perm_gps_des : R.string.perm_gps_des_2);
    }
}
