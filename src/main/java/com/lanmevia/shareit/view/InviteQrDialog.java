/*
 * A bottom-sheet dialog for an invite QR code. showInviteCode(null) shows a waiting page; a
 * non-null code switches to the result page and fills the image once the bitmap is ready. The
 * layout is built once in the constructor: the close view dismisses the dialog, and the underlined
 * invite link opens InviteActivity.
 */
package com.lanmevia.shareit.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.InviteActivity;
import com.lanmevia.shareit.R;

import unnamed.AnalyticsLogger;
import unnamed.QrCodeUtils;

public class InviteQrDialog extends BottomSheetDialog implements View.OnClickListener {

    private View creatingView;
    private View resultView;
    private ImageView qrImageView;

    public InviteQrDialog(Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.qr_dialog_layout, null, false);
        setContentView(view);
        view.findViewById(R.id.close).setOnClickListener(this);
        creatingView = view.findViewById(R.id.creating);
        resultView = view.findViewById(R.id.result_page);
        qrImageView = (ImageView) view.findViewById(R.id.qr_code);
        TextView inviteSenderText = (TextView) view.findViewById(R.id.invite_sender);
        // The link style is applied in code: a fixed blue color, with the underline OR'ed in so
        // the paint keeps its other flags.
        inviteSenderText.setTextColor(Color.parseColor("#2986FF"));
        inviteSenderText.getPaint().setFlags(inviteSenderText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        inviteSenderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentSelect("Click_Receive", "Window_Invite");
                v.getContext().startActivity(new Intent(v.getContext(), InviteActivity.class));
            }
        });
    }

    public void showInviteCode(final String code, final String srcPkg) {
        if (code == null) {
            creatingView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        } else {
            creatingView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            // Generate the QR bitmap off the main thread, then show it on the main thread
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The payload is code and srcPkg joined by a colon, so "123" and "pkg" give
                    // "123:pkg", encoded at size 600.
                    final Bitmap qrBitmap = QrCodeUtils.createQrBitmap(code + ":" + srcPkg, 600);
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImageView.setImageBitmap(qrBitmap);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close view uses this listener.
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // The rounded background is set after super.show(), once the bottom-sheet container exists
        // in the window.
        getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(R.drawable.round_cornor_bottom_sheet);
    }
}
