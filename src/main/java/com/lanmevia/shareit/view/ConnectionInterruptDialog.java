/*
 * Shows a bottom sheet with the progress of an interrupted transfer and then lets the user recover
 * from it, in one of two ways chosen by mode. In mode 2 it opens a Wi-Fi hotspot through
 * HotspotService, starts the Server socket services, and shows the hotspot name, password and a QR
 * code. In the other modes its button either closes the transfer screen or opens ScanActivity to
 * reconnect. updateProgress drives the display and, in mode 2, feeds stored credentials into
 * onHotspotOpened. registerListener must run before WifiApManager can deliver the HotspotListener
 * callbacks, and unregisterListener undoes it. The SSID and password are shared through
 * SocketManager's setText/setPayload and the "cur_pwd" preference.
 */
package com.lanmevia.shareit.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.MainActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.bean.ClientInfo;
import com.lanmevia.shareit.server.HotspotService;

import share_files.com.sharesdk.sockets.Server;
import share_files.com.sharesdk.sockets.SocketManager;

import unnamed.AnalyticsLogger;
import unnamed.DeviceInfo;
import unnamed.FileUtils;
import unnamed.HotspotListener;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.QrCodeUtils;
import unnamed.ServiceStarter;
import unnamed.ShareCodec;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class ConnectionInterruptDialog extends BottomSheetDialog implements DialogInterface.OnDismissListener,
        HotspotListener {

    private CircleProgress progressView;

    private TextView percentView;
    private TextView leftInfoView;
    private TextView titleView;
    private TextView reconnectButton;
    private TextView hotspotText;
    private TextView pwdText;

    private ImageView qrCodeImage;

    /**
     * Value 2 selects the hotspot flow in the click handler, updateProgress, registerListener and
     * unregisterListener, and any other value selects the reconnect flow. Value 1 also logs an
     * analytics event on click. Because it is read at call time, set it before calling those
     * methods.
     */
    private int mode;
    private View incompleteInfoView;
    private TextView hotcreateMsgView;
    private View hotspotPane;
    private View pwdPane;
    private View qrPane;

    /**
     * Kept so that showPendingPrompt can show the settings prompt again and onHotspotOpened can
     * dismiss it once the hotspot is up.
     */
    private AlertDialog apOpenDialog;
    /**
     * When true, finishing the screen after a completed transfer first starts MainActivity. The
     * flag is also forwarded to ScanActivity.
     */
    private boolean entry;

    public ConnectionInterruptDialog(Context context) {
        super(context);
        initView(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void initView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.connection_interrupt_dialog_layout, null, false);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleView = view.findViewById(R.id.title);
        progressView = view.findViewById(R.id.circle_progressview);
        progressView.setGradient(new int[]{Color.parseColor("#97FA0C"),Color.parseColor("#C7DA08"),Color.parseColor("#F7BB05")},null);
        percentView = view.findViewById(R.id.percent);
        leftInfoView = view.findViewById(R.id.left_info);
        hotcreateMsgView = view.findViewById(R.id.hotcreate_msg);
        reconnectButton = view.findViewById(R.id.reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 2, if the AP is already on, the hotspot pane is shown again from the
                // values stored in SocketManager. Otherwise the button is swapped for the
                // "creating" message while a new hotspot is started.
                if (mode == 2) {
                    if (WifiApManager.getInstance().isApEnabled()) {
                        onHotspotOpened(SocketManager.getInstance().getText(), SocketManager.getInstance().getPayload());
                    } else {
                        reconnectButton.setVisibility(View.GONE);
                        hotcreateMsgView.setVisibility(View.VISIBLE);
                        openHotspot();
                    }
                } else {
                    // updateProgress sets the tag to a Boolean that is true when the transfer is
                    // complete, so a missing tag counts as incomplete and takes the reconnect
                    // path.
                    Object tag = v.getTag();
                    // 传输已完成时关闭当前界面
                    if (tag != null && Boolean.parseBoolean(tag.toString()) && context instanceof Activity) {
                        if (entry) {
                            context.startActivity(new Intent(context, MainActivity.class));
                        }
                        ((Activity) context).finish();
                    } else {
                        // Reconnecting turns Wi-Fi back on and hands off to ScanActivity with the
                        // "from", "entry" and "net_err" extras.
                        dismiss();
                        WifiHelper.getInstance().enableWifi();
                        context.startActivity(new Intent(context, ScanActivity.class).putExtra("from", -2).putExtra("entry", entry).
                                putExtra("net_err", true));
                    }
                }

                // Runs after either branch, so the event is logged for both the OK and the
                // reconnect outcome in mode 1.
                if (mode == 1) {
                    AnalyticsLogger.logContentSelect("Transfer_Interrupt", "TransferPage_Reconnect");
                }
            }
        });
        incompleteInfoView = view.findViewById(R.id.incomplete_info);

        qrPane = view.findViewById(R.id.qr_pane);
        qrCodeImage = view.findViewById(R.id.qr_code);
        hotspotPane = view.findViewById(R.id.hotspot_pane);
        hotspotText = view.findViewById(R.id.hotspot);
        pwdPane = view.findViewById(R.id.pwd_pane);
        pwdText = view.findViewById(R.id.pwd);
        setContentView(view);
        // The dialog is its own dismiss listener, and onDismiss does nothing.
        setOnDismissListener(this);
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    /**
     * Wi-Fi is disabled before the hotspot is started. The SSID is encoded from the saved user
     * name (defaulting to the device model) and the profile index. On API 25 the service is
     * started without an action, the AP config gets the SSID with a null password, and the user is
     * asked to enable the hotspot in settings. On every other version the service receives the
     * "transfer.open_ap" action with the SSID as an extra.
     */
    private void openHotspot() {
        WifiHelper.getInstance().disableWifi();
        String ssid = ShareCodec.encodeWifiCode(PrefsUtils.loadString("user_name", Build.MODEL), PrefsUtils.loadInt("profile", 0));
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            new ServiceStarter().start(hotspotText.getContext(), new Intent((hotspotText.getContext()), HotspotService.class));
            WifiApManager.getInstance().setApConfig(ssid, null);
            showOpenHotspotPrompt();
        } else {
            new ServiceStarter().start(hotspotText.getContext(), new Intent((hotspotText.getContext()), HotspotService.class).
                    setAction("transfer.open_ap").putExtra("ssid", ssid));
        }
    }

    /**
     * The prompt is not cancelable, so the user must pick a button. Open jumps to the hotspot
     * settings, and Cancel goes through clearCurrentActivity, which shuts down the sockets and
     * resets the panes.
     */
    public void showOpenHotspotPrompt() {
        apOpenDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.please_open_hot).setMessage(R.string.open_hot_des_n).
                setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtils.openHotspotSettings(getContext());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearCurrentActivity();
            }
        }).setCancelable(false).show();
    }

    public void showPendingPrompt() {
        // This re-shows the prompt only when it was built earlier, is not visible now and the AP
        // is still off, for example after the user returns from settings without enabling it.
        if (apOpenDialog != null && !apOpenDialog.isShowing() && !WifiApManager.getInstance().isApEnabled()) {
            apOpenDialog.show();
        }
    }

    public void updateProgress(long totalSize, long progress) {
        // A finished transfer is forced to "100%". Otherwise the percentage is truncated: 50 of
        // 200 gives 5000/200.0 = 25, shown as "25%", and 199 of 200 gives 99.5, shown as "99%".
        percentView.setText(totalSize == progress ? "100%" : (int) ((progress * 100) / (totalSize * 1.0f)) + "%");
        progressView.setMax(totalSize);
        progressView.setProgress(progress);
        // Shows the remaining size while the transfer runs and the total size once progress equals
        // totalSize.
        leftInfoView.setText(totalSize == progress ? getContext().getString(R.string.total_, FileUtils.formatSize(totalSize)) :
                getContext().getString(R.string._left, (FileUtils.formatSize(totalSize - progress))));
        if (totalSize == progress) {
            progressView.setProgressColor(getContext().getResources().getColor(R.color.colorAccent));
        }
        // On API 25 onHotspotOpened gets nulls because that branch encodes its own SSID. On other
        // versions the SocketManager values are used when the AP is on. Otherwise it falls back to
        // the saved "cur_ssid"/"cur_pwd" preferences, and only if an SSID was saved.
        if (mode == 2) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                if (WifiApManager.getInstance().isApEnabled()) {
                    onHotspotOpened(null, null);
                }
            } else {
                if (WifiApManager.getInstance().isApEnabled() && SocketManager.getInstance().getText() != null) {
                    onHotspotOpened(SocketManager.getInstance().getText(), SocketManager.getInstance().getPayload());
                } else {
                    String ssid = PrefsUtils.loadString("cur_ssid", null);
                    String pwd = PrefsUtils.loadString("cur_pwd", null);
                    if (ssid != null) {
                        onHotspotOpened(ssid, pwd);
                    }
                }
            }
        } else {
            // The button becomes OK on completion and Reconnect otherwise. The tag records which
            // one it is for the click handler.
            reconnectButton.setText(getContext().getResources().getString(progress == totalSize ? R.string.ok : R.string.reconnect));
            reconnectButton.setBackgroundResource(totalSize == progress ? R.drawable.round_rect_click_bg : R.drawable.send_more_error);
            reconnectButton.setTag(totalSize == progress);
        }
    }

    @Override
    public void show() {
        // Any exception thrown by super.show() is printed and swallowed. The window background is
        // still replaced afterwards so the sheet gets rounded corners.
        try{
            super.show();
        } catch (Exception e){
            e.printStackTrace();
        }
        getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(R.drawable.round_cornor_bottom_sheet);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * Only mode 2 listens for AP status. On API 26 and above, an AP that is already enabled is
     * shown right away from the SocketManager values instead of waiting for a callback.
     */
    public void registerListener() {
        if (mode == 2) {
            WifiApManager.getInstance().registerStatusReceiver();
            WifiApManager.getInstance().addListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (WifiApManager.getInstance().isApEnabled()) {
                    onHotspotOpened(SocketManager.getInstance().getText(), SocketManager.getInstance().getPayload());
                }
            }
        }
    }

    /**
     * Removes the listener and unregisters the status receiver, reversing the order used in
     * registerListener.
     */
    public void unregisterListener() {
        if (mode == 2) {
            WifiApManager.getInstance().removeListener(this);
            WifiApManager.getInstance().unregisterStatusReceiver();
        }
    }

    /**
     * The sockets are shut down first. On API 25 the hotspot cannot be reopened from here, so a
     * retry button appears, and clicking it in mode 2 runs openHotspot again. On other versions
     * the hotspot is reopened at once while the creating message is shown.
     */
    @Override
    public void clearCurrentActivity() {
        shutdownSockets();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            qrPane.setVisibility(View.GONE);
            incompleteInfoView.setVisibility(View.VISIBLE);
            hotcreateMsgView.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.VISIBLE);
            reconnectButton.setText(R.string.please_retry);
        } else {
            qrPane.setVisibility(View.GONE);
            incompleteInfoView.setVisibility(View.VISIBLE);
            reconnectButton.setVisibility(View.GONE);
            hotcreateMsgView.setVisibility(View.VISIBLE);
            openHotspot();
        }
    }

    private void shutdownSockets() {
        // Sends the "shutdown_all_sockets" action to the Server service, using the dialog's
        // context taken from hotspotText.
        hotspotText.getContext().startService(new Intent((hotspotText.getContext()), Server.class).setAction("shutdown_all_sockets"));
    }

    /**
     * Starts the Server service with three actions in order: accept server, send/message ports
     * 35541/35561, and command port 55236. A fourth action, the Bluetooth server, is added only on
     * API 26 and above.
     */
    public void startServers(Context context, final String ssid, final String password) {
        // 通知端口开启服务
        Intent intent1 = new Intent(context, Server.class);
        intent1.setAction("open_accept_server");
        new ServiceStarter().start(context, intent1);
        // 发送和接收端口
        Intent intent3 = new Intent(context, Server.class);
        intent3.setAction("ap_server_new");
        intent3.putExtra("send_port", 35541);
        intent3.putExtra("msg_port", 35561);
        new ServiceStarter().start(context, intent3);
        // 命令端口
        Intent intent4 = new Intent(context, Server.class);
        intent4.setAction("open_cmd_server");
        intent4.putExtra("port", 55236);
        new ServiceStarter().start(context, intent4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent bt_intent = new Intent(context, Server.class);
            bt_intent.setAction("bluetooth_server");
            new ServiceStarter().start(context, bt_intent);
        }

        Log.i("jfoewjfoej", "onApOpened: " + DeviceInfo.getDeviceInfo());
    }

    @Override
    public void onHotspotOpened(final String ssid, final String password) {
        // Each call dismisses any open settings prompt, switches the panes from the incomplete
        // view to the QR view and starts the servers.
        if (apOpenDialog != null && apOpenDialog.isShowing()) {
            apOpenDialog.dismiss();
        }
        qrPane.setVisibility(View.VISIBLE);
        incompleteInfoView.setVisibility(View.GONE);
        hotcreateMsgView.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.VISIBLE);
        // 启动传输服务
        startServers(hotspotText.getContext(), ssid, password);
        // On API 25 the SSID is re-derived from preferences exactly as in openHotspot, and the
        // password is null, which leaves the password pane hidden.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            String encodedWifi = ShareCodec.encodeWifiCode(PrefsUtils.loadString("user_name", Build.MODEL), PrefsUtils.loadInt("profile", 0));
            showHotspotInfo(encodedWifi, null);
        } else {
            Log.i("jfoemoce", "onApOpen: " + ssid);
            if (ssid != null) {
                showHotspotInfo(ssid, password);
            }
            // The password and SSID are stored so that the reconnect click and updateProgress can
            // show the hotspot again later.
            PrefsUtils.saveString("cur_pwd", password);
            SocketManager.getInstance().setText(ssid);
            SocketManager.getInstance().setPayload(password);
        }
    }

    private void showHotspotInfo(final String ssid, final String password) {
        // An empty or null SSID hides both panes with INVISIBLE, so their layout space is kept. No
        // QR code is made and nothing is saved.
        if (TextUtils.isEmpty(ssid)) {
            hotspotPane.setVisibility(View.INVISIBLE);
            pwdPane.setVisibility(View.INVISIBLE);
            return;
        }
        hotspotPane.setVisibility(View.VISIBLE);
        // The password row is shown only on API 26 and above.
        pwdPane.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.INVISIBLE);
        if (hotspotText != null) {
            hotspotText.setText(" " + ssid);
        }
        if (pwdText != null) {
            pwdText.setText(" " + password);
        }
        // 生成二维码
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = QrCodeUtils.createQrBitmap(ssid + ":" + password, 600);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qrCodeImage.setImageBitmap(bitmap);
                    }
                });

            }
        });
        // 保存热点信息
        saveHotspotInfo(ssid, password);
    }

    /**
     * Publishes a ClientInfo holding the SSID, user name (defaulting to the device model) and
     * profile to NetworkUtils. It also stores the SSID and password in SocketManager.
     */
    private void saveHotspotInfo(String ssid, String password) {
        ClientInfo info = new ClientInfo();
        info.ssid = ssid;
        info.userName = PrefsUtils.loadString("user_name", Build.MODEL);
        info.profile = PrefsUtils.loadInt("profile", 0);
        NetworkUtils.setClientInfo(info);
        SocketManager.getInstance().setText(ssid);
        SocketManager.getInstance().setPayload(password);
    }
}
