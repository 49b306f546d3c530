package com.lanmevia.shareit;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.lanmevia.shareit.fragment.CompleteFragment;

import unnamed.AnalyticsLogger;
import unnamed.PrefsUtils;
import unnamed.RateUsHelper;
import unnamed.RemoteValues;

public class CompleteActivity extends ParentActivity{

    private Handler handler;
    private Runnable ratingRunnable = new Runnable()
    {
        public void run()
        {
            showRatingIfNeeded();
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		getApplicationContext();com.example.calculator.AdHelper.does(this);
        setContentView(R.layout.activity_completed);
        if(Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(Color.parseColor("#10C662"));
        // A missing extra arrives as -1 and is passed to the fragment unchanged.
        long size = getIntent().getLongExtra("trans_size", -1L);
        long speed = getIntent().getLongExtra("speed", -1L);
        int count = getIntent().getIntExtra("count", -1);
        CompleteFragment fragment = new CompleteFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("trans_size", size);
        bundle.putLong("speed", speed);
        bundle.putInt("count", count);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNowAllowingStateLoss();
        int type = PrefsUtils.loadInt("type", -1);
        if(type == 1)
            AnalyticsLogger.logContentSelect("ScreenView", "SendView_TransferFinish");
        else
        if(type == 2)
            AnalyticsLogger.logContentSelect("ScreenView", "ReceiveView_TransferFinish");
        // A no-argument Handler binds to the calling thread's looper, here the main one. It must
        // exist before scheduleRatingCheck() posts to it.
        handler = new Handler();
        scheduleRatingCheck();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        cancelRating();
		com.example.calculator.AdHelper.viewad(getApplicationContext());
    }

    protected void onPause()
    {
        super.onPause();
        // Pending rating checks are dropped only when isInactive() is true.
        if(isInactive())
            cancelRating();
    }

    public void scheduleRatingCheck()
    {
        handler.post(ratingRunnable);
    }

    public void cancelRating()
    {
        // A null token removes every pending callback and message on this handler, not just
        // ratingRunnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The dialog shows at most once. The first call that passes the gates sets can_show false, and
     * nothing here sets it true again, so later calls take the else branch.
     */
    private void showRatingIfNeeded()
    {
        if(PrefsUtils.loadBoolean("hasRated", false))
            return;
        if(RateUsHelper.isIndonesia(App.getInstance()))
            return;
        int rateType = RemoteValues.getRateType();
        if(rateType != 1 && rateType != 2)
            return;
        boolean canShow = PrefsUtils.loadBoolean("can_show", true);
        if(notShownYet() && canShow)
        {
            PrefsUtils.saveBoolean("can_show", false);
            PrefsUtils.saveBoolean("_showed", true);
            RateUsHelper.showRateDialog(this);
        } else
        {
            PrefsUtils.saveBoolean("_showed", false);
            PrefsUtils.saveBoolean("can_show", false);
        }
    }

    private boolean notShownYet()
    {
        return !PrefsUtils.loadBoolean("_showed", false);
    }
}
