package com.midarel.bp.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, and whether the app has finished its handshake with it.
 */
public class ScanResult {
    private final BluetoothDevice device;
    private boolean connected;

    public ScanResult(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
