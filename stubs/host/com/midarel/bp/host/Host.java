// Stand-in for the phone the app runs on (its Bluetooth LE radio, location switch and the system
// starting the app's bound service): makes Robolectric's Android a phone with BLE on and GPS on,
// makes the app's BluetoothService bindable, and puts an advertising BP2941 in range.
package com.midarel.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.midarel.bp.ble.BluetoothService;

import org.robolectric.Robolectric;

public final class Host {
    public static final String DEVICE_MAC = "D0:B5:C2:29:41:01";

    private Host() {
    }

    /**
     * Call before the app binds BluetoothService. Returns the monitor, already advertising.
     */
    public static Bp2941 install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent intent = new Intent(app, BluetoothService.class);
        BluetoothService service = Robolectric.buildService(BluetoothService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(intent));

        Bp2941 device = new Bp2941(DEVICE_MAC);
        device.advertise(adapter);
        return device;
    }
}
