package com.fendatra.cacher.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the table "cache", one row per cached resource.
 */
public class TableCache {

	private static final String CREATE = "CREATE TABLE cache ("
			+ "resource TEXT PRIMARY KEY, "
			+ "location TEXT NOT NULL, "
			+ "size INTEGER, "
			+ "lastaccess INTEGER, "
			+ "life INTEGER)";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}

	/**
	 * The cached contents can be fetched again, so an upgrade starts from an empty table.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cache");
		onCreate(db);
	}
}
