package com.lanmevia.shareit;

import android.os.Bundle;

import unnamed.ApkInstaller;

/**
 * The progress of the transfers with a browser, both ways.
 */
public class WebTransferActivity extends ParentActivity {

    public boolean connectionInterrupted;
    private ApkInstaller apkInstaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apkInstaller = new ApkInstaller(this);
    }

    public ApkInstaller getApkInstaller() {
        return apkInstaller;
    }

    public void showShareDialog() {
    }
}
