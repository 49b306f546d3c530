/*
 * Drives the search-for-receiver screen of a send flow. It shows an animated ScanView, listens for
 * Wi-Fi scan results and Bluetooth discovery broadcasts, and turns matching network names into
 * tappable device entries. WifiScanReceiver rebuilds the shared devices list on each scan and
 * calls refreshDeviceList, which uses the Bluetooth names gathered by BluetoothFoundReceiver to
 * show user names and avatars. A tap connects over Wi-Fi with a known password, fetches the
 * password over Bluetooth through the Server service, or opens a manual entry screen, and then
 * swaps in ConnectingFragment. A 15-second timeout switches to a retry state when nothing is
 * listed, and both receivers registered in onViewCreated are unregistered in onDestroyView.
 */
package com.lanmevia.shareit.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.shareit.InviteActivity;
import com.lanmevia.shareit.QRScanActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.ScanActivity;
import com.lanmevia.shareit.WebShareExpActivity;
import com.lanmevia.shareit.WebShareModeSelectActivity;
import com.lanmevia.shareit.bean.AvatarList;
import com.lanmevia.shareit.bean.ClientInfo;
import com.lanmevia.shareit.info.Device;
import com.lanmevia.shareit.view.ScanView;

import java.util.ArrayList;
import java.util.List;

import share_files.com.sharesdk.sockets.Server;

import unnamed.AnalyticsLogger;
import unnamed.GpsChecker;
import unnamed.NetworkUtils;
import unnamed.PrefsUtils;
import unnamed.ShareCodec;
import unnamed.ShareSsid;
import unnamed.WifiApManager;
import unnamed.WifiHelper;

public class ShareScanFragment extends BaseFragment implements View.OnClickListener {
	private ScanView scanView;
	/**
	 * Rebuilt from scratch on every Wi-Fi scan and read by refreshDeviceList. It is not cleared in
	 * onDestroyView, so it outlives a recreated view.
	 */
	private List<Device> devices=new ArrayList<Device>();
	private View retryButton;
	private View retryHint;
	private View scanQrButton;
	private View switchSendButton;
	private TextView searchHint;
	private TextView inviteButton;
	private Runnable timeoutRunnable;
	/**
	 * Once set, refreshDeviceList draws nothing until the retry click clears it.
	 */
	private boolean timedOut;
	/**
	 * Carries only the scan timeout. showQrDialog clears it, so the countdown is paused while the
	 * sheet is open and restarted on dismiss.
	 */
	private Handler handler=new Handler();
	private WifiScanReceiver wifiReceiver;
	private BluetoothFoundReceiver bluetoothReceiver;
	/**
	 * Appended for each Bluetooth discovery broadcast and never cleared here, so entries may
	 * repeat. Lookups take the first match.
	 */
	private List<BluetoothDevice> foundBluetoothDevices =new ArrayList<BluetoothDevice>();
	private BottomSheetDialog qrDialog;
	/**
	 * Holds only the delayed QR sheet, so cancelling it leaves the timeout alone.
	 */
	private Handler dialogHandler =new Handler();
	/**
	 * Checked by showQrDialog. A sheet skipped while paused is not rescheduled.
	 */
	private boolean paused;
	private BluetoothAdapter bluetoothAdapter;
    // Set when the access point was switched off here, so Wi-Fi is brought back once it reports disabled
    private boolean hotspotStartedHere;

	@Override
    public void onResume() {
	    super.onResume();
		paused =false;
    }

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Returns without showing anything if the fragment is inactive, paused, already listing a
	 * device, or has shown the sheet before. The flag is saved as soon as the sheet appears, so
	 * later visits skip it even if it is closed at once.
	 */
	private void showQrDialog(){
		boolean qrScanShowed = PrefsUtils.loadBoolean("qr_scan_showed", false);
		if (!isActive() || paused || scanView.getChildCount()> 0 || qrScanShowed){
			return;
		}
		qrDialog = new BottomSheetDialog(getActivity());
		qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				if (isActive()) {
					scheduleTimeout();
				}
			}
		});
		View view2 = View.inflate(getActivity(), R.layout.scan_dialog_layout, null);
		qrDialog.setContentView(view2);
		qrDialog.show();
		// Gives the support library's sheet container the rounded-corner background after show().
		View designBottomSheet = qrDialog.getWindow().findViewById(R.id.design_bottom_sheet);
		designBottomSheet.setBackgroundResource(R.drawable.round_cornor_bottom_sheet);
		PrefsUtils.saveBoolean("qr_scan_showed", true);
		// Drops the pending timeout so the retry screen cannot replace the scan behind the open
		// sheet. The dismiss listener above posts a fresh one.
		handler.removeCallbacksAndMessages(null);
		view2.findViewById(R.id.scan_qr).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				qrDialog.dismiss();
				startQrScan();
			}
		});
		view2.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				qrDialog.dismiss();
			}
		});
		TextView viewById = (TextView) view2.findViewById(R.id.invite_rec);
		// OR-ing keeps the paint's existing flags and adds underlining.
		viewById.getPaint().setFlags(viewById.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		viewById.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				AnalyticsLogger.logContentSelect("Click_Send", "Window_Invite");
				if (!isActive()) {
					return;
				}
				startActivity(new Intent(v.getContext(), InviteActivity.class));
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Bundle arguments = getArguments();
		// A "connect" timeout argument means the screen opens in the failed-connection state, so
		// the QR sheet is not queued.
		if (arguments != null && "connect".equals(arguments.getString("timeout"))) {
			return inflater.inflate(R.layout.frag_scan, container, false);
		}
		scheduleQrDialog();
		return inflater.inflate(R.layout.frag_scan, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		showTitleRes(R.string.search_rec);
		this.scanView =(ScanView) view.findViewById(R.id.scan_view);
		this.retryButton =view.findViewById(R.id.retry);
		this.retryHint =view.findViewById(R.id.retry_hint);
		this.searchHint =(TextView) view.findViewById(R.id.search_hint);
		highlightQuotedText();
		this.scanQrButton =view.findViewById(R.id.scan_qr);
		scanQrButton.setOnClickListener(this);
		this.inviteButton =(TextView) view.findViewById(R.id.invite_rec);
		this.inviteButton.getPaint().setFlags(this.inviteButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		this.inviteButton.setOnClickListener(this);
		this.switchSendButton =view.findViewById(R.id.switch_send);
		this.switchSendButton.setOnClickListener(this);
		if (getActivity() instanceof ScanActivity) {
			final ScanActivity scanActivity = (ScanActivity) getActivity();
			boolean needVisible = scanActivity.isNetError();
			// After a broken connection (net_err) the button to web share is hidden.
			switchSendButton.setVisibility(needVisible ? View.GONE : View.VISIBLE);
		}
		// The same "connect" argument picks between the failure layout with a retry button and an
		// active scan with a 15-second countdown.
		Bundle arguments = getArguments();
		if (arguments != null && "connect".equals(arguments.getString("timeout"))) {
			showTitleRes(R.string.connection_fali);
			scanView.stopScan();
			scanView.setVisibility(View.INVISIBLE);
			retryButton.setVisibility(View.VISIBLE);
			retryHint.setVisibility(View.VISIBLE);
			searchHint.setVisibility(View.GONE);
			scanQrButton.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			AnalyticsLogger.logContentSelect("ScreenView", "SendView_Retry");
		} else {
			searchHint.setVisibility(View.VISIBLE);
			showTitleRes(R.string.search_rec);
			scanView.setVisibility(View.VISIBLE);
			scanView.startScan();
			retryButton.setVisibility(View.GONE);
			retryHint.setVisibility(View.GONE);
			inviteButton.setVisibility(View.VISIBLE);
			scheduleTimeout();
			// Results from before the view was recreated are drawn at once rather than waiting for
			// the next scan.
			if (this.devices.size()> 0){
				refreshDeviceList();
			}
		}
		this.retryButton.setOnClickListener(this);
		ImageView cover =(ImageView) view.findViewById(R.id.cover);
		// The avatar index comes from the "profile" preference, defaulting to 0.
		cover.setImageResource(AvatarList.avatarIds.get(PrefsUtils.loadInt("profile", 0)));
		// The receiver is registered before discovery starts so early found-device broadcasts are
		// not missed.
		bluetoothReceiver = new BluetoothFoundReceiver(this);
		getActivity().registerReceiver(bluetoothReceiver, bluetoothReceiver.filter);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth, which skips discovery
		// entirely. A running discovery is cancelled first so a new one begins.
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
		}
		// The receiver's constructor reads getActivity(), so it must be built while the fragment
		// is attached.
		wifiReceiver = new WifiScanReceiver(this);
		getActivity().registerReceiver(wifiReceiver, wifiReceiver.filter);
	}

	/**
	 * Colours the text between the first opening quote mark and the last closing one. For example,
	 * in `Open "Receive" first` the opening `"` sits at 5 and the closing one at 13. Start becomes
	 * 6, and the span covers "Receive".
	 */
	private void highlightQuotedText() {
		String text = searchHint.getText().toString();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
		SpannableString spannableString = new SpannableString(text);
		int start = findOpeningQuote(text);
		int end = findClosingQuote(text);
		// Start is moved past the opening mark. If only one mark exists, start equals end, start+1
		// exceeds end, and the text is left plain.
		if (start == -1 || end == -1 || (start = start + 1) >= end) {
			return;
		}
		spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchHint.setText(spannableString);
	}

	/**
	 * Tries each mark in a fixed order, and the first kind present wins even if another kind
	 * appears earlier in the text. Returns -1 when none is found.
	 */
	private int findOpeningQuote(String text) {
		int index = text.indexOf("\"");
		if (index == -1) {
			index = text.indexOf("„");
		}
		if (index == -1) {
			index = text.indexOf("«");
		}
		if (index == -1) {
			index = text.indexOf("「");
		}
		if (index == -1) {
			index = text.indexOf("'");
		}
		return index;
	}

	/**
	 * Searches from the end with a parallel list of marks. It runs independently of
	 * findOpeningQuote, so the two indices may come from different mark kinds.
	 */
	private int findClosingQuote(String text) {
		int index = text.lastIndexOf("\"");
		if (index == -1) {
			index = text.lastIndexOf("“");
		}
		if (index == -1) {
			index = text.lastIndexOf("»");
		}
		if (index == -1) {
			index = text.lastIndexOf("」");
		}
		if (index == -1) {
			index = text.lastIndexOf("'");
		}
		return index;
	}

	/**
	 * Each call posts a new 15000 ms runnable. When it fires, it first clears the handler, so
	 * extra copies from repeated calls do not run later.
	 */
	private void scheduleTimeout() {
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacksAndMessages(null);
				// If any device view is shown, the scan keeps going and no further timeout is
				// posted.
				if (scanView.getChildCount() > 0) {
					return;
				}
				timedOut = true;
				scanView.stopScan();
				scanView.setVisibility(View.INVISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryHint.setVisibility(View.VISIBLE);
				showTitleRes(R.string.rec_no_found);
				searchHint.setVisibility(View.GONE);
				AnalyticsLogger.logContentSelect("ScreenView", "SendView_Retry");
			}
		};
		handler.postDelayed(timeoutRunnable, 15000);
	}

	@Override
	public void showTitleRes(int resId) {
		FragmentActivity activity = getActivity();
		// Only a ScanActivity host gets title updates; any other host ignores them.
		if (activity instanceof ScanActivity) {
			((ScanActivity) activity).updateTitle(getString(resId));
		}
	}

	/**
	 * Holds the fragment explicitly and adds each discovered device to its foundBluetoothDevices
	 * list.
	 */
	static class BluetoothFoundReceiver extends BroadcastReceiver {
		IntentFilter filter;
		private ShareScanFragment owner;

		BluetoothFoundReceiver(ShareScanFragment owner) {
			this.owner = owner;
			// The action string equals BluetoothDevice.ACTION_FOUND, which handleDeviceFound
			// checks again.
			this.filter = new IntentFilter("android.bluetooth.device.action.FOUND");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			handleDeviceFound(context, intent);
		}

		private void handleDeviceFound(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				Parcelable parcelable = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The instanceof test also skips a missing device extra.
				if (parcelable instanceof BluetoothDevice) {
					BluetoothDevice bluetoothDevice = (BluetoothDevice) parcelable;
					owner.foundBluetoothDevices.add(bluetoothDevice);
				}
			}
		}
	}

	static class WifiScanReceiver extends BroadcastReceiver {
		IntentFilter filter;
		private ShareScanFragment owner;
		private WifiManager wifiManager;

		WifiScanReceiver(ShareScanFragment owner) {
			this.owner = owner;
			this.wifiManager = (WifiManager) owner.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The first action equals SCAN_RESULTS_AVAILABLE_ACTION. Wi-Fi state changes are added
			// so scans can resume after the hotspot is closed.
			this.filter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
			this.filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				handleScanResults(context, intent);
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				handleWifiState(intent);
			}
		}

		/**
		 * Acts only on the first DISABLED report after prepareRadios closed the hotspot. The flag
		 * is cleared so later state changes do not start more scans. A missing extra gives -1 and
		 * never matches.
		 */
		private void handleWifiState(Intent intent) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
			if (wifiState == WifiManager.WIFI_STATE_DISABLED && owner.hotspotStartedHere) {
				WifiHelper.getInstance().startScan();
				owner.hotspotStartedHere = false;
			}
		}

		/**
		 * The list is redrawn only when something matched. An empty scan leaves the list and views
		 * cleared by collectScanResults.
		 */
		private void handleScanResults(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				collectScanResults();
				if (owner.devices.size() > 0) {
					AnalyticsLogger.logContentSelect("SendDetect_Result", "Yes");
					owner.refreshDeviceList();
				}
			}
		}

		/**
		 * Clearing the model and the views first means each scan replaces the previous one.
		 * Devices missing from the latest results disappear.
		 */
		private void collectScanResults() {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			owner.devices.clear();
			owner.scanView.removeAllViews();
			for (ScanResult scanResult : scanResults) {
				this.addScanResult(scanResult.SSID);
			}
		}

		/**
		 * Reported SSIDs may carry surrounding quotes, so every `"` is removed. Names starting
		 * with "AndroidShare" are kept with the SSID as both name and SSID. Other names go to
		 * ShareCodec.decodeWifiCode, which yields a name and profile pair or null, and null
		 * results are dropped.
		 */
		private void addScanResult(String ssidWithQuotes) {
			String ssid = ssidWithQuotes.replaceAll("\"", "");
			if (ssid.startsWith("AndroidShare")) {
				owner.devices.add(new Device(ssid, ssid));
			} else {
				Pair<String, Integer> parsed = ShareCodec.decodeWifiCode(ssid);
				if (parsed != null) {
					owner.devices.add(new Device(parsed.first, ssid, parsed.second));
				}
			}
		}
	}

	/**
	 * Skipped after a timeout so late scan results do not fill the retry screen.
	 */
	private void refreshDeviceList() {
		if (timedOut) {
			return;
		}
		this.scanView.removeAllViews();
		for (Device device : this.devices) {
			View itemView = View.inflate(getActivity(), R.layout.user_view, null);
			ImageView cover = (ImageView) itemView.findViewById(R.id.cover);
			TextView name =(TextView) itemView.findViewById(R.id.name);
			String deviceName =device.getSsid();
			// For these entries the user name and avatar come from a Bluetooth device whose
			// decoded name points at the same SSID. Without one, the SSID and the Device's profile
			// are shown.
			if (deviceName.startsWith("AndroidShare")) {
				ClientInfo clientInfo = findBluetoothDeviceBySsid(deviceName);
				if (clientInfo != null) {
					deviceName = clientInfo.userName;
				}
				name.setText(deviceName);
				cover.setImageResource(AvatarList.avatarIds.get(clientInfo == null ? device.getProfile() : clientInfo.profile));
			} else {
				name.setText(device.getName());
				cover.setImageResource(AvatarList.avatarIds.get(device.getProfile()));
			}
			itemView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							AnalyticsLogger.logContentSelect("Click_Send", "DetectClick_Match");
							// SSIDs accepted by ShareSsid go through the password lookup in
							// connectToWifiDevice. Others use the fixed password.
							if (ShareSsid.isShareSsid(device.getSsid())) {
								connectToWifiDevice(device);
							} else {
								connectToDevice(device);
							}
						}
					});scanView.addView(itemView);
		}
	}

	/**
	 * Returns the first discovered device whose decoded name refers to the SSID, or null. Devices
	 * with no name yet are skipped.
	 */
	private ClientInfo findBluetoothDeviceBySsid(String ssid) {
		for (BluetoothDevice bluetoothDevice : foundBluetoothDevices) {
			String deviceName = bluetoothDevice.getName();
			if (deviceName == null) {
				continue;
			}
			ClientInfo clientInfo = ShareCodec.decodeDeviceCode(deviceName);
			if (clientInfo != null && clientInfo.ssid.equals(ssid)) {
				return clientInfo;
			}
		}
		return null;
	}

	// Devices found by name only use the app's fixed hotspot password
	private void connectToDevice(Device device){
		connectWithPassword(device.getSsid(), "ir6N3Op3u4L9Wf");
	}

	/**
	 * Does nothing without a ScanActivity host, including not switching screens. Both the
	 * fixed-password path and the QR result end here.
	 */
	private void connectWithPassword(String ssid, String password) {
		FragmentActivity activity = getActivity();
		if (activity instanceof ScanActivity) {
			((ScanActivity) activity).connectWifi(ssid, password);
			openConnectFragment(ssid, false);
		}
	}

	/**
	 * If the phone is already on this network, it reconnects with the Device's password. getSSID
	 * may or may not wrap the name in quotes, so both forms are compared.
	 */
	private void connectToWifiDevice(Device device) {
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null || wifiInfo.getSSID() == null || (!wifiInfo.getSSID().equals(device.getSsid()) && !wifiInfo.getSSID().equals("\"" + device.getSsid() + "\""))) {
			// A Bluetooth device advertising this SSID lets the Server service fetch the password.
			// Discovery is stopped before connecting, and ConnectingFragment is told use_bt is
			// true.
			for (BluetoothDevice bluetoothDevice : foundBluetoothDevices) {
				String deviceName = bluetoothDevice.getName();
				if (deviceName == null) {
					continue;
				}
				ClientInfo clientInfo = ShareCodec.decodeDeviceCode(deviceName);
				if (clientInfo != null && clientInfo.ssid.equals(device.getSsid())) {
					if (bluetoothAdapter != null) {
						bluetoothAdapter.cancelDiscovery();
					}
					connectBluetoothDevice(bluetoothDevice);
					openConnectFragment(device.getSsid(), true);
					return;
				}
			}
			// With no Bluetooth match, the user types the password instead.
			showManualPasswordEntry(device);
		} else {
			((ScanActivity) getActivity()).connectWifi(device.getSsid(), device.getPassword());
			openConnectFragment(device.getSsid(), false);
		}
	}

	private void showManualPasswordEntry(Device device) {
		FragmentActivity activity = getActivity();
		if (activity instanceof ScanActivity) {
			ConnectFragment connectFragment = new ConnectFragment();
			Bundle arguments = new Bundle();
			arguments.putString("ssid", device.getSsid());
			connectFragment.setArguments(arguments);
			// Put on the back stack under "qrscan" so Back returns to the scan. Committing with
			// state loss avoids an exception if state was already saved.
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, connectFragment).addToBackStack("qrscan").commitAllowingStateLoss();
		}
	}

	private void connectBluetoothDevice(BluetoothDevice bluetoothDevice) {
		// The "connect_bt_pwd" action and "device" extra tell the Server service which peer to
		// contact.
		getActivity().startService(new Intent(getActivity(), Server.class).setAction("connect_bt_pwd").putExtra("device", bluetoothDevice));
	}

	/**
	 * Replaces the current screen without a back stack entry, tagged "connect". The display name
	 * is derived from the SSID by ScanActivity.parseHostName.
	 */
	public void openConnectFragment(String ssid, boolean fromBluetooth) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putString("name", ScanActivity.parseHostName(ssid));
		arguments.putString("ssid", ssid);
		arguments.putBoolean("use_bt", fromBluetooth);
		Fragment fragment = Fragment.instantiate(getActivity(), ConnectingFragment.class.getName(), arguments);
		transaction.replace(R.id.fragment_container, fragment, "connect").commitAllowingStateLoss();
	}

	private void startQrScan() {
		if (getActivity() == null) {
			return;
		}
		// Cancels the pending QR sheet, since the user is already scanning.
		dialogHandler.removeCallbacksAndMessages(null);
		// Before API 23 permissions are granted at install, so the scanner opens directly. Request
		// code 35 is matched in onActivityResult.
		if (Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
			return;
		}
		showCameraPermissionDialog();
	}

	private void showCameraPermissionDialog() {
		View dialogView = View.inflate(getActivity(), R.layout.camera_perm_layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).show();
		dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() == null) {
					return;
				}
				dialog.dismiss();
				// A rationale flag of true means an earlier denial without "don't ask again", so
				// the request is repeated. False after an earlier request means further prompts
				// are suppressed, so app settings open instead. False with no earlier request is
				// the first ask.
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
					PrefsUtils.saveBoolean("camera_requested", true);
				} else if (PrefsUtils.loadBoolean("camera_requested", false)) {
					NetworkUtils.openAppSettings(getActivity().getPackageName(), getActivity());
				} else {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
					PrefsUtils.saveBoolean("camera_requested", true);
				}
			}
		});
	}

	/**
	 * Shows the QR sheet 7000 ms after creation, subject to the checks in showQrDialog.
	 */
	private void scheduleQrDialog(){
		this.dialogHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				dialogHandler.removeCallbacksAndMessages(null);
				showQrDialog();
			}
		}, 7000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request 18 with its first result granted opens the scanner; every other outcome
		// shows the toast.
		if (requestCode == 18 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
		} else {
			Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK. The scanner returns the network name and password as "ssid"
		// and "pwd" extras.
		if (requestCode == 35 && resultCode == -1) {
			String password = data.getStringExtra("pwd");
			String ssid = data.getStringExtra("ssid");
			connectWithPassword(ssid, password);
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		getActivity().unregisterReceiver(wifiReceiver);
		wifiReceiver =null;
		getActivity().unregisterReceiver(bluetoothReceiver);
		bluetoothReceiver =null;
		handler.removeCallbacksAndMessages(null);
		timeoutRunnable =null;
		if (qrDialog !=null && qrDialog.isShowing() && isActive()){
			qrDialog.dismiss();
			qrDialog =null;
		}
		if (dialogHandler !=null){
			dialogHandler.removeCallbacksAndMessages(null);
		}
		if (scanView !=null) {
			scanView.stopScan();
		}
	}

	@Override
	public void onClick(View v){
		if (v.getId()==R.id.retry){
			AnalyticsLogger.logContentSelect("Click_Send", "DetectClick_Retry");
			this.scanView.setVisibility(View.VISIBLE);
			this.scanView.startScan();
			this.retryButton.setVisibility(View.GONE);
			this.retryHint.setVisibility(View.GONE);
			this.searchHint.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.VISIBLE);
			showTitleRes(R.string.search_rec);
			this.scanQrButton.setVisibility(View.VISIBLE);
			// timedOut must be cleared before new results arrive, or refreshDeviceList keeps
			// returning early.
			this.timedOut=false;
			scheduleTimeout();
			// Restarts the radios, then redraws any devices already known without waiting for a
			// scan.
			prepareRadios();
			if (this.devices.isEmpty()){
				return;
			}
			refreshDeviceList();
		} else if (v.getId()==R.id.scan_qr){
			AnalyticsLogger.logContentSelect("Click_Send", "Window_ScanQR");
			startQrScan();
		} else if (v.getId()==R.id.invite_rec){
			AnalyticsLogger.logContentSelect("Click_Send", "SelectClick_Invite");
			startActivity(new Intent(getActivity(), InviteActivity.class));
		} else if (v.getId()==R.id.switch_send){
			AnalyticsLogger.logContentSelect("Click_Send", "SendToPC");
			FragmentActivity activity = getActivity();
			// The entry flag is passed on only from a ScanActivity host. First-time users see
			// WebShareExpActivity, others the mode picker.
			boolean entry = activity instanceof ScanActivity ? ((ScanActivity) activity).isFromEntry() : false;
			startActivity(new Intent(getActivity(), WebShareExpActivity.hasSeen() ? WebShareModeSelectActivity.class : WebShareExpActivity.class).putExtra("entry", entry).putExtra("source", 1));
		}
	}

	private void prepareRadios() {
		// A running hotspot blocks scanning, so it is closed and the flag set. The Wi-Fi state
		// receiver then starts the scan once Wi-Fi reports disabled. Otherwise a scan starts at
		// once, and Bluetooth is switched on if it is off.
		if (WifiApManager.getInstance().isApEnabled()) {
			WifiApManager.getInstance().closeAp();
			hotspotStartedHere = true;
		} else {
			WifiHelper.getInstance().startScan();
		}
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		// Wi-Fi scan results need location services on API 23+
		if (!GpsChecker.isGpsEnabled()) {
			// OK opens location settings. Cancel leaves scanning as it is, so results may stay
			// empty.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.open_gps).setMessage(R.string.open_gps_des).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					NetworkUtils.openLocationSettings(getActivity());
				}
			}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
		}
	}
}
