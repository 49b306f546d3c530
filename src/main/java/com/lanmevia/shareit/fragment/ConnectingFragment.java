/*
 * Shows a "connecting to <device>" screen with an animated rocket while a Wi-Fi connection is
 * made, and returns to the scan screen if 30 seconds pass first. When the "use_bt" argument is
 * true, onAttach registers a local broadcast receiver for "connect_bt_pwd". A non-empty "result"
 * extra is passed with the ssid to the host ScanActivity's connectWifi, and a missing or empty one
 * swaps in ConnectFragment to ask for the password. onViewCreated reads the "ssid" and "name"
 * arguments, highlights the name, starts the animation and arms the timeout. onDestroyView stops
 * the animation and cancels the timeout, and onDetach unregisters the receiver.
 */
package com.lanmevia.shareit.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;

import unnamed.AnalyticsLogger;

public class ConnectingFragment extends BaseFragment {

    /**
     * Set in onViewCreated. The broadcast receiver reads this field, so a broadcast delivered
     * before the view exists sees null.
     */
    private String ssid;
    private String deviceName;

    private ImageView rocketView;

    /**
     * Holds only the timeout runnable posted in startTimeout, which is why
     * removeCallbacksAndMessages(null) is enough to cancel it.
     */
    private Handler timeoutHandler = new Handler();
    private BroadcastReceiver resultReceiver;
    /**
     * Read once in onAttach and checked again in onDetach, which keeps registration and
     * unregistration paired.
     */
    private boolean useBt;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            useBt = arguments.getBoolean("use_bt");
        }

        if (useBt) {
            resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String result = intent.getStringExtra("result");
                    // TextUtils.isEmpty treats both a missing extra (null) and an empty string as
                    // "no password yet".
                    if (TextUtils.isEmpty(result)) {
                        showPasswordFragment(ssid);
                    } else {
                        submitBtPassword(ssid, result);
                    }
                }
            };
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .registerReceiver(resultReceiver,
                            new IntentFilter("connect_bt_pwd"));//注册广播
        }
    }

    private void showPasswordFragment(String ssid) {
        FragmentActivity activity = getActivity();
        // The instanceof test is also false when the fragment is detached and getActivity()
        // returns null, so the swap is skipped then.
        if (activity instanceof ScanActivity) {
            ConnectFragment fragment = new ConnectFragment();
            Bundle args = new Bundle();
            args.putString("ssid", ssid);
            fragment.setArguments(args);
            // commitAllowingStateLoss lets the swap go through even if the broadcast arrives after
            // the activity has saved its state, at the cost of the swap not being restored.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    public void submitBtPassword(String ssid, String password) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).connectWifi(ssid, password);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters only when onAttach registered, then drops the reference.
        if (useBt) {//注销广播
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_connecting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //页面统计打点 = SendView_Connecting
        AnalyticsLogger.logContentSelect("ScreenView", "SendView_Connecting");
        TextView hintView = (TextView) view.findViewById(R.id.hint);
        Bundle arguments = getArguments();
        ssid = arguments.getString("ssid");
        if (ssid != null && ssid.startsWith("AndroidShare")) {
            //页面统计打点 SendView_Connect80
            AnalyticsLogger.logContentSelect("ScreenView", "SendView_Connect80");
        }
        deviceName = arguments.getString("name");
        // The name is coloured at its first occurrence in the formatted text. For example, with
        // "Connecting to Pixel" and the name "Pixel", offset is 14 and the span covers 14 to 19.
        // Both the name and the "ssid" argument must be present here.
        String content = getString(R.string.connecting_to_, deviceName);
        int offset = content.indexOf(deviceName);
        SpannableString string = new SpannableString(content);
        int color = getResources().getColor(R.color.colorAccent);
        string.setSpan(new ForegroundColorSpan(color), offset, offset + deviceName.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        hintView.setText(string);
        rocketView = (ImageView) view.findViewById(R.id.rocket);
        startRocketAnimation();
        startTimeout();
    }

    private void startRocketAnimation() {
        // post defers the start until the view has been attached and laid out. Starting an
        // AnimationDrawable before its view is attached to a window may have no effect.
        rocketView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = rocketView.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            }
        });
    }

    private void startTimeout() {
        // Clearing first means that a repeated call restarts the 30-second countdown instead of
        // queuing a second timeout.
        cancelTimeout();
        startRocketAnimation();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears anything still pending on the handler before the failure is logged and
                // the screen is replaced.
                timeoutHandler.removeCallbacksAndMessages(null);
                //页面统计打点 Connect_fail
                AnalyticsLogger.logContentSelect("Connect_Result", "Connect_Fail");
                onConnectTimeout();
            }
        }, 30000L);
    }

    private void onConnectTimeout() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            Bundle args = new Bundle();
            // The replacement ShareScanFragment receives the argument timeout=connect.
            args.putString("timeout", "connect");
            ((ScanActivity) activity).replaceFragment(ShareScanFragment.class.getName(), args, false);
        }
    }

    private void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here keeps the timeout from firing after the view is gone and replacing
        // fragments from a dead screen.
        Drawable drawable = rocketView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        cancelTimeout();
    }
}
