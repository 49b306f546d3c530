/*
 * Passes the "share_data" int extra, which defaults to 0, to a ProfileFragment placed in the
 * container, and logs a profile screen view. Back always closes the activity rather than going
 * through the fragment manager.
 */
package com.lanmevia.shareit;

import android.content.Intent;
import android.os.Bundle;

import com.lanmevia.shareit.fragment.ProfileFragment;

import unnamed.AnalyticsLogger;

/**
 * Function: 用户信息
 */
public class ProFileActivity extends ParentActivity {

    private int shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Intent intent = getIntent();
        shareData = intent.getIntExtra("share_data", 0);

        ProfileFragment fragment = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("share_data", shareData);
        fragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();

        AnalyticsLogger.logContentSelect("ScreenView", "View_Profile");
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
