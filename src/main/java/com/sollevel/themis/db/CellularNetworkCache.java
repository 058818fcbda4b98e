/*
 * Caches each cell's response JSON for one hour, keyed by the cell's unique id, both in a SQLite
 * table and in an in-memory map that mirrors the rows already read or written. A lookup tries
 * memory first and, on a miss, loads the row from the database into memory and checks again. add
 * replaces any existing row, and performCacheMaintenance clears memory and deletes expired rows.
 * createTable must run on a database before the other methods use it.
 */
package com.sollevel.themis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkResponse;
import com.sollevel.util.Logger;

import java.util.LinkedHashMap;

public class CellularNetworkCache {

	/**
	 * Maps an id to its entry; it is filled by add and by database reads, emptied by maintenance,
	 * and its entries are checked for expiry only when read.
	 */
	private LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>();

	/**
	 * Removes both the row and the memory entry; if the delete fails, the error is logged and the
	 * memory entry is still removed.
	 */
	private synchronized void deleteEntry(SQLiteDatabase db, CellularNetwork network) {
		String id = network.getUniqueId();
		try {
			String whereClause = String.format("%s =?", COL_ID);
			db.delete(CELLULAR_CACHE_TABLE, whereClause, new String[] { id });
		} catch (Exception e) {
			Logger.error(TAG, "Could not delete data from cellular networks cache id = ", id);
		}
		entries.remove(id);
	}

	private void putInLocalCache(CellularNetwork network, String content, long timestamp) {
		CacheEntry entry = new CacheEntry(timestamp, content);
		entries.put(network.getUniqueId(), entry);
	}

	/**
	 * Null responses are ignored. Expiry is one hour from now, so a call at time t ms stores t +
	 * 3,600,000.
	 */
	public synchronized void add(SQLiteDatabase db, CellularNetworkResponse response) {
		if (response == null) return;
		CellularNetwork network = response.cellularNetwork;
		String id = network.getUniqueId();
		try {
			Logger.debug(TAG, "Adding data for cellular network ", id);
			String content = response.toJsonString();
        	long timestamp = System.currentTimeMillis() + TTL_1_HOUR;
        	// Deleting first lets the insert succeed despite the primary key on id.
        	deleteEntry(db, network);
        	ContentValues values = new ContentValues();

			values.put(COL_ID, id);
			values.put(COL_RESPONSE, content);
			values.put(COL_EXPIRY_TIME, timestamp);

			long newRowId = db.insert(CELLULAR_CACHE_TABLE, null, values);
			// The memory entry is written whatever the insert result is.
			putInLocalCache(network, content, timestamp);
			if (newRowId == -1) {
				Logger.info(TAG,String.format("Failed to add %s data to cellular networks cache", id));
			} else {
				Logger.debug(TAG,String.format("Added data for cellular %s => %s", id, content));
			}
		} catch (Exception e) {
			Logger.error(TAG,"Could not add %s data to networks cache ", id);
		}
	}

	public void createTable(SQLiteDatabase db) {
		String createQuery = "CREATE TABLE IF NOT EXISTS " + CELLULAR_CACHE_TABLE
		+ "(" + 
			COL_ID + " TEXT PRIMARY KEY," +				
			COL_RESPONSE + " TEXT NOT NULL," +
			COL_EXPIRY_TIME + " INTEGER NOT NULL" +
		")";
		db.execSQL(createQuery);
	}

	/**
	 * When allowExpired is true, an entry past its expiry is still returned; otherwise an expired
	 * entry gives null even though it is present.
	 */
	public synchronized CellularNetworkResponse getResponse(SQLiteDatabase db, CellularNetwork network, boolean allowExpired) {

		CellularNetworkResponse response = getResponseFromLocalCache(network, allowExpired);
		if (response != null) {
			return response;
		}

		Cursor cursor = null;
		try {
			String id = network.getUniqueId();
			String whereClause = String.format("%s = ?", COL_ID);
			
			cursor = db.query(CELLULAR_CACHE_TABLE,
					new String[] { COL_ID, COL_RESPONSE, COL_EXPIRY_TIME },
					whereClause, new String[] { id }, null, null, null);
			
			// The id is the primary key, so at most one row matches.
			while (cursor.moveToNext()){
				String cellularNetworkId = cursor.getString(0);
				putInLocalCache(network, cursor.getString(1), cursor.getLong(2));
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		response = getResponseFromLocalCache(network, allowExpired);
		if (response != null) {
			Logger.info(TAG,String.format("Cached response for cellular network %s => %s",
					network.getUniqueId(), response.toJsonString()));
		}
		return response;
	}
	
	/**
	 * The stored JSON is parsed on every call, so each call returns a new response object. The
	 * result is null when the id is absent, when the entry is expired and allowExpired is false,
	 * or when the JSON cannot be parsed.
	 */
	public CellularNetworkResponse getResponseFromLocalCache(CellularNetwork network, boolean allowExpired) {
		CacheEntry entry = entries.get(network.getUniqueId());
		// The returned response's cell comes from the stored JSON, not from the network argument.
		CellularNetworkResponse response = (entry != null) ? CellularNetworkResponse.parseJson(entry.response) : null;
		if (allowExpired || (entry != null && entry.expiryTime > System.currentTimeMillis())) {
			return response;
		}
		return null;
	}

	/**
	 * Rows whose expiry time equals now also count as expired. Because memory is cleared first,
	 * later reads reload the surviving rows from the database.
	 */
	public void performCacheMaintenance(SQLiteDatabase db) {
		entries.clear();
	    long now = System.currentTimeMillis();

	    try {
	        String whereClause = String.format("%s <=?", COL_EXPIRY_TIME);
	        int deleted = db.delete(CELLULAR_CACHE_TABLE, whereClause, new String[] {Long.toString(now)});
	        Logger.info(TAG, "Deleted expired rows, count = ", deleted);
	    } catch (Exception e) {
	    	Logger.error(TAG,"Could not delete expired data from cellular networks cache");
	    }
	}
	
	private final static String TAG = "OM.Themis.Cellular.CNCacheManager";
	private final static String COL_ID = "id";
	private final static String COL_RESPONSE = "response";
	private final static String COL_EXPIRY_TIME = "expiry_time";
	private final static String CELLULAR_CACHE_TABLE = "cellular_networks_cache";
	/**
	 * One hour in milliseconds: 3600 * 1000 = 3,600,000, which fits in int arithmetic before
	 * widening.
	 */
	private final static long TTL_1_HOUR = 3600 * 1000;
}
