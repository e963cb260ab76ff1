// Stand-in for the BP2941 blood-pressure monitor (a Bluetooth LE device that isn't here), built on
// Robolectric's Bluetooth shadows: it advertises "BP2941", accepts GATT connections, offers service
// fff0 with fff1 (notify) and fff2 (write), and answers the app's frames (model/CMD) like the
// monitor: acks, its battery level, its clock, and a measurement (pressure frames, then the result
// or an error code) with the values the run gives it. Everything happens on the main looper.
package com.midarel.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.midarel.bp.model.CMD;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Bp2941 implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String NAME = "BP2941";
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time between two frames of a measurement. */
    public static final long FRAME_INTERVAL_MS = 100;

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Only the frames of a running measurement are posted here, so stopping drops just them.
    private final Handler measurement = new Handler(Looper.getMainLooper());
    private final List<byte[]> written = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean notifying;
    private byte[] lastFrame;
    private byte[] nextRawFrame;

    private int batteryLevel = 90;
    private long clockOffset;
    private int[] pressures = {20, 60, 100, 140, 170, 150, 120, 90, 70};
    private int sys = 120;
    private int dia = 80;
    private int pulse = 72;
    private int ihb = 0;
    private int errorCode = -1;

    public Bp2941(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this);

        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * From now on every LE scan of this adapter finds the device (flags, name, service fff0).
     */
    public void advertise(BluetoothAdapter adapter) {
        byte[] name = NAME.getBytes();
        byte[] adv = new byte[3 + 2 + name.length + 4];
        int i = 0;
        adv[i++] = 2;
        adv[i++] = 0x01;
        adv[i++] = 0x06;
        adv[i++] = (byte) (name.length + 1);
        adv[i++] = 0x09;
        for (byte b : name) {
            adv[i++] = b;
        }
        adv[i++] = 3;
        adv[i++] = 0x03;
        adv[i++] = (byte) 0xF0;
        adv[i] = (byte) 0xFF;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** Level answered to CG_POWER and carried in the pressure frames (0..127). */
    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /** Sets the device clock; it runs on from there. CS_TIME from the app sets it too. */
    public void setClock(Calendar time) {
        clockOffset = time.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    public Calendar getClock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(clock.getTimeInMillis() + clockOffset);
        return clock;
    }

    /** The next CS_START plays these pressures (mmHg, up to 511), then this result. */
    public void setMeasurement(int sys, int dia, int pulse, int ihb, int... pressures) {
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        this.ihb = ihb;
        this.pressures = pressures;
        errorCode = -1;
    }

    /** The next CS_START plays these pressures, then error frame with this code. */
    public void setError(int code, int... pressures) {
        this.pressures = pressures;
        errorCode = code;
    }

    /** The next frame the device sends goes out as these bytes instead; a CS_NAK gets the real one. */
    public void setNextRawFrame(byte[] frame) {
        nextRawFrame = frame;
    }

    /** Every frame the app wrote to fff2 since the device was made, in order. */
    public List<byte[]> getWrittenFrames() {
        return written;
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(callback));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                measurement.removeCallbacksAndMessages(null);
                gatt = newGatt;
                appCallback = callback;
                notifying = false;
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    /**
     * Sits between the app's gatt callback and the stack, so the device sees the link go down,
     * the CCCD writes and the frames written to fff2.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                measurement.removeCallbacksAndMessages(null);
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && descriptor.getUuid().equals(CCCD_UUID)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            if (g == gatt && characteristic.getUuid().equals(WRITE_UUID)) {
                final byte[] frame = characteristic.getValue().clone();
                written.add(frame);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(frame);
                    }
                });
            }
        }
    }

    private void receive(byte[] frame) {
        if (gatt == null) {
            return;
        }
        if (Arrays.equals(frame, CMD.CS_CONN)) {
            send(ack());
        } else if (Arrays.equals(frame, CMD.CS_START)) {
            send(ack());
            playMeasurement();
        } else if (Arrays.equals(frame, CMD.CS_STOP)) {
            measurement.removeCallbacksAndMessages(null);
            send(ack());
        } else if (frame.length == 10 && frame[1] == 7 && frame[2] == 4 && checksumOk(frame)) {
            Calendar time = Calendar.getInstance();
            time.set(2000 + frame[3], frame[4] - 1, frame[5], frame[6], frame[7], frame[8]);
            setClock(time);
            send(ack());
        } else if (Arrays.equals(frame, CMD.CG_POWER)) {
            send(frame(0x05, 0x01, batteryLevel));
        } else if (Arrays.equals(frame, CMD.CG_TIME)) {
            Calendar c = getClock();
            send(frame(0x08, 0x06, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        } else if (Arrays.equals(frame, CMD.CS_NAK)) {
            if (lastFrame != null) {
                send(lastFrame);
            }
        } else if (!Arrays.equals(frame, CMD.CS_ACK)) {
            send(frame(0x00, 0x01, 0x00));
        }
    }

    private void playMeasurement() {
        long delay = 0;
        for (final int pressure : pressures) {
            delay += FRAME_INTERVAL_MS;
            measurement.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Bit 8 of the pressure rides in the top bit of the battery byte.
                    send(frame(0x03, 0x03, pressure & 0xFF, ((pressure >> 1) & 0x80) | (batteryLevel & 0x7F), 0x00));
                }
            }, delay);
        }
        final byte[] end = errorCode >= 0 ? frame(0x02, 0x01, errorCode)
                : frame(0x04, 0x06, sys, dia, pulse, ihb, 0x00, 0x00);
        measurement.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(end);
            }
        }, delay + FRAME_INTERVAL_MS);
    }

    private void send(byte[] frame) {
        if (gatt == null || !notifying) {
            return;
        }
        lastFrame = frame;
        byte[] value = frame;
        if (nextRawFrame != null) {
            value = nextRawFrame;
            nextRawFrame = null;
        }
        notifyCharacteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    private static byte[] ack() {
        return frame(0x00, 0x01, 0x01);
    }

    /** The bytes given, then their sum & 0xFF. */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
            sum += bytes[i] & 0xFF;
        }
        frame[bytes.length] = (byte) sum;
        return frame;
    }

    private static boolean checksumOk(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum == frame[frame.length - 1];
    }
}
