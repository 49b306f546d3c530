package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanmevia.shareit.bean.ClientInfo;

/**
 * Bluetooth and settings screens for the connection set-up.
 */
public class NetworkUtils {
    /**
     * The adapter's own name while setClientInfo advertises a code in its place.
     */
    private static String ownName;

    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public static void openAppSettings(String packageName, Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)));
    }

    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void openWriteSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * The Settings tether screen, where the user turns the system hotspot on or off.
     */
    public static void openHotspotSettings(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the Bluetooth adapter with the receiver's code (ShareCodec.encodeDeviceCode), by which
     * a sender's Bluetooth scan finds it.
     */
    public static void setClientInfo(ClientInfo info) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (ownName == null) {
            ownName = adapter.getName();
        }
        adapter.setName(ShareCodec.encodeDeviceCode(info));
    }

    /**
     * Gives the adapter its own name back, so that no earlier hotspot's code stays advertised.
     */
    public static void reset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && ownName != null) {
            adapter.setName(ownName);
            ownName = null;
        }
    }
}
