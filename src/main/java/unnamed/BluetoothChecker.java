/*
 * Checks whether the device's Bluetooth state suits a given mode. checkBluetoothState reads the
 * default adapter and applies the rule for the mode fixed at construction. On failure it stores an
 * ErrorInfo that getResult returns. A result is written only on failure, so getResult is
 * meaningful only after a false return.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

public class BluetoothChecker {
    private int type;
    private ErrorInfo result;

    public void setResult(ErrorInfo result) {
        this.result = result;
    }

    public ErrorInfo getResult() {
        return result;
    }

    public BluetoothChecker(int type2) {
        this.type = type2;
    }

    public static boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    public boolean checkBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter fails every mode, even modes that otherwise skip checking.
        if (bluetoothAdapter == null) {
            setResult(new ErrorInfo(-2, "Bluetooth not supported!"));
            return false;
        }

        if (type == 1) {
            if (!bluetoothAdapter.isEnabled()) {
                setResult(new ErrorInfo(-2, "Bluetooth need open"));
                return false;
            }
            return true;
        } else if (type == 2) {
            // Mode 2 requires Bluetooth only on API 26 (Oreo) and above, so older devices pass
            // with it off.
            if (Build.VERSION.SDK_INT >= 26 && !isBluetoothEnabled()) {
                setResult(new ErrorInfo(-2, "Receiver with and above android oreo need open bluetooth"));
                return false;
            }
            return true;
        }

        //不检查
        return true;
    }
}
