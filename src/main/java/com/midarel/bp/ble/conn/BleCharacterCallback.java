package com.midarel.bp.ble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.midarel.bp.ble.exception.BleException;

/**
 * Result of a notify or write on one characteristic. May be called from a binder thread.
 */
public interface BleCharacterCallback {

    void onSuccess(BluetoothGattCharacteristic characteristic);

    void onFailure(BleException exception);

    /**
     * Whether the operation could be started at all.
     */
    void onInitiatedResult(boolean result);
}
