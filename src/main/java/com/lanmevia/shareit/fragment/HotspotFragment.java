/*
 * Drives the receiver's waiting screen while a Wi-Fi hotspot is being created. It runs a ripple
 * and a search hint, and starts a 15-second failure timeout once the activity is created. Between
 * onResume and onPause it listens for WIFI_AP_STATE_CHANGED broadcasts. State 13 cancels the
 * timeout, reveals the hotspot, QR, PC and invite controls, and schedules the QR dialog 5 seconds
 * later. State 11 clears the info and, if the hotspot had been up, switches to the failure layout.
 * The name and password come in through onHotspotOpened, from the HotspotListener registration
 * with WifiApManager. They fill the labels and the QR dialog and are published as client info.
 */
package com.lanmevia.shareit.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.InviteActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.WaitingActivity;
import com.lanmevia.shareit.WebShareExpActivity;
import com.lanmevia.shareit.WebShareModeSelectActivity;
import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.bean.ClientInfo;
import com.lanmevia.shareit.view.InviteQrDialog;
import com.lanmevia.shareit.view.RippleExpandView;

import share_files.com.sharesdk.sockets.SocketManager;

import unnamed.AnalyticsLogger;
import unnamed.DensityUtil;
import unnamed.HotspotListener;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.ShareCodec;
import unnamed.WifiApManager;

public class HotspotFragment extends BaseFragment implements View.OnClickListener, HotspotListener {
    private TextView userName;
    private TextView hotspotText;
    private TextView pwdText;
    private View hotPane;
    private View pwdPane;
    private BroadcastReceiver wifiApReceiver;
    private View retryView;
    private View retryHint;
    private View showQrCodeView;
    private TextView inviteSender;
    private View recPcView;
    private TextView searchHint;
    /**
     * Set once the QR dialog has been shown, so later automatic shows do nothing. It is cleared
     * when state 11 arrives and before a manual tap on the QR view.
     */
    private boolean qrShown;
    /**
     * A new handler is created on every startTimeout call. cancelTimeout removes all of its
     * pending callbacks.
     */
    private Handler timeoutHandler;
    private InviteQrDialog qrDialog;
    /**
     * Posts the delayed QR show. qrScheduled allows only one such post to be pending at a time.
     */
    private Handler qrHandler = new Handler();
    /**
     * Becomes true the first time state 13 arrives. Only after that does a state-11 broadcast show
     * the failure layout. Nothing in this class sets it back to false.
     */
    private boolean hotspotActive;
    private boolean qrScheduled;
    private RippleExpandView rippleView;


    public HotspotFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_qr_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rippleView = view.findViewById(R.id.rippleview);
        ViewGroup.LayoutParams lp = ((View) rippleView.getParent()).getLayoutParams();
        // Makes the ripple's parent a square as wide as the screen minus a fixed margin.
        lp.width = lp.height = DensityUtil.getScreenWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.wait_scanview_extra_margin);
        ((View) rippleView.getParent()).requestLayout();
        rippleView.startRipple();
        Log.i("jfoejwofe", "onViewCreated: " + DensityUtil.getScreenHeight(getActivity()));

        showTitleRes(R.string.hot_create);
        hotPane = view.findViewById(R.id.hot_pane);
        // Stays hidden until a hotspot name is known. INVISIBLE keeps its space in the layout.
        hotPane.setVisibility(View.INVISIBLE);

        ((ImageView) view.findViewById(R.id.icon)).setImageResource(AvatarList.avatarIds.get(PrefsUtils.loadInt("profile", 0)));

        userName = view.findViewById(R.id.user_name);
        // Falls back to the device model when no user name is stored.
        userName.setText(PrefsUtils.loadString("user_name", Build.MODEL));

        NetworkUtils.reset();
        hotspotText = view.findViewById(R.id.hotspot);
        pwdText = view.findViewById(R.id.pwd);
        pwdPane = view.findViewById(R.id.pwd_pane);
        pwdPane.setVisibility(View.GONE);
        searchHint = view.findViewById(R.id.search_hint);
        // Must run after searchHint is looked up, because it restyles the hint's current text
        // once.
        updateHighlightSpan();
        retryView = view.findViewById(R.id.retry);
        retryView.setOnClickListener(this);
        retryHint = view.findViewById(R.id.retry_hint);

        showQrCodeView = view.findViewById(R.id.show_qr_code);
        showQrCodeView.setVisibility(View.GONE);
        showQrCodeView.setOnClickListener(this);

        inviteSender = view.findViewById(R.id.invite_sender);
        inviteSender.setOnClickListener(this);
        inviteSender.getPaint().setFlags(inviteSender.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);    //下划线

        recPcView = view.findViewById(R.id.rec_pc);
        recPcView.setOnClickListener(this);
        // Starts hotspot callbacks to onHotspotOpened. onDestroyView removes this listener again.
        WifiApManager.getInstance().addListener(this);
    }

    @Override
    public void showTitleRes(final int searchFile) {
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            activity.setTitle(searchFile);
        }
    }

    // Highlights the quoted part of the search hint
    private void updateHighlightSpan() {
        // Colours the text strictly between the first opening quote and the last closing quote;
        // the marks themselves stay plain. Example: for `Tap "Receive" now`, begin is 4 and end is
        // 12, so characters 5 to 11 are coloured. With no pair, or nothing between the marks, the
        // text is left unchanged.
        String original = searchHint.getText().toString();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#F8E71C"));
        SpannableString ss = new SpannableString(original);

        int begin = indexOfOpenQuote(original);
        int end = lastIndexOfCloseQuote(original);
        if (begin == -1 || end == -1 || begin + 1 >= end) {
            return;
        }
        ss.setSpan(colorSpan, begin + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchHint.setText(ss);
    }

    // Tries several opening quote styles in turn
    private int indexOfOpenQuote(final String original) {
        // Moves on to the next style only when the previous one is absent everywhere in the
        // string, so a plain double quote anywhere wins over the other styles.
        int begin = original.indexOf("\"");
        if (begin == -1) {
            begin = original.indexOf("„");
        }
        if (begin == -1) {
            begin = original.indexOf("«");
        }
        if (begin == -1) {
            begin = original.indexOf("「");//日文
        }
        if (begin == -1) {
            begin = original.indexOf("'");
        }
        return begin;
    }

    private int lastIndexOfCloseQuote(final String original) {
        // Searches from the end with the same order of fallbacks, using “ as the partner of „. A
        // string with only one plain quote gives the same index for begin and end, and
        // updateHighlightSpan rejects that.
        int end = original.lastIndexOf("\"");
        if (end == -1) {
            end = original.lastIndexOf("“");
        }
        if (end == -1) {
            end = original.lastIndexOf("»");
        }
        if (end == -1) {
            end = original.lastIndexOf("」");
        }
        if (end == -1) {
            end = original.lastIndexOf("'");
        }
        return end;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timeout starts here, not in onViewCreated. A retry starts another one, except on SDK
        // 25.
        startTimeout();
    }

    private void startTimeout() {
        timeoutHandler = new Handler(Looper.getMainLooper());
        // If nothing cancels it within 15000 ms, the failure layout appears. A state-13 broadcast
        // or onDestroyView cancels it.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCreateFailed();
            }
        }, 15000);
    }

    //创建热点失败！
    private void showCreateFailed() {
        // Hides every waiting and ready control, leaving only the retry button and its hint.
        showTitleRes(R.string.hot_create_fail);
        rippleView.stopRipple();
        rippleView.setVisibility(View.INVISIBLE);
        searchHint.setVisibility(View.GONE);
        hotPane.setVisibility(View.GONE);
        pwdPane.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        retryHint.setVisibility(View.VISIBLE);
        showQrCodeView.setVisibility(View.GONE);
        inviteSender.setVisibility(View.GONE);
        recPcView.setVisibility(View.GONE);
    }

    /**
     * Puts the screen back into the creating state and asks a WaitingActivity host to start its
     * hotspot service. The caller restarts the timeout.
     */
    private void retryHotspot() {
        retryHint.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        showTitleRes(R.string.hot_create);
        rippleView.setVisibility(View.VISIBLE);
        rippleView.startRipple();
        searchHint.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).startHotspotService();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rippleView != null) {
            rippleView.stopRipple();
        }
        // Pending timeout and QR posts would otherwise touch views and a dialog after the view is
        // gone.
        cancelTimeout();
        cancelQrShow();
        WifiApManager.getInstance().removeListener(this);
        // The dialog is dismissed and dropped only while it is showing and the host is a
        // WaitingActivity. Otherwise the reference is kept.
        if (qrDialog != null && qrDialog.isShowing() && isWaitingActivity()) {
            qrDialog.dismiss();
            qrDialog = null;
        }
    }

    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isWaitingActivity() {
        return getActivity() instanceof WaitingActivity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on every resume and unregistered in onPause, so broadcasts reach
        // the fragment only while it is resumed.
        wifiApReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!"android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    return;
                }
                // The fallback -1 is used when the extra is missing; it matches neither branch.
                final int wifiApState = intent.getIntExtra("wifi_state", -1);
                if (wifiApState == 13) {
                    hideRetry();
                    cancelTimeout();
                    hotspotActive = true;
                    hotPane.setVisibility(View.VISIBLE);
                    showTitleRes(R.string.waiting_for_sender);
                    rippleView.setVisibility(View.VISIBLE);
                    rippleView.startRipple();
                    showQrCodeView.setVisibility(View.VISIBLE);
                    recPcView.setVisibility(View.VISIBLE);
                    inviteSender.setVisibility(View.VISIBLE);
                    // The password pane appears only on SDK 26 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pwdPane.setVisibility(View.VISIBLE);
                    }
                    // Repeated state-13 broadcasts post only one delayed show.
                    scheduleQrShow();
                } else if (wifiApState == 11) {
                    // The dialog is dismissed whenever it exists in a WaitingActivity, whether or
                    // not it is showing.
                    if (qrDialog != null && isWaitingActivity()) {
                        qrDialog.dismiss();
                    }
                    qrShown = false;
                    // An empty name takes the hiding branch of showHotspotInfo, which leaves the
                    // QR dialog and the saved client info alone.
                    showHotspotInfo("", "");
                    if (hotspotActive) {
                        onApFailed();
                    }
                    cancelQrShow();
                }
            }
        };
        getActivity().registerReceiver(wifiApReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }

    private void scheduleQrShow() {
        // Cleared only by cancelQrShow, so a second show needs a state-11 broadcast or a view
        // teardown in between.
        if (qrScheduled) {
            return;
        }
        qrScheduled = true;
        qrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showQrDialog();
            }
        }, 5000L);
    }

    private void cancelQrShow() {
        if (qrHandler != null) {
            qrHandler.removeCallbacksAndMessages(null);
            qrScheduled = false;
        }
    }

    private void hideRetry() {
        retryView.setVisibility(View.GONE);
        retryHint.setVisibility(View.GONE);
    }

    /**
     * A hotspot that drops after being up gets the same layout as a creation timeout.
     */
    private void onApFailed() {
        showCreateFailed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver made in onResume and drops the reference.
        getActivity().unregisterReceiver(wifiApReceiver);
        wifiApReceiver = null;
    }

    private void showHotspotInfo(String ssid, String pwd) {
        // An empty or null name hides the panes and the user name. Otherwise each value is shown
        // after a leading space, loaded into the QR dialog and published.
        if (TextUtils.isEmpty(ssid)) {
            hotPane.setVisibility(View.INVISIBLE);
            pwdPane.setVisibility(View.INVISIBLE);
            userName.setVisibility(View.GONE);
        } else {
            userName.setVisibility(View.VISIBLE);
            hotPane.setVisibility(View.VISIBLE);
            // Below SDK 26 the password pane stays INVISIBLE, so it keeps its space.
            pwdPane.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.INVISIBLE);
            if (hotspotText != null) {
                hotspotText.setText(" " + ssid);
            }
            if (pwdText != null) {
                pwdText.setText(" " + pwd);
            }
            updateQrDialog(ssid, pwd);
            saveHotspotInfo(ssid, pwd);
        }
    }

    private void saveHotspotInfo(String ssid, String pwd) {
        // Only the name, the user name and the avatar index go into ClientInfo; the password is
        // not included.
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.ssid = ssid;
        clientInfo.userName = PrefsUtils.loadString("user_name", Build.MODEL);
        clientInfo.profile = PrefsUtils.loadInt("profile", 0);
        NetworkUtils.setClientInfo(clientInfo);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.retry) {
            // On SDK 25 a retry calls the host's openHotspot instead of the hotspot service and
            // starts no new timeout. Other levels restart the service and the 15 s timeout.
            if (Build.VERSION.SDK_INT != 25) {
                retryHotspot();
                startTimeout();
            } else {
                retryHint.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                showTitleRes(R.string.hot_create);
                rippleView.setVisibility(View.VISIBLE);
                rippleView.startRipple();
                searchHint.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity instanceof WaitingActivity) {
                    ((WaitingActivity) activity).openHotspot();
                }
            }
        } else if (id == R.id.show_qr_code) {
            // Clearing qrShown lets a tap reopen the dialog even after the automatic show has run.
            qrShown = false;
            showQrDialog();
        } else if (id == R.id.invite_sender) {
            AnalyticsLogger.logContentSelect("Click_Receive", "HotspotClick_InviteSender");
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else if (id == R.id.rec_pc) {
            AnalyticsLogger.logContentSelect("Click_Receive", "ReceiveFromPC");
            // Opens the web-share intro until hasSeen is true, then the mode selection, and closes
            // this screen in both cases.
            Intent intent = new Intent(getActivity(), WebShareExpActivity.hasSeen() ? WebShareModeSelectActivity.class :
                    WebShareExpActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void updateQrDialog(String ssid, String pwd) {
        // Creates the dialog if needed and loads the code into it, without showing it.
        ensureQrDialog();
        qrDialog.showInviteCode(ssid, pwd);
    }

    private void ensureQrDialog() {
        if (qrDialog == null) {
            qrDialog = new InviteQrDialog(getActivity());
        }
    }

    private void showQrDialog() {
        // Shows only in a WaitingActivity, never while already showing, and once per qrShown
        // cycle.
        if (!isWaitingActivity() || (qrDialog != null && qrDialog.isShowing())) {
            return;
        }

        if (qrShown) {
            return;
        }
        ensureQrDialog();
        qrDialog.show();
        qrShown = true;
    }

    @Override
    public void onHotspotOpened(String ssid, String pwd) {
        // On SDK 25 the shown name is a code built from the user name and avatar instead of the
        // reported name, and nothing is saved. Elsewhere a non-null name is shown, and both values
        // are saved to prefs and passed to SocketManager even when the name is null.
        if (Build.VERSION.SDK_INT == 25) {
            String qrCodeStr = ShareCodec.encodeWifiCode(PrefsUtils.loadString("user_name", Build.MODEL),
                    PrefsUtils.loadInt("profile", 0));
            // Whitespace around the code is trimmed. A null code passes through and hides the info
            // panes.
            showHotspotInfo(qrCodeStr != null ? qrCodeStr.trim() : qrCodeStr, null);
        } else {
            Log.i("fjoweofjodf", "ssid: " + ssid);
            if (ssid != null) {
                showHotspotInfo(ssid, pwd);
            }
            PrefsUtils.saveString("cur_pwd", pwd);
            PrefsUtils.saveString("cur_ssid", ssid);
            SocketManager.getInstance().setText(ssid);
            SocketManager.getInstance().setPayload(pwd);
        }
    }

    @Override
    public void clearCurrentActivity() {
    }

}
