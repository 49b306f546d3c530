package com.lanmevia.shareit;

import android.os.Bundle;

import share_files.com.sharesdk.task.Task;

import unnamed.ApkInstaller;

/**
 * The receiver's transfer screen.
 */
public class ReceiveActivity extends ParentActivity {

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

    public void showWaitingDialog() {
    }

    public void resendTask(Task task) {
    }

    public void sendCommand(String cmd) {
    }
}
