package com.midarel.bp;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.midarel.bp.db.DBHelper;
import com.midarel.bp.model.DeviceManage;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.model.UserManage;

/**
 * The Application: one database for users, records and the device, and the state the screens
 * share (the user being edited).
 */
public class AppContext extends Application {

    private static AppContext sInstance;

    private UserManage mUserManage;
    private RecordManage mRecordManage;
    private DeviceManage mDeviceManage;
    private UserInfo mCurrentEditUser;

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
}
