/*
 * Keeps one process-wide helper for the SQLite database named data, at schema version 2. The first
 * getInstance call opens the writable connection, and later calls reuse both the helper and the
 * connection whatever context they pass. onCreate builds the Server table keyed by Name, and
 * onUpgrade adds the MagicIP column to version-1 databases.
 */
package com.belrebex.catcheye;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager extends SQLiteOpenHelper {
	private static DbManager _dbManager;
	private static SQLiteDatabase _db;
	
	public static final DbManager getInstance(Context context) {
		if(_dbManager == null) {
			_dbManager = new DbManager(context);
			_db = _dbManager.getWritableDatabase();
		}
		
		return _dbManager;
	}
	
	public SQLiteDatabase getDatabase() {
		return _db;
	}
	
	DbManager(Context context) {
		super(context, "data", null, 2);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Server (Name NOT NULL PRIMARY KEY, Host NOT NULL, Port NOT NULL, User, Pass, Type, MagicIP NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE server ADD MagicIP TEXT;");
		}
	}

}
