/*
 * QR scanner built on CaptureActivity; the overridden one-letter methods supply this screen's
 * layout and view ids and handle the decoded text. Text of the form "ssid:pwd" is sent back to the
 * caller as "ssid" and "pwd" extras with RESULT_OK, and the screen closes.
 */
package com.lanmevia.shareit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.king.zxing.CaptureActivity;

import unnamed.AnalyticsLogger;

//二维码扫描页面
public class QRScanActivity extends CaptureActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setupToolbar();
        AnalyticsLogger.logContentSelect("ScreenView", "SendView_QrScan");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.scan_qr);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean a(String result) {
        // A null result returns true without setting a result or closing the screen.
        if (result == null) return true;
        if (result != null && result.contains(":")) {
            // The limit of 2 splits only at the first colon: "Home\n:pa:ss" gives ssid "Home" and
            // pwd "pa:ss". Newlines are removed from the ssid only. Text without a colon leaves
            // the scanner open.
            String[] parts = result.split(":", 2);
            if (parts.length == 2) {
                Intent intent = new Intent()
                        .putExtra("ssid", parts[0].replace("\n", ""))
                        .putExtra("pwd", parts[1]);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
        return true;
    }

    @Override
    public int a() {
        return R.layout.activity_qr_scan;
    }

    @Override
    public boolean a(int i) {
        return true;
    }

    @Override
    public int b() {
        return R.id.viewfinder_view;
    }

    @Override
    public int c() {
        return R.id.surface;
    }
}
