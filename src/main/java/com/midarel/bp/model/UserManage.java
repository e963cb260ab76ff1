/*
 * Reads and writes rows of a Users table through the SQLiteDatabase given at construction, mapping
 * each row to a UserInfo. Each write method opens its own transaction and marks it successful only
 * after all of its statements run, so an exception thrown midway rolls the whole method back.
 * UpdateUser can also clear the selected flag on other rows, and DeleteUser removes a user's
 * Records rows together with the user row.
 */
package com.midarel.bp.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserManage {
	private SQLiteDatabase mDB;
	
	public UserManage(SQLiteDatabase db) {
		mDB = db;
	}
	
	public List<UserInfo> query() {
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		// Rows come back with the highest index first; queryNew runs the same mapping with no
		// ORDER BY, so its row order is whatever SQLite returns.
		Cursor c = mDB.rawQuery("SELECT * FROM Users ORDER BY [index] DESC", null);
		while(c.moveToNext()) {
			UserInfo user = new UserInfo();
			// These column names must match the table that DeleteUsers creates; getColumnIndex
			// looks each name up again for every row.
			user.Index = c.getInt(c.getColumnIndex("index"));
			user.Selected = c.getInt(c.getColumnIndex("selected"));
			user.Photo = c.getString(c.getColumnIndex("photo"));
			user.Name = c.getString(c.getColumnIndex("name"));
			user.Sex = c.getInt(c.getColumnIndex("sex"));
			user.Height = c.getInt(c.getColumnIndex("height"));
			user.Weight = c.getInt(c.getColumnIndex("weight"));
			user.Birthday = c.getString(c.getColumnIndex("birthday"));
			user.Phone = c.getString(c.getColumnIndex("phone"));
			user.Email = c.getString(c.getColumnIndex("email"));
			user.Other = c.getString(c.getColumnIndex("other"));
			userList.add(user);
		}
		c.close();
		return userList;
	}

	public List<UserInfo> queryNew() {
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		Cursor c = mDB.rawQuery("SELECT * FROM Users", null);
		while(c.moveToNext()) {
			UserInfo user = new UserInfo();
			user.Index = c.getInt(c.getColumnIndex("index"));
			user.Selected = c.getInt(c.getColumnIndex("selected"));
			user.Photo = c.getString(c.getColumnIndex("photo"));
			user.Name = c.getString(c.getColumnIndex("name"));
			user.Sex = c.getInt(c.getColumnIndex("sex"));
			user.Height = c.getInt(c.getColumnIndex("height"));
			user.Weight = c.getInt(c.getColumnIndex("weight"));
			user.Birthday = c.getString(c.getColumnIndex("birthday"));
			user.Phone = c.getString(c.getColumnIndex("phone"));
			user.Email = c.getString(c.getColumnIndex("email"));
			user.Other = c.getString(c.getColumnIndex("other"));
			userList.add(user);
		}
		c.close();
		return userList;
	}

	public void AddUser(UserInfo user) {
		mDB.beginTransaction();
		try{
			// The leading null lets AUTOINCREMENT assign the index, so user.Index is ignored here.
			// The ten values must follow the table's column order: selected, photo, name, sex,
			// height, weight, birthday, phone, email, other.
			mDB.execSQL("INSERT INTO Users VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[]{user.Selected, user.Photo, user.Name, user.Sex, user.Height, user.Weight,
								  user.Birthday, user.Phone, user.Email, user.Other });
			mDB.setTransactionSuccessful();  
		} finally {  
			mDB.endTransaction();  
		}  
	}
	
	public void UpdateUser(UserInfo user) {
		mDB.beginTransaction();
		try{
			// If this user is marked selected (1), every other row gets selected = 0 first, in the
			// same transaction. For example, saving user 5 as selected clears the flag on users 3
			// and 7, and the next statement then writes user 5's values.
			if(user.Selected == 1) {
				mDB.execSQL("UPDATE Users SET [selected] = 0 WHERE [index] <> " + user.Index);
			}
			// The row is matched by user.Index, so if no row has that index, nothing changes.
			mDB.execSQL("UPDATE Users SET [selected] = ?, [photo] = ?, [name] = ?, [sex] = ?"
					+", [height] = ?, [weight] = ?, [birthday] = ?, [phone] = ?"
					+", [email] = ?, [other] = ? WHERE [index] = ?",
					new Object[]{user.Selected, user.Photo, user.Name, user.Sex, user.Height, user.Weight,
								  user.Birthday, user.Phone, user.Email, user.Other, user.Index });
			
			mDB.setTransactionSuccessful();  
		} finally {  
			mDB.endTransaction();  
		}  
	}
	
	public void UpdateUserNew(UserInfo user) {
		mDB.beginTransaction();
		try{
			// Same full-row update as UpdateUser, but the selected flags of other rows are left as
			// they are.
			mDB.execSQL("UPDATE Users SET [selected] = ?, [photo] = ?, [name] = ?, [sex] = ?"
					+", [height] = ?, [weight] = ?, [birthday] = ?, [phone] = ?"
					+", [email] = ?, [other] = ? WHERE [index] = ?",
					new Object[]{user.Selected, user.Photo, user.Name, user.Sex, user.Height, user.Weight,
								  user.Birthday, user.Phone, user.Email, user.Other, user.Index });

			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	public void DeleteUser(UserInfo user) {
		mDB.beginTransaction();
		try{
			// Both deletes run in one transaction, so the Records rows and the Users row are
			// removed together or not at all.
			mDB.execSQL("DELETE FROM Records WHERE [user_index] = " + user.Index);
			mDB.execSQL("DELETE FROM Users WHERE [index] = " + user.Index);
			mDB.setTransactionSuccessful();
		} finally {  
			mDB.endTransaction();  
		}  	
	}

	/**
	 * 删除用户表里的全部数据
	 */
	public void DeleteUsers() {
		mDB.beginTransaction();
		try{
			// Dropping and recreating the table empties it, and SQLite also drops its
			// AUTOINCREMENT counter, so new users are numbered from 1 again.
			mDB.execSQL("DROP TABLE IF EXISTS Users");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS Users ([index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
					+ ", [selected]     INTEGER"
					+ ", [photo]        VARCHAR(20)"
					+ ", [name]         VARCHAR(20)"
					+ ", [sex]          INTEGER"
					+ ", [height]       INTEGER"
					+ ", [weight]       INTEGER"
					+ ", [birthday]     VARCHAR(20)"
					+ ", [phone]        VARCHAR(20)"
					+ ", [email]        VARCHAR(300) default '' "
					+ ", [other]        TEXT default '' )");

			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	public void DeleteUserMain(int index) {
		mDB.beginTransaction();
		try{
			// Only the Users row is removed; unlike DeleteUser, Records rows with this user_index
			// stay.
			mDB.execSQL("DELETE FROM Users WHERE [index] = " + index);
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}
}
