/*
 * Runs the per-feature checkers for one mode in a fixed order and reports the first refusal. The
 * constructor builds all six checkers with the same mode value. checkAvailability throws for modes
 * outside 1 to 4. Otherwise it stops at the first checker that fails and returns that checker's
 * error, or returns null when all pass.
 */
package unnamed;

public class NetworkChecker {
    private WifiChecker dataChecker;
    private HotspotChecker wifiChecker;
    private BluetoothChecker bluetoothChecker;
    private GpsChecker locationChecker;
    private LocationPermissionChecker cellularChecker;
    private WriteSettingsChecker airplaneChecker;

    private int type;

    public NetworkChecker(int mode) {
        this.type = mode;
        initCheckers();
    }

    private void initCheckers() {
        wifiChecker = new HotspotChecker(type);
        bluetoothChecker = new BluetoothChecker(type);
        locationChecker = new GpsChecker(type);
        cellularChecker = new LocationPermissionChecker(type);
        dataChecker = new WifiChecker(type);
        airplaneChecker = new WriteSettingsChecker(type);
    }

    public ErrorInfo checkAvailability() {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw new RuntimeException("Wrong type: " + type);
        }

        // The order decides which error the caller sees when several conditions fail. The hotspot
        // check runs first, then Bluetooth, so the hotspot message wins over the Bluetooth one.
        if (!wifiChecker.checkHotspotState()) {
            return wifiChecker.getResult();
        }
        if (!bluetoothChecker.checkBluetoothState()) {
            return bluetoothChecker.getResult();
        }
        if (!locationChecker.check()) {
            return locationChecker.getError();
        }
        if (!cellularChecker.check()) {
            return cellularChecker.getError();
        }
        if (!dataChecker.check()) {
            return dataChecker.getError();
        }
        if (!airplaneChecker.check()) {
            return airplaneChecker.getError();
        }
        return null;
    }
}
