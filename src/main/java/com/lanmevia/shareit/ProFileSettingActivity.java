package com.lanmevia.shareit;

import android.os.Bundle;

import com.lanmevia.shareit.fragment.ProfileFragment;

/**
 * ProFileActivity's screen opened from the settings: saving the name and avatar only closes it.
 */
public class ProFileSettingActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setSource("setting");
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }
}
