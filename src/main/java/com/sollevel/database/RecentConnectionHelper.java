package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton store of recent Wi-Fi connection history, with an in-memory cache keyed by SSID, window,
 * BSSID list and errorsOnly in front of the "recent_connections" table.
 */
public class RecentConnectionHelper{
	private  RecentConnectionOpenHelper dbHelper;
	private static final String TAG = "OM.RecentConnectionHelper";
	private static RecentConnectionHelper instance;
	
	static final String table="recent_connections";
	
	/**
	 * The order of this array sets the bind positions in insertRecord, the select list in
	 * getClientHistory and the cursor indexes read back. The migrations also index into it.
	 */
	private static final String[] columnNames={ 
	                 "ssid",
	                 "timestamp",
	                 "dirId",	                 
	                 "systime" ,
	                 "bssid",
	                 "connectionstatus" ,
	                 "connectionstatuscode" ,
	                 "rtnstatus",	                 
	                 "latitude" ,
	                 "longitude" ,
	                 "connect_mode" ,
    	             "require_auth" ,
	                 "display" ,
	                 "active" ,
	                 "credstatus" 
	                 };
	
    private long lastClearTime = System.currentTimeMillis(); 
    private HashMap<String, List<RecentConnectionRecord>> cache = new HashMap<String, List<RecentConnectionRecord>>();
    /**
     * Compiled once and reused. It stays bound to the database handle that was open when it was
     * first compiled.
     */
    private SQLiteStatement insertStatement;
    
	private RecentConnectionHelper (Context ctx) {
		dbHelper = new RecentConnectionOpenHelper(ctx, "recent_connections.db", null,3);		
	}
	
	/**
	 * hoursAgoMillis
	 * @param hours
	 * @return the time in milliseconds 
	 */
	private long hoursAgoMillis(int hours)
	{
		// The long cast stops int overflow. Example: 2160 hours times 3,600,000 is about 7.8e9,
		// which is more than Integer.MAX_VALUE.
		return System.currentTimeMillis() - ((long) hours * 60 * 60 * 1000);
	}
	
	/**
	 * getCachedRecords
	 * @return a list of records that match the provided criteria from cache
	 */
	private List<RecentConnectionRecord> getCachedRecords(String key, List<String> bssids, long syst)
	{
		List<RecentConnectionRecord> recs = null;
		synchronized(cache)
		{
			// A copy of the cached list is filtered and returned, so the cache keeps its records.
			recs = cache.get(key);
			if (recs != null)
			{
				recs = new ArrayList<RecentConnectionRecord>(recs);
			}
			// An empty cached list is still returned, not null. A key that was cached with no
			// results will not hit the database again until the cache is cleared.
			if ((recs != null) && (recs.size() > 0))
			{
				Iterator<RecentConnectionRecord> it = recs.iterator();
				RecentConnectionRecord next;
				
				while (it.hasNext())
				{
					next = it.next();
					if ((next.getSysTime() < syst) || (!bssids.contains(next.getBssid())))
					{
						it.remove();
					}
				}
			}
		}
		
		return recs;		
	}
	
	private void cacheRecord(RecentConnectionRecord rcr)
	{
		// A new record outdates every cached read of its SSID; they are dropped so the next read
		// goes to the database.
		synchronized(cache)
		{
			cache.keySet().removeIf(key -> key.startsWith(rcr.getSsid() + "|"));
		}
	}
	
	/**
	 * cacheRecords
	 * @param key
	 * @param recs
	 * Adds the specified records to the cache and remove any older entries if needed
	 */
	private void cacheRecords(String key, List<RecentConnectionRecord> recs)
	{		
		synchronized(cache)
		{
			// Runs before the add, so a clear here drops older entries but keeps the records being
			// added.
			trimCache();

			List<RecentConnectionRecord> list = cache.get(key);
			// A null or empty list replaces what is cached for this key, which marks it as looked
			// up with no results.
			if ((list != null) && (recs != null) && (recs.size() > 0))
			{
				list.addAll(recs);
			}
			else
			{
				cache.put(key, recs);
			}
		}
	}
	
    private boolean insertRecord(RecentConnectionRecord r, int active)
    {
    	    	
    	boolean b = false;
    	
    	// add to cache
    	cacheRecord(r);
    
        try 
        {            
          if (insertStatement == null)
          {
        	  // Fifteen columns and fifteen placeholders. Both have to change together with
        	  // columnNames.
        	  String sql = String.format("insert into %s (%s,%s,%s ,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) values(?,?,?,?, ?,?,?,?, ?,?,?,? ,?,?,?)"
        		            ,table,
        		            columnNames[0],
	                        columnNames[1],
	                        columnNames[2],
	                        columnNames[3],
	                        columnNames[4], 
	                        columnNames[5],
	                        columnNames[6],
	                        columnNames[7], 
	                        columnNames[8], 
	                        columnNames[9], 
	                        columnNames[10], 
	                        columnNames[11], 
	                        columnNames[12], 
	                        columnNames[13], 
	                        columnNames[14]);	
        	  
        	  insertStatement = dbHelper.getWritableDatabase().compileStatement(sql);
          }
          
    	  /* execute insert */
        	
          insertStatement.bindString(1, StringUtils.null2Empty(r.getSsid()));
    	  insertStatement.bindString(2, StringUtils.null2Empty(r.getTimeStamp()));
    	  insertStatement.bindString(3, StringUtils.null2Empty(r.getDirId()));
    	  insertStatement.bindLong(4, r.getSysTime());
    	  insertStatement.bindString(5,StringUtils.null2Empty( r.getBssid()));
    	  insertStatement.bindLong(6, r.getConnectionStatus());
    	  insertStatement.bindLong(7, r.getConnectionStatusCode());
    	  insertStatement.bindDouble(8, r.getRtnStatus());
    	  insertStatement.bindDouble(9, r.getLatitude());
    	  insertStatement.bindDouble(10, r.getLongitude()); 
    	  insertStatement.bindLong(11, r.getConnect_mode());
    	  insertStatement.bindLong(12, r.getRequreAuth());    	  
    	  // Positions 13 and 14 are "display" and "active". Both receive the same active value.
    	  insertStatement.bindLong(13, active);
    	  insertStatement.bindLong(14, active);
    	  insertStatement.bindLong(15, r.getCredStatus()); 
    	  long rowId = insertStatement.executeInsert();
    	  Logger.i(TAG, "inserted client connection history record :",
          		            rowId,",ssid:",StringUtils.null2Empty(r.getSsid()),",BSSID:",StringUtils.null2Empty(r.getBssid()));    	  
          b = (rowId != -1);
        }
        catch (SQLiteException e)
        {
           Logger.e(TAG, e.getMessage());   
        } catch (Exception e)
        {
           Logger.e(TAG, e.getMessage());
        }
        return b;
    }

    /**
	 * columnList gets column names as String list
	 * @return column names by comma separated list
	 */
	
	private String columnList()
	{
		// Example: ["a", "b"] becomes "a, b" for use as a select list.
		String cl = Arrays.toString(columnNames);
		
		if (cl.startsWith("["))
		{
			cl = cl.replaceFirst("\\[", "");
		}
		
		if (cl.endsWith("]"))
		{
			cl = cl.replaceFirst("\\]", "");
		}
		
		return cl;
	}
	
	/**
	 * getClientHistory
	 * @param ssid
	 * @param bssids
	 * @param hours (number of hours to go back through history), if 0 provided, then get 90 days.
	 * @param errorsOnly true to return only records that required authentication
	 * @return List<RecentConnectionRecord> list of records in descending order of creation. will not be null
	 */
    public synchronized List<RecentConnectionRecord> getClientHistory(String ssid, List<String> bssids, int hours, boolean errorsOnly)
    {
    	
		List<RecentConnectionRecord> recs;

    	// check the in-memory cache first...
    	if (hours == 0) 
    	{	
    		// Zero means 2160 hours, which is 90 days.
    		hours = 90 * 24;
    	}
    	
       	long tsystime =  hoursAgoMillis(hours);
       	String key = ssid + "|" + hours + "|" + bssids + "|" + errorsOnly;
       	
    	recs = getCachedRecords(key, bssids, tsystime);
    	if (recs != null)
    	{
    		return recs;
    	}
    	
    	recs = new ArrayList<RecentConnectionRecord>();
    	
		// Both SSID and BSSID values are quoted with sqlEscapeString before being placed in the
		// SQL text. An empty bssids list produces "in ()".
		String escapedSsid = DatabaseUtils.sqlEscapeString(ssid);			
        
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i=1;i <= bssids.size();i++)
		{
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(bssids.get(i-1))));
			if (i != bssids.size() )
			{
				sb.append(",");
			}
		}
		sb.append(")");
		String sb2 = sb.toString();
		
    	try
        {
	    	StringBuilder sb3 = new StringBuilder();
	    	sb3.append("select distinct ");
	    	sb3.append(columnList());
	    	sb3.append(" from ");
	    	sb3.append(table);
	    	sb3.append(" where ");
	    	sb3.append("ssid = ");
	    	sb3.append(escapedSsid);
			
	    	sb3.append(" and bssid in ");
	    	sb3.append(sb2);
	    	sb3.append(" and systime >= ");
	    	sb3.append(tsystime);
	    	
	    	
	    	if (errorsOnly)
	    	{
	    		sb3.append(" and require_auth=1");
	    	}
	    	
	    	sb3.append(" order by systime desc");
	    	
	    	String sql = sb3.toString();	    	
	    	
    		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
    	
    		long st;
    		if(cursor != null )
    		{
    			while (cursor.moveToNext())
    			{
    				// Indexes follow the select order from columnList. Index 3 is systime, which
    				// is turned into the timestamp string in place of the stored text.
    				st = cursor.getLong(3);
    				String ts = StringUtils.getTimeSqlInUTC(st);    				
    				
    				RecentConnectionRecord r = new RecentConnectionRecord(cursor.getString(0), ts, cursor.getString(2), cursor.getString(4), cursor.getInt(5),cursor.getInt(6),
    									cursor.getDouble(8), cursor.getDouble(9), cursor.getInt(10), cursor.getInt(11), cursor.getInt(7), cursor.getInt(14), st);
    				recs.add(r);
    			}
    			cursor.close();
    		}    		
        }
        catch (SQLiteException e)
        {
          Logger.e(TAG, e.getMessage());
        }
    	
    	// cache for later calls
    	cacheRecords(key, recs);
		
		return recs;
    }
    
	/**
	 * @return the number of records, or 0 on error
	 */
	public int getRecordCount()
	{
		int count = 0;
		try
		{
			Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[]{"count(*)"}, null, null, null, null, null);
			if(cursor != null)
			{
			     count = (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
			     cursor.close();
			}
		}
		catch (SQLiteException e)
		{
		  count = 0;
          Logger.e(TAG, e.getMessage());
		}		
		return count;
	}
	
	/**
	 * purge
	 * @param maxSize prune the database to maxSize entries IF over the limit
	 */
	public void purge(int maxSize)
	{		
		// Not synchronized on this instance, so it can run alongside history reads and inserts.
		Cursor cursor;

		int totalRecords1 = 0;
		
		synchronized (cache)
		{
			cache.clear();
		}

		// 2160 days is about six years. The name does not match this value.
		long twoDaysAgo = daysAgoMillis(2160);
		
		Logger.i(TAG, String.format("Purging records older than timestamp %s", daysAgoSql(2160)));
		    
		try
	      {
			dbHelper.getWritableDatabase().execSQL("delete from recent_connections where systime < " + Long.toString(twoDaysAgo));			
			dbHelper.getWritableDatabase().execSQL("vacuum");
	      }
	      catch (Exception e)
	      {
	    	  Logger.e(TAG, e.getMessage());
	      }
		
		// Then get the current number of entries...
		totalRecords1 = getRecordCount();			
		
		if (totalRecords1 > maxSize)
		{
			// This can throw an SQLiteException if the db is corrupted:
			String[] cols = { "systime" };
			// With rows in systime order, the last row in the first maxSize rows gives the cutoff
			// systime. Rows that share that systime are kept, so the count can end up above
			// maxSize.
			cursor = dbHelper.getReadableDatabase().query(false, table, cols, null, null, null, null,
					"systime desc", Integer.toString(maxSize));

			if ((cursor != null) && cursor.moveToLast())
			{
				long oldestMillis = cursor.getLong(0);
				try 
				{
		            dbHelper.getWritableDatabase().execSQL("delete from recent_connections where systime < " + Long.toString(oldestMillis));
		            dbHelper.getWritableDatabase().execSQL("vacuum");
		        }
		        catch (Exception e)
		        {
		        	Logger.e(TAG, e.getMessage());
		        }
				finally
				{
					if (cursor != null)
					{
					   cursor.close();
					   cursor = null;
					}
				}
				int totalRecords2 = getRecordCount();
				
				Logger.i(TAG, String.format("purge: records before/after %d/%d", totalRecords1, totalRecords2));							
			}
			else
			{
				Logger.e(TAG, "Unable to purge records");
			}
		}
		else
		{
			Logger.i(TAG, String.format("%d entries, skipping purge", totalRecords1));
		}
	}
	
	public synchronized void recordRecentConnection(RecentConnectionRecord r, int active)
	{
		insertRecord(r, active);
	}
	
	// gets the datetime of the given number of days ago in UTC format
	private String daysAgoSql(int days)
	{
		  long daysInMillis = 0;
		  
		  daysInMillis = (days * 24L * 60 * 60 * 1000);
		  daysInMillis = System.currentTimeMillis() - daysInMillis;

		  return StringUtils.getTimeSqlInUTC(daysInMillis);
	}

	private long daysAgoMillis(int days)
	{
		  long daysInMillis = 0;
		  
		  daysInMillis = (days * 24L * 60 * 60 * 1000);
		  daysInMillis = System.currentTimeMillis() - daysInMillis;

		  return daysInMillis;
	}
	
	/*
	 * the cache expires when the max time since last clear has passed
	 */
	private boolean isCacheExpired()
	{
		// Measured from the last clear, not from when entries were added.
		long MAX_TIME = 2 * 60 * 60 * 1000 ;  // 2 hours
		return ((System.currentTimeMillis() - lastClearTime) > MAX_TIME);
	}
	
	/*
	 * clears the cache when it holds too many items or has expired
	 */
	private void trimCache()
	{	
		int cacheItems = 0;
		Collection<List<RecentConnectionRecord>> values = cache.values();
		
		// Count the cache entries
		Iterator<List<RecentConnectionRecord>> it = values.iterator();
		
		while (it.hasNext() == true)
		{
			List<RecentConnectionRecord> list = it.next();
			cacheItems += list.size();
		}
		
		// Once 200 records are counted in total, or two hours have passed, the whole cache is
		// emptied rather than trimmed.
		if ((cacheItems >= 200) || (isCacheExpired()))
		{
			lastClearTime = System.currentTimeMillis();
			cache.clear();		
		}
	}

	public static synchronized RecentConnectionHelper getInstance(Context ctx){
		if(instance==null) instance=new RecentConnectionHelper(ctx);
		return instance;
	}
	
	private static class RecentConnectionOpenHelper extends SQLiteOpenHelper
	{
		public RecentConnectionOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		// migrates the table from database version 1
		private void migrateFromVersion1(SQLiteDatabase db)
		{
			Logger.i(TAG, new Object[] { "Migarting from version 1" });

			try
			{
				// The old table is renamed so onCreate can build the current schema, and then the
				// rows are copied across.
				db.execSQL("alter table " + table + " rename to " + table
						+ "_bk");
			}
			catch (SQLiteException ex)
			{
				Logger.e(TAG, ex.getMessage());
			}
			onCreate(db);
			try
			{
				// add dummy credStatus - 1
				db.execSQL(String
						.format("insert into %s ( %s,%s,%s,%s,%s,%s ,%s,%s,%s) select %s,%s,%s,%s,1,0,1,1, %s from %s",
								table, columnNames[0], columnNames[1],
								columnNames[2], columnNames[3], columnNames[5],
								columnNames[7], columnNames[12],
								columnNames[13], columnNames[14],
								columnNames[0], columnNames[1], columnNames[2],
								columnNames[3], -1, table + "_bk"));
				db.execSQL("drop table " + table + "_bk");
			}
			catch (SQLiteException ex)
			{
				Logger.e(TAG, ex.getMessage());
			}
		}

		// migrates the table from database version 2
	    private void migrateFromVersion2(SQLiteDatabase db)
		{
			Logger.i(TAG, new Object[] { "Migarting from version 2" });

			try
			{
				db.execSQL("alter table " + table + " rename to " + table
						+ "_bk");
			}
			catch (SQLiteException ex)
			{
				Logger.e(TAG, ex.getMessage());
			}
			onCreate(db);
			try
			{
				// add dummy credStatus - 1
				db.execSQL(String.format("insert into %s select *, %s from %s", table, -1, table + "_bk"));
				db.execSQL("drop table " + table + "_bk");
			}
			catch (SQLiteException ex)
			{
				Logger.e(TAG, ex.getMessage());
			}
		}

	    @Override
	    public void onCreate(SQLiteDatabase db)
		{
			Logger.i(TAG, "Creating Table ", table);
			try
			{
				String createTableStmt = "create table  " + table + " (id integer primary key autoincrement,  ssid text,  timestamp text,  dirId text ,"
						 + " systime long , bssid text , connectionstatus integer , connectionstatuscode integer , rtnstatus integer , latitude real , longitude real , connect_mode integer , "
						 + " require_auth integer , display integer , active integer , credstatus integer )";
				db.execSQL(createTableStmt);
			}
			catch (SQLiteException ex)
			{
				Logger.e(TAG, ex.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only one step runs per upgrade. Any other version drops the table and recreates it,
			// which loses all history.
			switch (oldVersion)
			{
			case 1:
				migrateFromVersion1(db);
				break;
			case 2:
				migrateFromVersion2(db);
				break;	
			default:
				try
				{
					db.execSQL("drop table " + table);
					onCreate(db);
				}
				catch (SQLiteException ex)
				{
					Logger.e(TAG, ex.getMessage());
				}
					break;
				
			}
		}

	}

}
