package com.lanmevia.shareit;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * The help page on why each permission and setting that ConnectionCheckActivity asks for is needed.
 */
public class PermissionExpActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_exp);
        setSupportActionBar(findViewById(R.id.toolbar));
        setHomeEnabled(true);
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
