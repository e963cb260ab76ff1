/*
 * Reads and writes the Devices table through the SQLiteDatabase passed in, which the caller opens
 * and closes. Each write runs in its own transaction; if execSQL throws, setTransactionSuccessful
 * is skipped and endTransaction in the finally block rolls the change back.
 */
package com.midarel.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceManage {

    private SQLiteDatabase mDB;

    public DeviceManage(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }

    /**
     * Reads every row but returns only the first one the cursor yields, with no ORDER BY, or null
     * when the table is empty.
     */
    public DeviceInfo query() {
        List<DeviceInfo> items = new ArrayList<DeviceInfo>();
        String strSQL = "SELECT * FROM Devices";

        Cursor mCursor = mDB.rawQuery(strSQL, null);
        while (mCursor.moveToNext()) {
            DeviceInfo mInfo = new DeviceInfo();
            mInfo.Index = mCursor.getInt(mCursor.getColumnIndex("index"));
            mInfo.Name = mCursor.getString(mCursor.getColumnIndex("name"));
            mInfo.Mac = mCursor.getString(mCursor.getColumnIndex("mac"));
            mInfo.Other = mCursor.getString(mCursor.getColumnIndex("other"));
            items.add(mInfo);
        }
        mCursor.close();

        if (items.size() > 0) {
            return items.get(0);
        } else {
            return null;
        }
    }

    public void AddDevice(DeviceInfo mInfo) {
        mDB.beginTransaction();
        try {
            // The first column gets null and the other three bind, in column order, to name, mac
            // and other.
            String strSQL = "INSERT INTO Devices VALUES(null, ?, ?, ?)";
            mDB.execSQL(strSQL, new Object[]{mInfo.Name, mInfo.Mac, mInfo.Other});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    public void UpdateDevice(DeviceInfo mInfo) {
        mDB.beginTransaction();
        try {
            // Only the row whose index equals mInfo.Index changes; an Index matching no row
            // changes nothing.
            String strSQL = "UPDATE Devices SET [name] = ?, [mac] = ?, [other] = ? WHERE [index] = " + mInfo.Index;
            mDB.execSQL(strSQL, new Object[]{mInfo.Name, mInfo.Mac, mInfo.Other});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    public void DeleteDevice() {
        mDB.beginTransaction();
        try {
            // Removes every device row, not a single one.
            String strSQL = "DELETE FROM Devices";
            mDB.execSQL(strSQL);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }
}
