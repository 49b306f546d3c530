package com.lanmevia.shareit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import unnamed.PrefsUtils;

/**
 * Introduces web share once: the first visit shows how it works, then moves on to
 * WebShareModeSelectActivity with the caller's "entry" and "source".
 */
public class WebShareExpActivity extends ParentActivity implements View.OnClickListener {

    public static boolean hasSeen() {
        return PrefsUtils.loadBoolean("web_share_exp_seen", false);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, WebShareExpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_share_exp);
        setSupportActionBar(findViewById(R.id.toolbar));
        setHomeEnabled(true);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        PrefsUtils.saveBoolean("web_share_exp_seen", true);
        startActivity(new Intent(this, WebShareModeSelectActivity.class)
                .putExtra("entry", getIntent().getBooleanExtra("entry", false))
                .putExtra("source", getIntent().getIntExtra("source", 0)));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
