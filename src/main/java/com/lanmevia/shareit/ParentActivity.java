/*
 * Base activity that applies the saved language to the context before it is attached and starts
 * the ad SDKs in onCreate. It keeps App's current-activity record pointing at the activity most
 * recently resumed. The record is cleared in onPause when finishing and again in onDestroy, but
 * only while it still refers to this instance.
 */
package com.lanmevia.shareit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import unnamed.AdInitializer;
import unnamed.LocaleUtil;

abstract public class ParentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInitializer.initSdks(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //设置语言
        LocaleUtil.setLocaleByIndex(newBase, LocaleUtil.getLanguageIndex(newBase));
        super.attachBaseContext(newBase);
    }

    public void setHomeEnabled(boolean enable){
        ActionBar bar = getSupportActionBar();
        if(bar == null)return;
        bar.setDisplayHomeAsUpEnabled(enable);
        bar.setDisplayShowHomeEnabled(enable);
    }

    /**
     * True only while the activity is neither destroyed nor finishing.
     */
    public boolean isActive(){
        return !isDestroyed() && !isFinishing();
    }

    public boolean isInactive(){
        return !isActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isFinishing()){
            clearCurrentActivity();
        }
    }

    private void clearCurrentActivity() {
        // The identity check stops this from clearing a record that a newer activity has already
        // set in its own onResume.
        if(App.getInstance().getCurrentActivity() == this){
            App.getInstance().clearCurrentActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCurrentActivity();
    }

    protected Activity getCurrentActivity(){
        return App.getInstance().getCurrentActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
    }
}
