/*
 * Full-screen host for the ad that AdManager2 hands out. onCreate hides the status bar, takes the
 * ad and finishes straight away if there is none; otherwise the ad shows itself in the
 * funny_ad_container frame. The optional blackStyle extra darkens the effects view and swaps the
 * close icon. The back key finishes only when the ad's destroy() returns true, and onDestroy calls
 * destroy again.
 */
package com.lanmevia.shareit.ad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmevia.shareit.R;

public class FunnyAdActivity extends AppCompatActivity {

    private FunnyAdView funnyAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFullscreenFlags();
        setContentView(R.layout.funny_ad_activity);

        Intent intent = getIntent();
        // The intent null check guards the extra read; without the extra the default light style
        // is used.
        final boolean blackStyle = intent != null && getIntent().getBooleanExtra("blackStyle", false);
        funnyAd = AdManager2.getInstance().getFunnyAd();
        if (funnyAd == null) {
            finish();
            return;
        }
        funnyAd.show(this, (FrameLayout) findViewById(R.id.funny_ad_container), blackStyle);

        applyBlackStyle(blackStyle);
    }

    private void applyBlackStyle(boolean blackStyle) {
        View effectsView = findViewById(R.id.effects_view);
        if (blackStyle) {
            if (effectsView != null) {
                // 0xd8000000 is black at alpha 0xd8, which is 216 of 255 or about 85% opaque.
                effectsView.setBackgroundColor(0xd8000000);
            }
            View closeButton = findViewById(R.id.close_button);
            if (closeButton instanceof ImageView) {
                ((ImageView) closeButton).setImageResource(R.drawable.close);
            }
        }
    }

    private void applyFullscreenFlags() {
        // Before Jelly Bean (API 16) the window fullscreen flag hides the status bar; later
        // versions use the system UI flag, and onResume reapplies it each time the activity comes
        // back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // hide status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreenFlags();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (funnyAd != null) {
            funnyAd.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // destroy() returning true is the signal to close; when it returns false the key falls
            // through to super.
            if (funnyAd != null && funnyAd.destroy()) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
