/*
 * Creates and upgrades the app's SQLite database, which holds three tables: users, blood-pressure
 * records linked to a user by user_index, and devices. SQLiteOpenHelper calls onCreate on a fresh
 * install and onUpgrade when the stored version is lower than DATABASE_VERSION. Both paths end
 * with the same columns, so any schema change has to be made in both places.
 */
package com.midarel.bp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DataBase.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on databases stored with a lower
     * number; a new install goes only through onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names are bracketed because index is an SQL keyword. The email and other columns
        // default to an empty string, which matches what onUpgrade adds, and IF NOT EXISTS makes a
        // repeated run harmless.
        String sql = "CREATE TABLE IF NOT EXISTS Users (" +
                "[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "[selected]     INTEGER, " +
                "[photo]        VARCHAR(20), " +
                "[name]         VARCHAR(20), " +
                "[sex]          INTEGER, " +
                "[height]       INTEGER, " +
                "[weight]       INTEGER, " +
                "[birthday]     VARCHAR(20), " +
                "[phone]        VARCHAR(20), " +
                "[email]        VARCHAR(300) default '' , " +
                "[other]        TEXT default '' " +
                ")";
        db.execSQL(sql);
        // Records declares no foreign key, so user_index ties a row to Users by value only.
        sql = "CREATE TABLE IF NOT EXISTS Records (" +
                "[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "[user_index]   INTEGER, " +
                "[datetime]     INTEGER, " +
                "[sys]          INTEGER, " +
                "[dia]          INTEGER, " +
                "[pulse]        INTEGER, " +
                "[ihb]          INTEGER, " +
                "[other]        TEXT default '' " +
                ")";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS Devices (" +
                "[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "[name]         VARCHAR(20), " +
                "[mac]          VARCHAR(20), " +
                "[other]        TEXT default '' " +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a stored version of 1 gets these ALTERs, which add exactly the columns that
        // onCreate already includes. Any other old version passes through with no change.
        if (oldVersion == 1) {
            String sql = "ALTER TABLE Users ADD COLUMN [email] VARCHAR(300) default ''  ";
            db.execSQL(sql);

            sql = "ALTER TABLE Users ADD COLUMN [other] TEXT default '' ";
            db.execSQL(sql);

            sql = "ALTER TABLE Records ADD COLUMN [other] TEXT default '' ";
            db.execSQL(sql);

            sql = "ALTER TABLE Devices ADD COLUMN [other] TEXT default '' ";
            db.execSQL(sql);
        }
    }

}
