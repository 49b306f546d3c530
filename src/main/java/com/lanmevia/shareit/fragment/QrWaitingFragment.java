/*
 * Drives the receiver's waiting screen while a Wi-Fi hotspot comes up: it shows the user's avatar
 * and name, then switches among a creating pane, a QR code pane and a retry pane. A 15-second
 * main-thread timeout, scheduled in onActivityCreated and again on retry, shows the retry pane
 * unless cancelled by onHotspotOpened from WifiApManager or by an AP-enabled broadcast.
 * onHotspotOpened shows the SSID and password, renders the QR code off the main thread, and stores
 * the values in preferences, SocketManager and NetworkUtils. The listener, timeout and ripple are
 * torn down in onDestroyView; the broadcast receiver lives from onResume to onPause.
 */
package com.lanmevia.shareit.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.InviteActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WaitingActivity;
import com.lanmevia.shareit.WebShareExpActivity;
import com.lanmevia.shareit.WebShareModeSelectActivity;
import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.bean.ClientInfo;
import com.lanmevia.shareit.view.RippleExpandView;

import share_files.com.sharesdk.sockets.SocketManager;

import unnamed.AnalyticsLogger;
import unnamed.DensityUtil;
import unnamed.HotspotListener;
import unnamed.LocaleUtil;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.QrCodeUtils;
import unnamed.ShareCodec;
import unnamed.WifiApManager;

public class QrWaitingFragment extends BaseFragment implements View.OnClickListener, HotspotListener {
    private ImageView qrCodeImage;
    private TextView hotspotText;
    private TextView pwdText;
    private View qrCodePane;
    private View retryPane;
    private View creatingPane;
    private BroadcastReceiver wifiStateReceiver;
    private TextView searchHint;
    /**
     * Main-looper handler holding the creation timeout; scheduleCreateTimeout replaces it on each
     * call and cancelTimeout removes everything queued on the current one.
     */
    private Handler handler;
    private TextView inviteSender;
    private View recPc;
    private TextView nameText;
    private View hotspotPane;
    private View pwdPane;
    private RippleExpandView rippleView;
    /**
     * Set once the AP reports enabled; only after that does a disabled report count as failure.
     */
    private boolean hotspotReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qr_wait_frag_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showTitleRes(R.string.hot_create);
        ImageView header = view.findViewById(R.id.header);
        // Saved avatar index, default 0, indexes AvatarList, so it must lie between 0 and 7.
        header.setImageResource(AvatarList.avatarIds.get(PrefsUtils.loadInt("profile", 0)));
        nameText = view.findViewById(R.id.name);
        // The saved user name, defaulting to the device model.
        nameText.setText(PrefsUtils.loadString("user_name", Build.MODEL));

        creatingPane = view.findViewById(R.id.creating_pane);
        retryPane = view.findViewById(R.id.retry_pane);
        qrCodePane = view.findViewById(R.id.qr_code_pane);
        hotspotPane = view.findViewById(R.id.hotspot_pane);
        pwdPane = view.findViewById(R.id.pwd_pane);
        // The password row is shown only from Android O (API 26) up.
        pwdPane.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.GONE : View.VISIBLE);
        qrCodeImage = view.findViewById(R.id.qr_code);
        NetworkUtils.reset();
        hotspotText = view.findViewById(R.id.hotspot);
        pwdText = view.findViewById(R.id.pwd);
        searchHint = view.findViewById(R.id.search_hint);
        // Styles the hint text the layout already set, so searchHint must be looked up first.
        updateSearchHintSpan();
        view.findViewById(R.id.retry).setOnClickListener(this);
        inviteSender = view.findViewById(R.id.invite_sender);
        inviteSender.setOnClickListener(this);
        // ORs in the underline flag so the paint's other flags stay set.
        inviteSender.getPaint().setFlags(inviteSender.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        recPc = view.findViewById(R.id.rec_pc);
        recPc.setOnClickListener(this);

        rippleView = view.findViewById(R.id.ripple_expand);
        // Started here and stopped in onDestroyView.
        rippleView.startRipple();

        // onHotspotOpened arrives through this registration, which onDestroyView removes.
        WifiApManager.getInstance().addListener(this);
    }

    @Override
    public void showTitleRes(int resID) {
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            activity.setTitle(resID);
        }
    }

    /**
     * Highlights the text between the first opening and last closing quote, so Tap "Receive" to
     * start gets the span on Receive. The hint is replaced only when both quotes are found; in
     * English the phrase scan QR code is highlighted as well.
     */
    private void updateSearchHintSpan() {
        String searchHintString = searchHint.getText().toString();
        // 14sp converted to pixels for the span's size.
        MyFontColorSpan sizeColorSpan = new MyFontColorSpan(Color.parseColor("#F8E71C"), DensityUtil.spToPx(getContext(), 14));
        SpannableString spannableString = new SpannableString(searchHintString);
        int start = findOpenQuoteIndex(searchHintString);
        int end = findCloseQuoteIndex(searchHintString);
        if (start != -1 && end != -1) {
            // Highlight the text between the quotes, quotes excluded
            spannableString.setSpan(sizeColorSpan, start + 1, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            if ("en".equals(LocaleUtil.getLanguageCode(getContext()))) {
                // A fresh span object is needed: setting the same span again on a Spannable moves
                // it instead of adding a second one.
                sizeColorSpan = new MyFontColorSpan(Color.parseColor("#F8E71C"), DensityUtil.spToPx(getContext(), 14));
                start = searchHintString.indexOf("scan QR code");
                end = start + "scan QR code".length();
                // Skipped when the English text does not contain the phrase.
                if (start != -1) {
                    spannableString.setSpan(sizeColorSpan, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            searchHint.setText(spannableString);
        }
    }

    /**
     * Tries quote characters in a fixed order and returns the first occurrence of the first kind
     * found, not the earliest quote in the text; -1 when none appear.
     */
    private int findOpenQuoteIndex(String string) {
        int index;

        index = string.indexOf("\"");
        if (index == -1) {
            index = string.indexOf("„");
        }
        if (index == -1) {
            index = string.indexOf("«");
        }
        if (index == -1) {
            index = string.indexOf("「");
        }
        if (index == -1) {
            index = string.indexOf("'");
        }
        return index;
    }

    /**
     * Searches closing forms from the end, in an order that pairs with findOpenQuoteIndex: ASCII
     * double quote with itself, „ with “, « with », 「 with 」, and the apostrophe with itself.
     */
    private int findCloseQuoteIndex(String string) {
        int index;

        index = string.lastIndexOf("\"");
        if (index == -1) {
            index = string.lastIndexOf("“");
        }
        if (index == -1) {
            index = string.lastIndexOf("»");
        }
        if (index == -1) {
            index = string.lastIndexOf("」");
        }
        if (index == -1) {
            index = string.lastIndexOf("'");
        }
        return index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The creation timeout starts once the host activity is created.
        scheduleCreateTimeout();

    }

    private void scheduleCreateTimeout() {
        handler = new Handler(Looper.getMainLooper());

        // After 15000 ms (15 s) without a cancel, the failure panes are shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onHotspotCreateFailed();
            }
        }, 15000);
    }

    @Override
    public void clearCurrentActivity() {

    }

    /**
     * Failure state: only the retry pane stays visible, the hint is hidden and the title says
     * creation failed.
     */
    private void onHotspotCreateFailed() {
        showTitleRes(R.string.hot_create_fail);
        searchHint.setVisibility(View.GONE);
        retryPane.setVisibility(View.VISIBLE);
        qrCodePane.setVisibility(View.GONE);
        creatingPane.setVisibility(View.GONE);
    }

    /**
     * Puts the panes back into the creating state and asks WaitingActivity to start the hotspot
     * service; any other host gets only the UI change.
     */
    private void restartHotspotCreation() {
        creatingPane.setVisibility(View.VISIBLE);
        qrCodePane.setVisibility(View.GONE);
        retryPane.setVisibility(View.GONE);
        showTitleRes(R.string.hot_create);
        searchHint.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).startHotspotService();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first stops a pending timeout from touching panes after the view is gone.
        cancelTimeout();
        WifiApManager.getInstance().removeListener(this);
        if (rippleView != null) {
            rippleView.stopRipple();
        }
    }

    private void cancelTimeout() {
        if (handler != null) {
            // A null token removes every callback and message queued on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created anew on each resume and unregistered in onPause; the pair must stay matched,
        // since unregistering a receiver that was never registered throws.
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // A missing extra reads as -1 and matches neither branch.
                    int state = intent.getIntExtra("wifi_state", -1);
                    // 13: hotspot enabled, 11: hotspot disabled
                    if (state == 13) {
                        // Success via broadcast: stops the timeout and reveals the PC and invite
                        // options.
                        cancelTimeout();
                        hotspotReady = true;
                        showTitleRes(R.string.waiting_for_sender);
                        recPc.setVisibility(View.VISIBLE);
                        inviteSender.setVisibility(View.VISIBLE);
                    } else if (state == 11) {
                        // An empty SSID only hides the name and returns, so no QR code is built or
                        // info saved. A disable before the hotspot was ever enabled changes no
                        // panes.
                        showHotspotInfo("", "");
                        if (hotspotReady) {
                            showCreateFailure();
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }

    private void showCreateFailure() {
        onHotspotCreateFailed();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = null;
    }

    private void showHotspotInfo(String ssid, String pwd) {
        // A null or empty SSID hides the name text and stops here.
        if (TextUtils.isEmpty(ssid)) {
            nameText.setVisibility(View.GONE);
            return;
        } else {
            nameText.setVisibility(View.VISIBLE);
        }
        if (hotspotText != null) {
            hotspotText.setText(" " + ssid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, an SSID starting with AndroidShare gets the part after the
                // 13-character AndroidShare_ prefix highlighted at 12sp; for the text "
                // AndroidShare_ab12" the span runs from 14 to the end, covering ab12.
                if (ssid != null && ssid.startsWith("AndroidShare")) {
                    String text = hotspotText.getText().toString();
                    MyFontColorSpan sizeColorSpan = new MyFontColorSpan(Color.parseColor("#0270FF"), DensityUtil.spToPx(getContext(), 12));
                    SpannableString spannableString = new SpannableString(text);
                    int start = "AndroidShare_".length();
                    int end = text.length();
                    if (start == -1 || end == -1) {
                        return;
                    }
                    // Highlight the part after the prefix; the text starts with a space
                    spannableString.setSpan(sizeColorSpan, start + 1, end, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
                    hotspotText.setText(spannableString);
                }
            }
        }
        if (pwdText != null) {
            // Written with a leading space, matching the SSID text.
            pwdText.setText(" " + pwd);
        }

        // Only reached with a non-empty SSID; the QR code and client info both use these values.
        generateQrCode(ssid, pwd);
        saveHotspotInfo(ssid, pwd);
    }

    private void saveHotspotInfo(String ssid, String pwd) {
        // User name and avatar index are re-read from preferences with the same defaults as
        // onViewCreated.
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.ssid = ssid;
        clientInfo.userName = PrefsUtils.loadString("user_name", Build.MODEL);
        clientInfo.profile = PrefsUtils.loadInt("profile", 0);
        NetworkUtils.setClientInfo(clientInfo);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            // On API level 25 retry reopens the hotspot through WaitingActivity.openHotspot and
            // schedules no new timeout; other versions restart the hotspot service and start a
            // fresh 15-second timeout.
            if (Build.VERSION.SDK_INT == 25) {
                retryPane.setVisibility(View.GONE);
                qrCodePane.setVisibility(View.GONE);
                creatingPane.setVisibility(View.VISIBLE);
                showTitleRes(R.string.hot_create);
                searchHint.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity instanceof WaitingActivity) {
                    ((WaitingActivity) activity).openHotspot();
                }
            } else {
                restartHotspotCreation();
                scheduleCreateTimeout();
            }
        } else if (v.getId() == R.id.invite_sender) {
            AnalyticsLogger.logContentSelect("Click_Receive", "HotspotClick_InviteSender");
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else if (v.getId() == R.id.rec_pc) {
            AnalyticsLogger.logContentSelect("Click_Receive", "ReceiveFromPC");
            // The intro screen is shown until WebShareExpActivity.hasSeen() is true, then the mode
            // picker; this screen finishes either way.
            startActivity(new Intent(getActivity(), WebShareExpActivity.hasSeen() ? WebShareModeSelectActivity.class : WebShareExpActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Encodes ssid and pwd joined by a colon, with size argument 800, on a background thread, then
     * sets the bitmap on the main thread because views may only be touched there. For ssid
     * AndroidShare_ab12 and pwd x the content is AndroidShare_ab12:x.
     */
    private void generateQrCode(final String ssid, final String pwd) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap qrCodeBitmap = QrCodeUtils.createQrBitmap(ssid + ":" + pwd, 800);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qrCodeImage.setImageBitmap(qrCodeBitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onHotspotOpened(String ssid, String pwd) {
        // Cancelling first keeps the timeout from replacing the QR pane with the retry pane.
        cancelTimeout();
        creatingPane.setVisibility(View.GONE);
        retryPane.setVisibility(View.GONE);
        qrCodePane.setVisibility(View.VISIBLE);
        // On API level 25 the shown SSID is built by ShareCodec from user name and avatar index,
        // trimmed, with no password, and nothing is saved to preferences or SocketManager.
        if (Build.VERSION.SDK_INT == 25) {
            String userName = PrefsUtils.loadString("user_name", Build.MODEL);
            int profile = PrefsUtils.loadInt("profile", 0);
            String encodeWifiCode = ShareCodec.encodeWifiCode(userName, profile);
            if (encodeWifiCode != null) {
                encodeWifiCode = encodeWifiCode.trim();
            }
            showHotspotInfo(encodeWifiCode, null);
        } else {
            Log.i("fjoweofjodf", "ssid: " + ssid);
            // A null SSID skips the display, but the values are still saved and passed to
            // SocketManager.
            if (ssid != null) {
                showHotspotInfo(ssid, pwd);
            }
            PrefsUtils.saveString("cur_pwd", pwd);
            PrefsUtils.saveString("cur_ssid", ssid);
            SocketManager.getInstance().setText(ssid);
            SocketManager.getInstance().setPayload(pwd);
        }

    }

    /**
     * Same composition as in CompleteFragment: absolute pixel size, then the given color and bold
     * typeface.
     */
    static class MyFontColorSpan extends AbsoluteSizeSpan {
        private int color;

        public MyFontColorSpan(int color, int displayDpi) {
            super(displayDpi);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

}
