/*
 * Creates UserAccount.db at schema version 1 with its single DEVICE table the first time the
 * database is opened. onUpgrade does nothing, so raising the version would keep the old table as
 * it is.
 */
package com.tordetec.nguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "UserAccount.db", null, 1);
	}

	public void onCreate(SQLiteDatabase _db) {
		String sql;
		sql = "CREATE TABLE DEVICE(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "device_name TEXT, " + "name TEXT," + "addr TEXT, "
				+ "port INTEGER, " + "site_id TEXT, " + "site_pw TEXT, "
				+ "ch INTEGER, " + "mac TEXT, " + "push INTEGER" + ");";
		_db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
