/*
 * Keeps the index of cached files in an SQLite table named cache, one row per key with its file
 * location, byte size, last access time and life. Table creation and upgrades are handed to
 * TableCache when the helper first opens the database. Cacher adds, updates and deletes rows as
 * entries are written or dropped, and reads them back as Resource objects, by key or in bulk. The
 * read methods differ in how they report failure.
 */
package com.fendatra.cacher.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendatra.cacher.data.Resource;

import java.util.ArrayList;

public class CacheAdapter extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time the database opens.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "applicationcache";
	
	public CacheAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
        TableCache.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        TableCache.onUpgrade(database, oldVersion, newVersion);
	}
	
	/**
	 * insertOrThrow throws SQLException instead of returning -1, so a failed insert reaches the
	 * caller; on success it returns the new row id.
	 */
	public long addResource(Resource res) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = createResourceValues(res);

	    return db.insertOrThrow("cache", null, values);
	}
	
	/**
	 * Matches by key and returns the number of rows changed, which is 0 when no row has that key.
	 */
	public long updateResource(Resource res) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = createResourceValues(res);
		
	    return db.update("cache", values, "resource=?", new String[] {res.getResource()} );
	}
	
	/**
	 * Returns the number of rows deleted; an unknown key simply gives 0.
	 */
	public long deleteResource(String resource) {
		SQLiteDatabase db = this.getWritableDatabase();
	    return db.delete("cache", "resource=?", new String[] {resource} );
	}
	
	/**
	 * The numeric fields are put as decimal strings; the read methods fetch them back with
	 * getLong.
	 */
	private ContentValues createResourceValues(Resource res) {
		ContentValues values = new ContentValues();
	    values.put("resource", res.getResource());
	    values.put("life", String.valueOf(res.getLife()));
	    values.put("location", res.getLocation());
	    values.put("lastaccess", String.valueOf(res.getLastaccess()));
	    values.put("size", String.valueOf(res.getSize()));
	    return values;
	}
		
	/**
	 * Has no try block, so database errors propagate to the caller; an empty table gives an empty
	 * array.
	 */
	public Resource[] fetchAllCachedResources() {
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor mCursor = db.query(
	    		"cache",
	    		new String[] {
        			"resource",
        			"location",
        			"size",
        			"lastaccess",
        			"life",
        		},
	    		null, null, null, null, null);
	    
	    ArrayList<Resource> result = new ArrayList<Resource>();
	    
	    if (mCursor.moveToFirst()) {
		    do {
				Resource r = new Resource(
					mCursor.getString(mCursor.getColumnIndex("resource")),
					mCursor.getString(mCursor.getColumnIndex("location")),
					mCursor.getLong(mCursor.getColumnIndex("size")),
					mCursor.getLong(mCursor.getColumnIndex("lastaccess")),
					mCursor.getLong(mCursor.getColumnIndex("life"))
				);
				result.add(r);
		    } while (mCursor.moveToNext());
	    } 
	    mCursor.close();
	    Resource[] resources = new Resource[result.size()];
	    result.toArray(resources);
	    return resources;
	}
	
	/**
	 * Only the first matching row is read. No row and any exception both yield null, so a missing
	 * key and a failed query look the same to callers.
	 */
	public Resource getResource(String resource) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor mCursor = db.query(
		    		"cache",
		    		new String[] {
	        			"resource",
	        			"location",
	        			"size",
	        			"lastaccess",
	        			"life",
	        		},
		    		"resource=?", new String[] { resource }, null, null, null);
		    
		    Resource result = null;
		    if (mCursor.moveToFirst()) {
				result = new Resource(
					mCursor.getString(mCursor.getColumnIndex("resource")),
					mCursor.getString(mCursor.getColumnIndex("location")),
					mCursor.getLong(mCursor.getColumnIndex("size")),
					mCursor.getLong(mCursor.getColumnIndex("lastaccess")),
					mCursor.getLong(mCursor.getColumnIndex("life"))
				);
			} 
			mCursor.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Sums the recorded byte sizes of all rows, finding the column by the literal name SUM(size);
	 * any exception gives 0.
	 */
	public long getTotalSize() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor mCursor = db.query(
		    		"cache",
		    		new String[] { "SUM(size)" },
		    		null, null, null, null, null);
		    long result = 0l;
		    if (mCursor.moveToFirst()) {
				result = mCursor.getLong(mCursor.getColumnIndex("SUM(size)"));
			} 
			mCursor.close();
			return result;
		} catch (Exception ex) {
			return 0l;
		}
	}
	
	/**
	 * Returns an empty list for an empty table, but null if the query throws.
	 */
	public ArrayList<Resource> getResources() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor mCursor = db.query(
		    		"cache",
		    		new String[] {
	        			"resource",
	        			"location",
	        			"size",
	        			"lastaccess",
	        			"life",
	        		},
		    		null, null, null, null, null);
		    
		    ArrayList<Resource> result = new ArrayList<Resource>();
		    
		    if (mCursor.moveToFirst()) {
		    	 do {
					result.add(new Resource(
						mCursor.getString(mCursor.getColumnIndex("resource")),
						mCursor.getString(mCursor.getColumnIndex("location")),
						mCursor.getLong(mCursor.getColumnIndex("size")),
						mCursor.getLong(mCursor.getColumnIndex("lastaccess")),
						mCursor.getLong(mCursor.getColumnIndex("life"))
					));
			    } while (mCursor.moveToNext());
			}
			mCursor.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Removes every row; any exception is swallowed, so the caller gets no signal if the table was
	 * not cleared.
	 */
	public void clearCacheTable() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
		    db.delete("cache", null, null);
		} catch (Exception ex) {

		}
	}

}
