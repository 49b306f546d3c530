/*
 * Shows a one-time notice dialog whose title, text, button label and level come from a JSON
 * string. parse turns the JSON into an EmergencyInfo, or null when the input is empty or
 * malformed. show2 displays the notice only when its level is higher than the level saved under
 * "noti_level", and then saves the new level so the notice is not shown again. dismiss closes the
 * dialog and clears the reference.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanmevia.shareit.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsLogger;
import unnamed.DensityUtil;
import unnamed.PrefsUtils;

/**
 * 紧急通知弹窗
 */

public class EmergencyDialog {

    private AlertDialog dialog;
    private EmergencyInfo info;
    private Context context;

    public EmergencyDialog(Context context, EmergencyInfo info) {
        this.info = info;
        this.context = context;
    }

    public void show2() {
        // A null info, as returned by a failed parse, is simply ignored.
        if (info == null) {
            return;
        }

        // With a saved value of 3, a notice of level 3 is skipped, while level 4 is shown and 4 is
        // saved. Because the default is 0, a level of 0 or below never shows.
        int level = PrefsUtils.loadInt("noti_level", 0);
        if (info.level <= level) {
            return;
        }

        View view = View.inflate(context, R.layout.emergency_dialog_layout, null);
        ((TextView) view.findViewById(R.id.title)).setText(info.title);
        ((TextView) view.findViewById(R.id.content)).setText(info.content);
        TextView button = view.findViewById(R.id.button);
        button.setText(info.buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentSelect("Notification_Window", "Click_OK");
                dismiss();
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .show();
        // The level is saved as soon as the dialog appears, so the notice does not come back even
        // if the button is never tapped.
        PrefsUtils.saveInt("noti_level", info.level);
        // A transparent window background lets the layout's own background show. The width is the
        // screen width minus 27 dp on each side.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DensityUtil.getScreenWidth(context) - DensityUtil.dpToPx(context, 27.0F) * 2;
        dialog.getWindow().setAttributes(lp);
        AnalyticsLogger.logContentSelect("Notification_Window", "Show");
    }

    /**
     * The reference is cleared after dismissing, so a second call does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static class EmergencyInfo {
        private String title;
        private String content;
        private String buttonText;
        private int level;

        public EmergencyInfo(String title, String content, String buttonText,
                             int level) {
            this.title = title;
            this.content = content;
            this.buttonText = buttonText;
            this.level = level;
        }

        /**
         * Returns null for an empty string. A missing key or a value of the wrong type throws
         * JSONException, which is caught and also returns null.
         */
        public static EmergencyInfo parse(String jsonStr) {
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }

            try {
                JSONObject obj = new JSONObject(jsonStr);
                String title = obj.getString("title");
                String content = obj.getString("content");
                String buttonText = obj.getString("button_text");
                int level = obj.getInt("level");

                return new EmergencyInfo(title, content, buttonText, level);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

}
