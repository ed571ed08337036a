/*
 * Wraps a writable SQLite database, opened through DBHelper, that holds one DEVICE table of saved
 * devices: name, address, port, site login, channel count, MAC and push flag. Most methods find a
 * row by device name, and every string placed into SQL goes through sqlQuote first. Most select
 * methods return a cursor already moved to its first row, and the caller must close it. After
 * close() the handler must not be used again.
 */
package com.tordetec.nguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DBHandler {

	/**
	 * Opened writable in the constructor and kept open until close().
	 */
	private SQLiteDatabase db;
	private DBHelper helper;

	public DBHandler(Context context) {

		helper = new DBHelper(context);
		// The first call on a new database file runs DBHelper.onCreate, so the DEVICE table exists
		// before any query below.
		db = helper.getWritableDatabase();
	}

	/**
	 * Equivalent to calling the constructor directly.
	 */
	public static DBHandler open(Context context) throws SQLException {
		DBHandler handle = new DBHandler(context);
		return handle;
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String sqlQuote(String value) {
		// String.valueOf turns a null argument into the text null, so it is stored as 'null'
		// rather than SQL NULL; e.g. O'Neil becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public void close() {
		if (helper != null) {
			helper.close();
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Inserts only if no row already has this name, and returns the new row id, or -1 when the
	 * name is taken (db.insert also returns -1 if it fails). The name column is always admin and
	 * push starts at 0.
	 */
	public long deviceInsert(String device_name, String addr, int port,
			String site_id, String site_pw, int ch) {
		Cursor c = db.query(true, "DEVICE", new String[] { "device_name" }, "device_name=" + sqlQuote(device_name), null, null, null, null, null);
		int cnt = c.getCount();
		boolean bMove = c.moveToFirst();
		Log.i("cs","=====movefirst : "+ bMove);
		Log.i("cs","======cnt : "+cnt);
		if (cnt == 0) {
			ContentValues values = new ContentValues();
			values.put("device_name", device_name);
			values.put("name", "admin");
			values.put("addr", addr);
			values.put("port", port);
			values.put("site_id", site_id);
			values.put("site_pw", site_pw);
			values.put("ch", ch);
			values.put("push", 0);

			// The cursor is closed on both branches before returning.
			c.close();
			return db.insert("DEVICE", null, values);
		} else {
			c.close();
			return -1;
		}

	}

	/**
	 * Returns 0 even when no row has this name, because execSQL reports no row count; -1 comes
	 * only from an SQL error.
	 */
	public int updateMac(String device_name, String macAddr) {
		try {

			db.execSQL("UPDATE DEVICE SET mac=" + sqlQuote(macAddr) + " WHERE device_name =" + sqlQuote(device_name));
		} catch (SQLException e) {
			return -1;
		}

		return 0;
	}

	public int updatePush(String device_name, int pushFlag) {
		try {

			// The flag is written as quoted text, but the INTEGER column affinity stores '1' as
			// the integer 1.
			db.execSQL("UPDATE DEVICE SET push='" + pushFlag + "' WHERE device_name =" + sqlQuote(device_name));
		} catch (SQLException e) {
			return -1;
		}

		return 0;
	}

	/**
	 * Unlike the other selects, this cursor is not moved to its first row, so the caller must call
	 * moveToFirst before reading and must close it.
	 */
	public Cursor selectPushFlag(String deviceName) {
		Cursor cursor = db.rawQuery("SELECT push FROM DEVICE where device_name = " + sqlQuote(deviceName), null);

		return cursor;
	}

	/**
	 * Maps a MAC address to its saved device name; getDB_DeviceName uses this to match a push
	 * message to a device.
	 */
	public Cursor selectDevice(String mac) throws SQLException {
		Cursor cursor = db.rawQuery("SELECT device_name FROM DEVICE where mac = " + sqlQuote(mac), null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * True when at least one row with this name was removed.
	 */
	public boolean deviceDeleteLow(String device_name) {
		return db.delete("DEVICE", "device_name=" + sqlQuote(device_name), null) > 0;
	}

	/**
	 * Erases every saved device and recreates an empty table; the columns must match
	 * DBHelper.onCreate and createTable.
	 */
	public void deleteTable() {
		db.execSQL("DROP TABLE IF EXISTS DEVICE");
		db.execSQL("CREATE TABLE DEVICE(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "device_name TEXT , " + "name TEXT," + "addr TEXT, "
				+ "port INTEGER, " + "site_id TEXT, " + "site_pw TEXT, "
				+ "ch INTEGER, " + "mac TEXT, " + "push INTEGER" + ");");
	}

	/**
	 * IF NOT EXISTS makes this do nothing when the table is already there.
	 */
	public void createTable() {
		db.execSQL("CREATE TABLE IF NOT EXISTS DEVICE(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "device_name TEXT , " + "name TEXT," + "addr TEXT, "
				+ "port INTEGER, " + "site_id TEXT, " + "site_pw TEXT, "
				+ "ch INTEGER, " + "mac TEXT, " + "push INTEGER" + ");");
	}

	/**
	 * True when at least one device is saved.
	 */
	public boolean deviceFind() {
		Cursor c = db.query("DEVICE", new String[] { "device_name" }, null, null, null, null, null);
		int cnt = c.getCount();
		if (cnt != 0) {
			c.close();
			return true;
		}
		c.close();
		return false;
	}

	/**
	 * Matches on the addr column, so the value must be written exactly as it was stored.
	 */
	public boolean isExistDevice(String ip) {
		Cursor c = db.query("DEVICE", new String[] { "device_name" }, "addr=" + sqlQuote(ip), null, null, null, null);
		int cnt = c.getCount();
		if (c != null) {
			c.close();
		}
		if (cnt != 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Including _id lets the cursor feed a CursorAdapter, which needs a column of that name.
	 */
	public Cursor selectDevice() throws SQLException {
		Cursor cursor = db.rawQuery("SELECT _id,device_name FROM DEVICE", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectDeviceNameIP() throws SQLException {
		Cursor cursor = db.rawQuery("SELECT _id,device_name, addr FROM DEVICE", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectAllDeviceName() throws SQLException {
		Cursor cursor = db.rawQuery("SELECT device_name FROM DEVICE", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectDevicePwd(String device_name) {
		Cursor cursor = db.rawQuery("SELECT site_pw FROM DEVICE WHERE device_name = " + sqlQuote(device_name), null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor selectDevice_ID_Value(String device_name) throws SQLException {
		Cursor cursor = db.rawQuery("SELECT _id FROM DEVICE WHERE device_name = " + sqlQuote(device_name), null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	public Cursor getDeviceInfo(String device_name) throws SQLException {
		// The five names form one string, which SQLite reads as a column list; readers use indexes
		// 0-4 in the order addr, port, site_id, site_pw, ch.
		Cursor c = db.query("DEVICE", new String[] {"addr,port,site_id,site_pw,ch"}, "device_name=" + sqlQuote(device_name), null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Leaves mac, push and name unchanged; true when a row with this name was updated.
	 */
	public Boolean deviceUpdate(String device_name, String addr, int port, String site_id, String site_pw, int ch) {
		ContentValues values = new ContentValues();
		values.put("port", port);
		values.put("addr", addr);
		values.put("site_id", site_id);
		values.put("site_pw", site_pw);
		values.put("ch", ch);

		return db.update("DEVICE", values, "device_name=" + sqlQuote(device_name), null) > 0 ? true : false;
	}


	public Cursor getAllDeviceInfo() throws SQLException {
		// Not moved to the first row, so the caller can walk it with moveToNext and must close it.
		return db.query("DEVICE", new String[] { "device_name, addr,port,site_id,site_pw,ch" }, null, null, null, null, null);
	}
	
	/**
	 * Returns the device name saved for a MAC, or an empty string when macAddr is null, empty or
	 * matches no row.
	 */
	public String getDB_DeviceName(String macAddr) {
		int dbMacIndex = 0;
		String dbDeviceName = "";
		String recvMac = "";
		
		// equals is called on the literal, so a null macAddr reaches the null check without
		// throwing.
		if (!("".equals(macAddr)) && macAddr != null) {
			recvMac = macAddr;
			Log.i("push", "[DBHandler] recvMac : " + recvMac);

			Cursor c = selectDevice(recvMac);
			// selectDevice already moved to the first row; calling moveToFirst again just tells
			// whether any row exists.
			if (!c.moveToFirst()) {
				Log.i("push", "[PushMessageParser] : DB ERROR");
				if (c != null) {
					c.close();
				}
				return "";
			}

			dbMacIndex = c.getColumnIndexOrThrow("device_name");
			dbDeviceName = c.getString(dbMacIndex);

			Log.i("push", "[PushMessageParser] DeviceName : " + dbDeviceName);
			if (c != null) {
				c.close();
			}
		}
		return dbDeviceName;
	}

}
