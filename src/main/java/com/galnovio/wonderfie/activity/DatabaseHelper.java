/*
 * Hands out a single lazily opened SQLite database named local.db and offers static helpers to
 * test for a table and to release SQLite's memory.
 */
package com.galnovio.wonderfie.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

public class DatabaseHelper {
	
	private SQLiteDatabase database;
	
	/**
	 * Loading this holder on the first getInstance call creates the singleton once, lazily,
	 * without locking.
	 */
	private static class InstanceHolder {
		private static final DatabaseHelper INSTANCE = new DatabaseHelper(); 
	}
	
	private DatabaseHelper() {}

	public static DatabaseHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static boolean hasTable(SQLiteDatabase db, String tableName) {
		boolean result = false;

		// Counts sqlite_master rows of type table with that exact name; a count above zero means
		// it exists.
		Cursor tableCursorName = db.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name=?", new String[]{String.valueOf(tableName)});
		
		if (tableCursorName != null) {
			if (tableCursorName.moveToFirst() && tableCursorName.getInt(0) > 0) {
				Logger.info(DatabaseHelper.class, "has table:" + tableName);
				result = true;
			}

			tableCursorName.close();
		}

		if (!result)
			Logger.info(DatabaseHelper.class, "no table:" + tableName);

		return result;
	}
	
	public static int releaseMemory() {
		return SQLiteDatabase.releaseMemory();
	}

	/**
	 * Synchronized so two threads calling first do not both open the file.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			database = WFApp
				.getInstance().openOrCreateDatabase("local.db", 0, null);
		}
		return database;
	}

}
