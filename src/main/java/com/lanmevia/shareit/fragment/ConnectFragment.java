/*
 * Lets the user join the Wi-Fi network named by the "ssid" argument in one of three ways: typing
 * its password, scanning a QR code, or a Bluetooth path where a discovered device whose decoded
 * name matches that SSID is sent the password through the Server service. Typed and scanned
 * credentials go through connectWithPassword to the host ScanActivity. Both that path and the
 * Bluetooth path end in openConnectStep, which swaps in ConnectingFragment. A DeviceFoundReceiver
 * is registered for the life of the view and calls back into the fragment for each discovered
 * device.
 */
package com.lanmevia.shareit.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmevia.shareit.QRScanActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.bean.ClientInfo;

import share_files.com.sharesdk.sockets.Server;

import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.ShareCodec;

/**
 * 连接热点：输入密码、扫描二维码或通过蓝牙
 */
public class ConnectFragment extends BaseFragment implements View.OnClickListener {

    private EditText editText;
    /**
     * Comes from the "ssid" argument in onCreate and stays null if no arguments were given. It is
     * the network used for the typed password, for the Bluetooth match and for the arguments of
     * the next step.
     */
    private String ssid; // SSID du réseau Wi-Fi
    /**
     * Registered in onCreateView and unregistered in onDestroyView; the two must stay paired so
     * each view lifetime registers it once and unregisters it once.
     */
    private DeviceFoundReceiver deviceFoundReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ssid = bundle.getString("ssid");
        }
    }

    /**
     * 处理扫描二维码
     */
    private void startQrScan() {
        if (getActivity() == null)
            return;
        boolean hasCameraPerm = true;
        // Before API 23 permissions are granted at install time, so the check is skipped and
        // hasCameraPerm stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                hasCameraPerm = false;
            }
        }
        if (!hasCameraPerm) {
            showCameraPermissionDialog();
            return;
        }
        Intent i = new Intent(getActivity(), QRScanActivity.class);
        // 35 is the request code that onActivityResult matches to read the scanner's result.
        startActivityForResult(i, 35);
    }

    private void showCameraPermissionDialog() {
        final View view = View.inflate(getActivity(), R.layout.camera_perm_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false).show();
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                dialog.dismiss();
                // Android returns true here after an earlier denial without "don't ask again", so
                // asking again is allowed.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                    PrefsUtils.saveBoolean("camera_requested", true);
                } else {
                    // A false rationale means the permission was either never requested or denied
                    // for good. The saved "camera_requested" flag tells these apart and sends the
                    // second case to the app's settings screen, because a new request dialog would
                    // not appear.
                    if (PrefsUtils.loadBoolean("camera_requested", false)) {
                        NetworkUtils.openAppSettings(getActivity().getPackageName(), getActivity());
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                        PrefsUtils.saveBoolean("camera_requested", true);
                    }

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 18 is the code used by both requests in showCameraPermissionDialog. A grant opens the
        // scanner at once, so the user does not have to tap scan again.
        if (requestCode == 18 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Intent i = new Intent(getActivity(), QRScanActivity.class);
            startActivityForResult(i, 35);
        } else {
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            // The scanner returns both values as extras. The scanned SSID goes to connectWifi,
            // while openConnectStep still builds its arguments from the ssid field.
            String password = data.getStringExtra("pwd");
            String ssid = data.getStringExtra("ssid");
            connectWithPassword(ssid, password);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        deviceFoundReceiver = new DeviceFoundReceiver(this);
        getActivity().registerReceiver(deviceFoundReceiver, deviceFoundReceiver.filter);
        return inflater.inflate(R.layout.frag_oreo_scan, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(deviceFoundReceiver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View scanBtn = view.findViewById(R.id.scan_qr);
        scanBtn.setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        editText = (EditText) view.findViewById(R.id.edittext);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // An empty field only shows a toast, and no connection is attempted.
            if (TextUtils.isEmpty(editText.getText())) {
                Toast.makeText(getActivity(), "Password is empty", Toast.LENGTH_SHORT).show();
            } else {
                String pwd = editText.getText().toString();
                connectWithPassword(ssid, pwd);
            }
        } else if (v.getId() == R.id.scan_qr) {
            startQrScan();
        }
    }

    private void connectWithPassword(String ssid, String password) {
        Activity activity = getActivity();
        // Does nothing when the host is not a ScanActivity, so the fragment only advances inside
        // that activity.
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).connectWifi(ssid, password);
            openConnectStep(false);
        }
    }

    private void openConnectStep(boolean useBt) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Bundle bundle = new Bundle();
        // ConnectingFragment receives a display name parsed from the SSID, the SSID itself and
        // whether the Bluetooth path was used.
        bundle.putString("name", ScanActivity.parseHostName(ssid));
        bundle.putString("ssid", ssid);
        bundle.putBoolean("use_bt", useBt);
        Fragment f = Fragment.instantiate(getActivity(), ConnectingFragment.class.getName(), bundle);
        // commitAllowingStateLoss lets the swap run from a result or broadcast callback even after
        // the activity has saved its state, where a plain commit throws IllegalStateException. The
        // cost is that the swap can be lost if the activity is later restored.
        transaction.replace(R.id.fragment_container, f, "connect").commitAllowingStateLoss();
    }

    private void onBluetoothDeviceFound(BluetoothDevice device) {
        String deviceName = device.getName();
        // Devices with no name are skipped, because the name is the only thing decoded into a
        // ClientInfo.
        if (deviceName == null) {
            return;
        }
        ClientInfo clientInfo = ShareCodec.decodeDeviceCode(deviceName);
        // A null result means the name is not a decodable device code, so the device is ignored.
        if (clientInfo == null) {
            return;
        }
        // Only a peer advertising the same SSID this fragment was opened for is accepted.
        // Cancelling discovery stops the scan once that match is made.
        if (clientInfo.ssid.equals(ssid)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            sendBluetoothPassword(device);
            openConnectStep(true);
        }
    }

    private void sendBluetoothPassword(BluetoothDevice device) {
        Intent intent = new Intent(getActivity(), Server.class);
        intent.setAction("connect_bt_pwd");
        // BluetoothDevice is Parcelable, so the service receives the exact device that was found,
        // under the "connect_bt_pwd" action.
        intent.putExtra("device", device);
        getActivity().startService(intent);
    }

    /**
     * Being static, it captures no implicit reference to the fragment; it holds the fragment
     * through an explicit field and listens only for ACTION_FOUND.
     */
    static class DeviceFoundReceiver extends BroadcastReceiver {

        private ConnectFragment fragment;
        IntentFilter filter;

        DeviceFoundReceiver(ConnectFragment fragment) {
            this.fragment = fragment;
            filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(context, intent);
        }

        private void handleIntent(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The instanceof check also rejects a missing extra, since null is not an instance
                // of BluetoothDevice.
                if (parcelableExtra instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) parcelableExtra;
                    fragment.onBluetoothDeviceFound(device);
                }
            }
        }
    }
}
