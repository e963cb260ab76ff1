package com.midarel.bp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.midarel.bp.ble.BluetoothService;
import com.midarel.bp.ble.data.ScanResult;
import com.midarel.bp.db.DBHelper;
import com.midarel.bp.model.DeviceManage;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.model.UserManage;

/**
 * The Application: one database for users, records and the device, the Bluetooth service, and
 * the state the screens share (the user being edited, the connected device).
 */
public class AppContext extends Application {

    private static AppContext sInstance;

    private UserManage mUserManage;
    private RecordManage mRecordManage;
    private DeviceManage mDeviceManage;
    private UserInfo mCurrentEditUser;
    private ScanResult mConnectedDevice;
    private BluetoothService mBluetoothService;

    /**
     * Told when bindBluetoothService has bound the service, or when it went away.
     */
    public interface BluetoothServiceCallback {
        void onServiceConnected(BluetoothService bluetoothService);

        void onServiceDisconnected();
    }

    public static AppContext getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
        mUserManage = new UserManage(db);
        mRecordManage = new RecordManage(db);
        mDeviceManage = new DeviceManage(db);
    }

    public UserManage getUserManage() {
        return mUserManage;
    }

    public RecordManage getRecordManage() {
        return mRecordManage;
    }

    public DeviceManage getDeviceManage() {
        return mDeviceManage;
    }

    /**
     * The user marked selected in the database, read afresh on each call; null when none is.
     */
    public UserInfo getCurrentUser() {
        for (UserInfo user : mUserManage.query()) {
            if (user.Selected == 1) {
                return user;
            }
        }
        return null;
    }

    public UserInfo getCurrentEditUser() {
        return mCurrentEditUser;
    }

    public void setCurrentEditUser(UserInfo user) {
        mCurrentEditUser = user;
    }

    public ScanResult getConnectedDevice() {
        return mConnectedDevice;
    }

    public void setConnectedDevice(ScanResult device) {
        mConnectedDevice = device;
    }

    /**
     * The bound service, or null until bindBluetoothService has connected.
     */
    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    public void bindBluetoothService(final BluetoothServiceCallback callback) {
        bindService(new Intent(this, BluetoothService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
                callback.onServiceConnected(mBluetoothService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothService = null;
                callback.onServiceDisconnected();
            }
        }, BIND_AUTO_CREATE);
    }
}
