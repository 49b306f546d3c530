/*
 * Builds two feedback dialogs and hands the typed text to ApkFileFilter.sendFeedback; in both,
 * submit stays disabled until the text box holds at least one character. The first is an
 * AlertDialog that reports every close, by button or by cancel, through an optional cancel
 * listener. The second is a plain untitled Dialog with its own buttons; it opens the soft keyboard
 * when shown, hides it before dismissing, and prefixes the title with the feedback length.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmevia.shareit.R;

public class FeedbackDialogs {


    /**
     * The title is passed on as one sendFeedback argument, and the subject is built from string
     * resources with the app name filled into feedback_subject.
     */
    public static void showFeedbackDialog(final Activity activity, final String title, final DialogInterface.OnCancelListener cancelListener) {
        View view = View.inflate(activity, R.layout.dialog_feedback, null);
        final EditText feedbackText = (EditText) view.findViewById(R.id.suggest_feedback_et);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String feedback = feedbackText.getText().toString();
                        //上传反馈信息
                        ApkFileFilter.sendFeedback(activity, feedback, title, activity.getResources().getString(R.string.feedback_subject, activity.getString(R.string.app_name)));
                        dialog.dismiss();
                        // dismiss does not fire an OnCancelListener, so both buttons call it by
                        // hand to give the caller one signal for every way the dialog closes.
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialog);
                        }
                    }
                })
                .setNegativeButton(R.string.feedback_not_now, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialog);
                        }
                    }
                });
        // getButton returns null until the dialog has been created, so the button is looked up
        // only after show().
        final AlertDialog dialog = builder.show();
        final TextView positiveButton = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled because the box opens empty and no text event has fired yet.
        positiveButton.setEnabled(false);
        feedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, spaces included, enables submit; clearing the box disables it
                // again.
                if (s.toString().length() > 0) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Covers back-press and outside-touch cancels, which reach the listener directly and not
        // through the button handlers.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
    }

    /**
     * Uses its own layout and buttons in place of AlertDialog, so enabling, colouring and keyboard
     * handling all happen here; title goes to sendFeedback both plain and length-prefixed.
     */
    public static void showEditableFeedbackDialog(final Activity activity, final String title) {

        View view = View.inflate(activity, R.layout.show_editable_feedback_dlg, null);
        if (view != null) {
            final Dialog dialog = new Dialog(activity);
            // requestWindowFeature must run before setContentView, or the window refuses the
            // feature change.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.show();

            TextView notNowBtn = (TextView) dialog.findViewById(R.id.not_now_btn);
            final TextView submitBtn = (TextView) dialog.findViewById(R.id.submit_btn);

            //提交按钮初始化为灰色显示
            final EditText feedbackText = (EditText) dialog.findViewById(R.id.suggest_feedback_et);
            // Submit starts unclickable and greyed, in black text at 0x42 alpha, while the box is
            // empty; the watcher below reverses this once text arrives.
            if (submitBtn != null && feedbackText.getText().length() == 0) {
                submitBtn.setClickable(false);
                submitBtn.setEnabled(false);
                submitBtn.setTextColor(Color.argb(0x42, 0, 0, 0));
            }

            //输入法代码
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            //显示输入法
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // 显示键盘
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the dialog window take
            // focus and keyboard input, so the box can hold focus before the keyboard is toggled.
            feedbackText.requestFocus();
            imm.toggleSoftInput(1, 0);

            //根据输入框内容是否为空控制提交按钮是否可用
            feedbackText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String inputFeedback = s.toString();
                    if (inputFeedback != null) {
                        // Enabled submit takes the accent colour resource; disabled reuses the
                        // same translucent black as the initial state.
                        if (inputFeedback.length() > 0) {
                            submitBtn.setClickable(true);
                            submitBtn.setEnabled(true);
                            submitBtn.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                        } else {
                            submitBtn.setClickable(false);
                            submitBtn.setEnabled(false);
                            submitBtn.setTextColor(Color.argb(0x42, 0, 0, 0));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //点击“下次再说”按钮，关闭窗口
            notNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard before the dialog goes away.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    dialog.dismiss();
                }
            });

            //点击“提交”
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    dialog.dismiss();
                    String feedback = feedbackText.getText().toString();
                    // Prefixes the title with the character count: feedback "hello" and title
                    // "Rate" give "(5)Rate"; the plain title is still passed as the last argument.
                    String newTitle = "" + "(" + (feedback.length() + "") + ")" + title;
                    if (feedback != null) {
                        //上传数据
                        ApkFileFilter.sendFeedback(activity, feedback, newTitle, title);
                    }
                }
            });

        }
    }
}
