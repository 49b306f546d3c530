package com.lanmevia.shareit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import share_files.com.sharesdk.AppContext;

import unnamed.AdInitializer;
import unnamed.LocaleUtil;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class App extends MultiDexApplication
{

    private Handler mainHandler;
    private Handler uiHandler;
    private static App instance;
    private WeakReference<Activity> activityRef;
    /**
     * Both pools are static, so every App instance shares them, and they are never shut down.
     * ioExecutor gets twice the core count: 4 cores give 8 threads.
     */
    private static ExecutorService ioExecutor, singleExecutor;
    static
    {
        int n = Runtime.getRuntime().availableProcessors();
        ioExecutor = Executors.newFixedThreadPool(n * 2);
        singleExecutor = Executors.newSingleThreadExecutor();
    }

    public App()
    {
        // Both handlers post to the main looper. uiHandler is kept separate so that
        // removeAllUiCallbacks() clears only work queued through postToUi, not runOnMainThread
        // posts.
        mainHandler = new Handler(Looper.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public void onCreate()
    {
        super.onCreate();
        // getInstance() returns null until this assignment runs.
        instance = this;
        WifiApManager.getInstance().init(this);
        WifiHelper.init(this);
        AppContext.setContext(this);
        FirebaseApp.initializeApp(this);
        AdInitializer.initAds(this);
    }

    public void setCurrentActivity(Activity activity)
    {
        // The weak reference lets the activity be collected, so getCurrentActivity() may return
        // null even after this call.
        activityRef = new WeakReference(activity);
    }

    public Activity getCurrentActivity()
    {
        return activityRef == null ? null : (Activity)activityRef.get();
    }

    public void clearCurrentActivity()
    {
        if(activityRef != null)
            activityRef.clear();
    }

    protected void attachBaseContext(Context base)
    {
        // The locale must be applied to base before super, so the application context resolves
        // resources in the chosen language.
        LocaleUtil.setLocaleByIndex(base, LocaleUtil.getLanguageIndex(base));
        super.attachBaseContext(base);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public static App getInstance()
    {
        return instance;
    }

    /**
     * On the main thread this runs synchronously. Elsewhere it is queued and runs later.
     */
    public void runOnMainThread(Runnable runnable)
    {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
            return;
        } else
        {
            mainHandler.post(runnable);
            return;
        }
    }

    /**
     * This only spawns a thread when called on the main thread. From any other thread it runs
     * inline and blocks the caller.
     */
    public void runInBackground(Runnable runnable)
    {
        if(Looper.myLooper() == Looper.getMainLooper())
            (new Thread(runnable)).start();
        else
            runnable.run();
    }

    public void executeInPool(Runnable r)
    {
        ioExecutor.execute(r);
    }

    public void postToUi(Runnable r)
    {
        uiHandler.post(r);
    }

    public void postToUiDelayed(Runnable r, long delayMillis)
    {
        uiHandler.postDelayed(r, delayMillis);
    }

    public void removeUiCallbacks(Runnable r)
    {
        uiHandler.removeCallbacks(r);
    }

    public void removeAllUiCallbacks()
    {
        uiHandler.removeCallbacksAndMessages(null);
    }

}
