/*
 * Click handler that logs a home ad click and opens AdScreen for the held MainActivity with false
 * and the "Home" label.
 */
package com.lanmevia.shareit;

import android.view.View;

import com.lanmevia.shareit.ad.AdScreen;

import unnamed.AnalyticsLogger;

class MainActivity$5 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$5(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AnalyticsLogger.logContentSelect("Click_Home", "HomeClick_AD");
        AdScreen.open(this.activity, false, "Home");
    }
}
