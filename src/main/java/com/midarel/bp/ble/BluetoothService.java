/*
 * Runs a scan, an optional automatic connect, and GATT operations through shared fields. startScan
 * records the wanted name or MAC and posts mScanTimeout. Each advertisement is posted to the main
 * thread, where onDeviceFound either lists it once or, on a match, stops the scan and calls
 * connectDevice. connectDevice first closes any earlier connection, and onConnectionStateChange
 * ignores any gatt other than mBluetoothGatt, so only the current connection reports. notify and
 * write find characteristics only on a connection whose services have been discovered; their
 * results come back through callbacks held per characteristic UUID until the next closeConnect.
 */
package com.midarel.bp.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.midarel.bp.ble.conn.BleCharacterCallback;
import com.midarel.bp.ble.data.ScanResult;
import com.midarel.bp.ble.exception.BleException;
import com.midarel.bp.utils.BPLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bluetooth LE link to the monitor: scans, keeps one GATT connection, turns notifications on and
 * writes characteristics. Scan and connection events reach the Callback on the main thread;
 * characteristic results reach their BleCharacterCallback on the thread the stack uses.
 * The GATT calls are the pre-API-33 ones, which every Android version still serves.
 */
public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";
    /**
     * The Client Characteristic Configuration descriptor defined by the Bluetooth standard;
     * writeConfig writes the enable or disable value into it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * Posts scan results and connection events so the Callback runs on the main thread; the scan
     * timeout is scheduled on it as well.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by characteristic UUID, so each characteristic has one callback, and a second notify
     * or write on the same UUID replaces the first. The maps are concurrent because the GATT
     * callback reads them on another thread.
     */
    private final Map<UUID, BleCharacterCallback> mNotifyCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, BleCharacterCallback> mWriteCallbacks = new ConcurrentHashMap<>();
    /**
     * Addresses already reported during the current plain scan; each startScan clears it.
     */
    private final Set<String> mFoundAddresses = new HashSet<>();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private Callback mCallback;
    /**
     * True from startScan until stopScan. onDeviceFound drops results queued after it turns false,
     * and cancelScan does nothing while it is false.
     */
    private boolean mScanning;
    // Set while scanning to connect: the name or MAC wanted; both null for a plain scan.
    private String mConnectName;
    private String mConnectMac;

    public interface Callback {
        void onStartScan();

        void onScanning(ScanResult scanResult);

        void onScanComplete();

        void onConnecting();

        void onConnectSuccess();

        void onDisConnected();

        void onServicesDiscovered();

        void onException(BleException exception);
    }

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must be set before scanning or connecting, because those paths call it directly.
     */
    public void setScanAndConnectCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isSupportBle() {
        return mBluetoothAdapter != null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Reports each device found within timeout ms once, then onScanComplete.
     */
    public void scanDevice(long timeout) {
        startScan(null, null, timeout);
    }

    /**
     * Connects to the first device advertising this name; onException if none within timeout ms.
     */
    public void scanAndConnectForName(String name, long timeout) {
        startScan(name, null, timeout);
    }

    /**
     * Connects to the device with this address; onException if it is not seen within timeout ms.
     */
    public void scanAndConnectForMAC(String mac, long timeout) {
        startScan(null, mac, timeout);
    }

    public void cancelScan() {
        // Only a running scan is stopped and reported, so a repeated call, or a call after the
        // timeout, produces no second onScanComplete.
        if (mScanning) {
            stopScan();
            mCallback.onScanComplete();
        }
    }

    public void connectDevice(ScanResult scanResult) {
        // Closes any previous connection first, so only one GATT exists and the old characteristic
        // callbacks are cleared.
        closeConnect();
        BPLog.d(TAG, "Connect " + scanResult.getDevice().getAddress());
        mCallback.onConnecting();
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices. Storing the returned gatt is what lets mGattCallback tell this connection from
        // earlier ones.
        mBluetoothGatt = scanResult.getDevice().connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void closeConnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before disconnecting, so this gatt's own disconnect event fails the
        // identity check in onConnectionStateChange: an explicit close yields no onDisConnected.
        mBluetoothGatt = null;
        mNotifyCallbacks.clear();
        mWriteCallbacks.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Enables notifications locally and in the device's CCCD. Frames then reach callback.onSuccess.
     */
    public boolean notify(String serviceUuid, String charUuid, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
        boolean result = false;
        // Notifications are enabled locally first; only if that succeeds is the callback
        // registered and the CCCD written. The result is false if there is no connection, the
        // characteristic or descriptor is missing, or the descriptor write could not be started.
        if (characteristic != null && mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            mNotifyCallbacks.put(characteristic.getUuid(), callback);
            result = writeConfig(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // Called in every case, with false when nothing was started.
        callback.onInitiatedResult(result);
        return result;
    }

    public boolean stopNotify(String serviceUuid, String charUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
        // On failure here the callback map is left unchanged.
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, false)) {
            return false;
        }
        mNotifyCallbacks.remove(characteristic.getUuid());
        return writeConfig(characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public boolean write(String serviceUuid, String charUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, charUuid);
        boolean result = false;
        if (characteristic != null) {
            // Registered before the write, so onCharacteristicWrite, which runs on another thread,
            // can find it.
            mWriteCallbacks.put(characteristic.getUuid(), callback);
            characteristic.setValue(data);
            result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        callback.onInitiatedResult(result);
        return result;
    }

    /**
     * Example: scanAndConnectForMAC(mac, 10000) sets mConnectMac and posts the timeout for 10 s. A
     * match before then removes the timeout through stopScan. Otherwise the timeout reports
     * onScanComplete and then onException with ERROR_CODE_NOT_FOUND.
     */
    private void startScan(String name, String mac, long timeout) {
        mConnectName = name;
        mConnectMac = mac;
        mFoundAddresses.clear();
        mScanning = true;
        mCallback.onStartScan();
        // No filters or settings are passed, so every advertisement goes to onDeviceFound.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        mHandler.postDelayed(mScanTimeout, timeout);
    }

    private void stopScan() {
        mScanning = false;
        // Removing the timeout stops a match or a cancel from being followed by a second
        // onScanComplete.
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off, and stopping is then skipped.
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            mCallback.onScanComplete();
            // For a plain scan the timeout is the normal end; only a targeted scan treats it as a
            // failure.
            if (mConnectName != null || mConnectMac != null) {
                String wanted = mConnectName != null ? mConnectName : mConnectMac;
                mCallback.onException(new BleException(BleException.ERROR_CODE_NOT_FOUND, "No device found: " + wanted));
            }
        }
    };

    // Runs on the main thread.
    private void onDeviceFound(BluetoothDevice device) {
        if (!mScanning) {
            return;
        }
        ScanResult scanResult = new ScanResult(device);
        if (mConnectName == null && mConnectMac == null) {
            // A device advertises many times during one scan; the list wants it once.
            if (mFoundAddresses.add(device.getAddress())) {
                mCallback.onScanning(scanResult);
            }
        } else if (device.getAddress().equalsIgnoreCase(mConnectMac)
                || (mConnectName != null && mConnectName.equals(device.getName()))) {
            // The scan stops first so results still queued are dropped by the mScanning check; the
            // match and completion are reported, and then the connection starts.
            stopScan();
            mCallback.onScanning(scanResult);
            mCallback.onScanComplete();
            connectDevice(scanResult);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            // Results arrive on a scanner thread; posting them makes onDeviceFound and the timeout
            // run on the same thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result.getDevice());
                }
            });
        }
    };

    private BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String charUuid) {
        // Null when there is no connection; getService also finds nothing until discovery has run
        // on this gatt.
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(UUID.fromString(charUuid));
    }

    private boolean writeConfig(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Without this descriptor the device cannot be told to notify.
            return false;
        }
        descriptor.setValue(value);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    // Called on a binder thread on a phone.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Late events of a connection already closed are dropped.
            if (gatt != mBluetoothGatt) {
                return;
            }
            BPLog.d(TAG, "Connection state " + newState + ", status " + status);
            // Only the new state is checked, so a failed attempt, which arrives as disconnected
            // with a non-zero status, is reported as onDisConnected. The connecting and
            // disconnecting states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onConnectSuccess();
                    }
                });
                // Discovery starts straight from this callback thread; onServicesDiscovered
                // reports its outcome.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDisConnected();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mCallback.onServicesDiscovered();
                    } else {
                        // The GATT status becomes the exception code.
                        mCallback.onException(new BleException(status, "Service discovery failed"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleCharacterCallback callback = mWriteCallbacks.get(characteristic.getUuid());
            // Writes with no registered callback, such as ones completing after closeConnect
            // cleared the map, are ignored.
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Called on the GATT callback thread, not posted to the main thread.
                callback.onSuccess(characteristic);
            } else {
                callback.onFailure(new BleException(status, "Write failed"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The frame is read from the characteristic object; no callback is called for a UUID
            // without a registration.
            BleCharacterCallback callback = mNotifyCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onSuccess(characteristic);
            }
        }
    };
}
