/*
 * Reads and writes the Records table through the SQLiteDatabase passed in, which the caller owns.
 * Each row belongs to a user through user_index and holds a time stamp, pressure and pulse values,
 * an Ihb value and free text. Writes run in a transaction that endTransaction rolls back if
 * execSQL throws; reads copy each cursor row into a new RecordInfo and close the cursor.
 */
package com.midarel.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.midarel.bp.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordManage {

    private SQLiteDatabase mDB;

    public RecordManage(SQLiteDatabase mDB) {
        this.mDB = mDB;
    }

    public void AddRecord(int user_index, RecordInfo mInfo) {
        mDB.beginTransaction();
        try {
            // Values bind in column order, so they must follow the eight columns created in
            // DeleteRecords; the null lets AUTOINCREMENT assign index.
            String strSQL = "INSERT INTO Records VALUES(null, ?, ?, ?, ?, ?, ?, ?)";
            mDB.execSQL(strSQL, new Object[]{user_index, mInfo.DateTime, mInfo.Sys, mInfo.Dia, mInfo.Pulse, mInfo.Ihb, mInfo.Other});
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Returns the user's rows newest first; a target_date above 0 keeps rows stamped at or after
     * it, and 0 or less keeps all. No match gives an empty list, never null.
     */
    public List<RecordInfo> query(int user_index, long target_date) {
        List<RecordInfo> items = new ArrayList<RecordInfo>();
        String strSQL = "";
        if (target_date > 0) {
            // Kept as a suffix for the query built next: user 3 with stamp 1000 gives "SELECT *
            // FROM Records WHERE [user_index] = 3 AND [datetime] >= 1000 ORDER BY [datetime]
            // DESC".
            strSQL = " AND [datetime] >= " + target_date;
        }
        strSQL = "SELECT * FROM Records WHERE [user_index] = " + user_index + strSQL + " ORDER BY [datetime] DESC";

        Cursor mCursor = mDB.rawQuery(strSQL, null);
        while (mCursor.moveToNext()) {
            RecordInfo mInfo = new RecordInfo();
            mInfo.Index = mCursor.getInt(mCursor.getColumnIndex("index"));
            mInfo.DateTime = mCursor.getLong(mCursor.getColumnIndex("datetime"));
            mInfo.Sys = mCursor.getInt(mCursor.getColumnIndex("sys"));
            mInfo.Dia = mCursor.getInt(mCursor.getColumnIndex("dia"));
            mInfo.Pulse = mCursor.getInt(mCursor.getColumnIndex("pulse"));
            mInfo.Ihb = mCursor.getInt(mCursor.getColumnIndex("ihb"));
            mInfo.Other = mCursor.getString(mCursor.getColumnIndex("other"));
            items.add(mInfo);
        }
        mCursor.close();

        return items;
    }

    /**
     * Returns every user's rows with no ORDER BY; unlike the other queries, Index here receives
     * the row's user_index rather than its own key.
     */
    public List<RecordInfo> query() {
        List<RecordInfo> items = new ArrayList<RecordInfo>();
        String strSQL = "";
        strSQL = "SELECT * FROM Records";

        Cursor mCursor = mDB.rawQuery(strSQL, null);
        while (mCursor.moveToNext()) {
            RecordInfo mInfo = new RecordInfo();
            mInfo.Index = mCursor.getInt(mCursor.getColumnIndex("user_index"));
            mInfo.DateTime = mCursor.getLong(mCursor.getColumnIndex("datetime"));
            mInfo.Sys = mCursor.getInt(mCursor.getColumnIndex("sys"));
            mInfo.Dia = mCursor.getInt(mCursor.getColumnIndex("dia"));
            mInfo.Pulse = mCursor.getInt(mCursor.getColumnIndex("pulse"));
            mInfo.Ihb = mCursor.getInt(mCursor.getColumnIndex("ihb"));
            mInfo.Other = mCursor.getString(mCursor.getColumnIndex("other"));
            items.add(mInfo);
        }
        mCursor.close();

        return items;
    }

    /**
     * Orders by insertion key rather than datetime and stops after num rows: with 5 rows and num
     * 3, the three highest keys come back, highest first; num of 0 or less gives an empty list.
     */
    public List<RecordInfo> getLatestRecords(int user_index, int num) {
        List<RecordInfo> items = new ArrayList<RecordInfo>();
        String strSQL = "SELECT * FROM Records WHERE [user_index] = " + user_index + " ORDER BY [index] DESC";

        Cursor mCursor = mDB.rawQuery(strSQL, null);
        while (items.size() < num && mCursor.moveToNext()) {
            RecordInfo mInfo = new RecordInfo();
            mInfo.Index = mCursor.getInt(mCursor.getColumnIndex("index"));
            mInfo.DateTime = mCursor.getLong(mCursor.getColumnIndex("datetime"));
            mInfo.Sys = mCursor.getInt(mCursor.getColumnIndex("sys"));
            mInfo.Dia = mCursor.getInt(mCursor.getColumnIndex("dia"));
            mInfo.Pulse = mCursor.getInt(mCursor.getColumnIndex("pulse"));
            mInfo.Ihb = mCursor.getInt(mCursor.getColumnIndex("ihb"));
            mInfo.Other = mCursor.getString(mCursor.getColumnIndex("other"));
            items.add(mInfo);
        }
        mCursor.close();

        return items;
    }

    /**
     * Count as text, or an empty string when the user has no rows, so "0" is never returned.
     */
    public String getTotalCount(int user_index) {
        String strSQL = "SELECT COUNT(*) FROM Records WHERE [user_index] = " + user_index;
        Cursor mCursor = mDB.rawQuery(strSQL, null);
        String TotalCount = "";
        if (mCursor.moveToFirst()) {
            int num = mCursor.getInt(0);
            if (num > 0) {
                TotalCount = num + "";
            }
        }
        mCursor.close();

        return TotalCount;
    }

    /**
     * Reads only the first row of the descending query, giving the newest stamp as yyyy-MM-dd
     * HH:mm, or an empty string when the user has no rows.
     */
    public String getLastTime(int user_index) {
        String strSQL = "SELECT [datetime] FROM Records WHERE [user_index] = " + user_index + " ORDER BY [datetime] DESC";
        Cursor mCursor = mDB.rawQuery(strSQL, null);
        String LastTime = "";
        if (mCursor.moveToFirst()) {
            LastTime = DateUtil.stampToDate(mCursor.getLong(0), "yyyy-MM-dd HH:mm");
        }
        mCursor.close();

        return LastTime;
    }

    /**
     * Deletes by row key and returns true whether or not a row matched; an exception from execSQL
     * propagates instead of giving false.
     */
    public boolean DeleteRecord(int index) {
        mDB.beginTransaction();
        try {
            String strSQL = "DELETE FROM Records WHERE [index] = " + index;
            mDB.execSQL(strSQL);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }

        return true;
    }

    /**
     * Empties the table for every user by dropping and recreating it in one transaction; the new
     * table's first row gets index 1 again.
     */
    public void DeleteRecords() {
        mDB.beginTransaction();
        try {
            String strSQL_1 = "DROP TABLE IF EXISTS Records";
            // This schema defines the column names the queries above read; other defaults to empty
            // text, and AUTOINCREMENT keeps deleted keys from being reused.
            String strSQL_2 = "CREATE TABLE IF NOT EXISTS Records " +
                    "([index]        INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "[user_index]   INTEGER, " +
                    "[datetime]     INTEGER, " +
                    "[sys]          INTEGER, " +
                    "[dia]          INTEGER, " +
                    "[pulse]        INTEGER, " +
                    "[ihb]          INTEGER, " +
                    "[other]        TEXT default '' )";
            mDB.execSQL(strSQL_1);
            mDB.execSQL(strSQL_2);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }
}
