package com.lanmevia.shareit;

import android.os.Bundle;

import share_files.com.sharesdk.task.Task;

import unnamed.ApkInstaller;

/**
 * The sender's transfer screen, started with the peer's "host".
 */
public class SendActivity extends ParentActivity {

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

    public void setPendingTask(Task task) {
    }

    public void showInterruptedDialog() {
    }

    public void sendSingleTask(Task task) {
    }

    public void sendCommand(String cmd) {
    }
}
