/*
 * Reads version-2 configuration blobs from fhis21.sqlite and parses them into FHISConfig objects,
 * found either by blob ID or by hex-encoded SSID. Creating the single instance subscribes a
 * receiver to provisioning events. After the first successful, non-startup completion, the
 * receiver checks that the config table exists, asks ProvisionManager for another update after a
 * delay if it does not, and unsubscribes. Both lookups decode each blob as UTF-8 and keep only
 * configs with at least one action. getVersion builds an identifier from the version table under
 * the shared LOCK.
 */
package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.event.EventCenter;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FhisV2DbHelper
{
	private final Context context;	
	/**
	 * Kept in a field so the same receiver object can be unsubscribed once the table check has
	 * run.
	 */
	private final ProvisionEventReceiver provisionReceiver = new ProvisionEventReceiver();
	
	private FhisV2SqliteHelper helper;                      // database helper
	private static FhisV2DbHelper	instance = null; 		// singleton instance  
	public static final Object LOCK = new Object();         // object used for synchronize database access
	
	private FhisV2DbHelper(Context context) 
	{
		this.context = context;
		helper = new FhisV2SqliteHelper(context);
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
	}
	
	/**
	 * Example: [3, 7] becomes "(3, 7)" and an empty list becomes "()".
	 */
	private String formatIdList(List<Long> ids)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		Iterator<Long> iter = ids.iterator();
		while (iter.hasNext())
		{
			sb.append(iter.next().toString());
			if (iter.hasNext())
				sb.append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
	
	private void scheduleDelayedUpdate()
	{
		// A new thread is started on each call; its Handler runs doUpdate once on that thread
		// after 5000 ms.
		HandlerThread thread = new HandlerThread("DelayedProfileUpdate");
		thread.start();
		new Handler(thread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message)
			{
				ProvisionManager.getInstance(context).doUpdate();
				return true;
			}
		}).sendEmptyMessageDelayed(0, 5000);
	}
	
	private boolean hasFhisTable(SQLiteDatabase database)
	{
		// DISTINCT on the exact table name leaves at most one row, so any count above zero means
		// the table exists.
		final String get_table_nematodes = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'fhis_v2_config'";

		Cursor cursor = database.rawQuery(get_table_nematodes, null);
		if (cursor != null)
		{
			int count = cursor.getCount();
			cursor.close();
			return count > 0;
		}
		
		return false;
	}
	
	/**
	 * Synchronized lazy creation; the first caller's context is kept and the event subscription
	 * happens only once.
	 */
	public synchronized static FhisV2DbHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new FhisV2DbHelper(context);
			
		return instance;
	}
	
	public void close()
	{
		if (helper != null)
			helper.close();
	}
	
	public List<FHISConfig> createConfigByID(List<Long> ids)
	{
		List<FHISConfig> configList = new ArrayList<FHISConfig>();		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FhisV2SqliteHelper.TABLE_NAME);
		
		// Example: ids [3, 7] select rows whose blob_id is 3 or 7; DISTINCT drops repeated blob
		// and ID pairs.
		String query = "select distinct " + FhisV2SqliteHelper.COLUMN_BLOB_VALUE + ", " +
										FhisV2SqliteHelper.COLUMN_BLOB_ID + " from " +
										FhisV2SqliteHelper.TABLE_NAME + " where " +
										FhisV2SqliteHelper.COLUMN_BLOB_ID + " " +
										"in " + formatIdList(ids);
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				try {
					//retrieve raw blob
					byte[] blob = cursor.getBlob(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_BLOB_VALUE));
					String stringBlob = new String(blob, "UTF-8");
					long id = cursor.getLong(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_BLOB_ID));
					
					// Source.ID marks the config as found by ID, as opposed to Source.SSID in
					// createConfigBySSID.
					FHISConfig config = FHISConfig.parseJson(id, stringBlob, FHISConfig.Source.ID);
					
					// A blob with no actions is logged and dropped; an exception on one row is
					// logged and the loop goes on to the next row.
					if (config.actionList.size() > 0) {
						JsonLog.ConnectionLog.info("SMC.FHIS2DBHelper", "Found blob through ID");
						configList.add(config);
					}
					else
						JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper","Found invalid blob for ", id);
				}
				catch (Exception ex)
				{
					JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper", ex.getMessage());
				}
			}
			
			cursor.close();
		}
		
		return configList;
	}
	
	public List<FHISConfig> createConfigBySSID(String ssid)
	{
		List<FHISConfig> configList = new ArrayList<FHISConfig>();	
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FhisV2SqliteHelper.TABLE_NAME);
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = builder.query(db,
								  	  new String[] { FhisV2SqliteHelper.COLUMN_BLOB_VALUE, FhisV2SqliteHelper.COLUMN_BLOB_ID }, 
								  	  FhisV2SqliteHelper.COLUMN_SSID + " like ?", 
								  	  new String[] { StringUtils.asciiToHex(ssid) },
								  	  null,
								  	  null, 
								  	  null);
	
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				try {
					//retrieve raw blob
					byte[] blob = cursor.getBlob(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_BLOB_VALUE));
					String stringBlob = new String(blob, "UTF-8");
					long id = cursor.getLong(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_BLOB_ID));
					
					// don't parse if a blob with this id was already parsed
					boolean found = false;
					// Several rows can share one blob; only the first row with a given blob_id is
					// parsed.
					for (FHISConfig config : configList)
					{
						if (config.blobId == id) {
							found = true;
							break;
						}
					}
					if (!found)
					{
						FHISConfig config = FHISConfig.parseJson(id, stringBlob, FHISConfig.Source.SSID);
						
						if (config.actionList.size() > 0) {
							JsonLog.ConnectionLog.info("SMC.FHIS2DBHelper", "Found blob through SSID");
							configList.add(config);
						}
						else {
							JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper","Found invalid blob for ", ssid);
						}
					}
				}
				catch (Exception ex)
				{
					JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper", ex.getMessage());
				}
			}
			
			cursor.close();
		}
		
		return configList;
	}
	
	/**
	 * Method gets the FHIS v2 version identifier. The result is "&fhisv2.1=" followed by
	 * <version_id><delimiter><version_number>
	 */
	public String getVersion()
	{
		// Defaults used when the version table has no rows, giving "&fhisv2.1=0.V0".
		String version = ".V";
		int versionID = 0;
		int versionNumber = 0;
		
		String sql = "select * from " + FhisV2SqliteHelper.TABLE_VERSION;
		Cursor cursor = null;
		synchronized (LOCK)
		{
			try 
			{
				SQLiteDatabase database = helper.getReadableDatabase();
				cursor = database.rawQuery(sql, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						versionID = cursor.getInt(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_ID));
						version = cursor.getString(cursor.getColumnIndex(FhisV2SqliteHelper.COLUMN_DELIMITER));
						versionNumber = cursor.getInt(cursor.getColumnIndex("version"));	
					}
					
					cursor.close();
				}
			}
			catch (Exception ex)
			{
				JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper", ex.getMessage());
			}
		}
		
		// Example: id 2, delimiter ".V" and version 40 give "&fhisv2.1=2.V40".
		return "&fhisv2.1=" + versionID + version + versionNumber;
	}
	
	private static class FhisV2SqliteHelper extends SQLiteOpenHelper 
	{
		/**
		 * onCreate and onUpgrade only log, so this helper creates and alters no tables itself.
		 */
		private static final int DATABASE_VERSION = 1;
		
		private static final String DATABASE_NAME = "fhis21.sqlite";
		public static final String TABLE_NAME = "fhis_v2_config";//Provisioned table
		public static final String TABLE_VERSION = "fhis_version"; //Version table
		
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_BLOB_VALUE = "blob_val";
		public static final String COLUMN_SSID = "ssid";
		public static final String COLUMN_BLOB_ID = "blob_id";
		public static final String COLUMN_DELIMITER = "delimiter";
		
		FhisV2SqliteHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) 
		{
			JsonLog.ConnectionLog.debug("SMC.FHIS2DBHelper", "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			JsonLog.ConnectionLog.info("SMC.FHIS2DBHelper", "onUpgrade");
		}
	}
	
	private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
	{
		@Override
		public void onEvent(OMProvisionEvent event)
		{
			// Only a completed, successful provisioning that did not happen at startup triggers
			// the check; other events are ignored and the receiver stays subscribed.
			if (event.getOperationState() == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && 
				event.getResult() == ProvisionManager.ProvisionResult.SUCCESS && 
				!event.isStartUp())
			{
				try {
					SQLiteDatabase database = helper.getReadableDatabase();
					if (!hasFhisTable(database))
					{
						JsonLog.ConnectionLog.info("SMC.FHIS2DBHelper", "FHIS2 Table not present after activation! Triggering delayed update");
						scheduleDelayedUpdate();
					} else
					{
						JsonLog.ConnectionLog.info("SMC.FHIS2DBHelper", "FHIS2 table present");
					}
					// Reached after either branch, so the check runs once. If getting the database
					// or running the query throws, the receiver stays subscribed and the next
					// qualifying event repeats the check.
					EventCenter.getInstance().unsubscribe(provisionReceiver);
				} 
				catch (Exception e)
				{
					JsonLog.ConnectionLog.error("SMC.FHIS2DBHelper", e.getMessage());
				}
			}
		}
	}

}
