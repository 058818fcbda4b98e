/*
 * Reads per-network configuration from the fhis.sqlite database and turns its JSON into FhisData
 * lookups. getFhisData picks one config row for an SSID and passes it through parseBlob to
 * parseFhisData. That parser fills a regex-to-actionID map from the footprints array and an
 * actionID-to-FhisAction map from the actions array. getVersion reads the first row of the version
 * table into a short identifier string. Both reads go through one process-wide instance and hold
 * the shared LOCK while using the database.
 */
package com.sollevel.auth.fhis.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sollevel.jsonlog.JsonLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhisDbHelper
{
	private static FhisDbHelper	mInstance = null; 		// singleton instance  
	private FhisSqliteHelper    mDBHelper;              // database helper - open/close and access via this handle.
	public static final Object LOCK = new Object();     // object used for synchronize database access
	
	private FhisDbHelper(Context context) 
	{
		mDBHelper = new FhisSqliteHelper(context);
	}
	
	/**
	 * This parse function parses "footprints" and "actions" from the blob. 
	 */
	private FhisData parseFhisData(String data)
	{
		FhisData fhisData = new FhisData();
		String footprint_tag = "footprints";
		String regex_tag = "regex";
		String actionid_tag = "actionid";
		String actions_tag = "actions";
		String id_tag = "id";
		String type_tag = "actionType";
		String action_tag = "action";
		String response_tag = "response";
		String respregex_tag = "respregex";
		String method_tag = "method";
		
		try
		{
			// A JSONException from here or from any getter below jumps to the catch, which returns
			// the FhisData filled so far; a missing actions array therefore still leaves the
			// footprints in place.
			JSONObject root = new JSONObject(data);
			
			JSONArray footprints = root.getJSONArray(footprint_tag);
			if (footprints != null)
			{
				for (int i = 0; i < footprints.length(); i++)
				{
					JSONObject footprint = footprints.getJSONObject(i);
					if (footprint != null)
					{
						// "footprints": [
                        // {"id": "00000D","regex":"\\,\\s?\\\"id\\\":\\\"(\\{.*?\\})\\\"", "actionid":"A00003"},
			            // ]
						String regex = footprint.getString(regex_tag);
						// getString throws when regex or actionid is absent; addRegexData keeps
						// the first actionID for a repeated regex.
						String actionId = footprint.getString(actionid_tag);
						fhisData.addRegexData(regex, actionId);							
					}
				}
			}
			
			JSONArray actions = root.getJSONArray(actions_tag);
			if (actions != null)
			{
				for (int i = 0; i < actions.length(); i++)
				{
					String id = null;
					FhisAction action = null;
					JSONObject action_object = actions.getJSONObject(i);
					if (action_object != null)
					{
						//            "actions": [
						//              {
						//                 "id": "A00001",
						//                 "actionType": "get",
						//                 "action": "...",
						//                 "response": {
						//                              "type": "regex",
						//                              "regex": "\\,\\s?\\\"thetext\\\":\\\"(...)",
						//                              "success": "A00002"
						//                    }
						//              }
						//             ]
						id = action_object.getString(id_tag);
						String type = action_object.getString(type_tag);
						String action_url = action_object.getString(action_tag);
						FhisActionResponse response = null;
						// optJSONObject returns null for a missing response, which leaves response
						// null in the FhisAction.
						JSONObject response_object = action_object.optJSONObject(response_tag);
						if (response_object != null)
						{
							String response_type = response_object.getString("type");
							String response_regex = response_object.getString(regex_tag);
							// optString yields an empty string for absent keys, hence the length
							// checks below rather than only null checks.
							String response_success_actionID = response_object.optString("success");
							String response_failure_actionID = response_object.optString("failure");
							
							if ((response_success_actionID == null || response_success_actionID.length() == 0) &&
								(response_failure_actionID == null || response_failure_actionID.length() == 0))
							{
								// shoudl have at least one actionID
								JsonLog.ConnectionLog.error("SMC.FHISDBHelper", "No actionID for both success and failure! Something is wrong with the FHISDB!");
								// This discards every footprint and action already parsed;
								// parseBlob passes the null on to getFhisData.
								return null;
							}
							response = new FhisActionResponse(response_type, response_regex, response_success_actionID, response_failure_actionID);	
						}
	         
						String method = action_object.optString(method_tag);
						String respregex = action_object.optString(respregex_tag);
						
						action = new FhisAction(type, action_url, response, method, respregex);	
					}
					// addActionData ignores a null id and keeps the first action stored for a
					// repeated id.
					fhisData.addActionData(id, action);
				}
			}
		}
		catch (JSONException ex)
		{
			JsonLog.ConnectionLog.error("SMC.FHISDBHelper", "JSONException:  parseFHISJsonBlob(data = ", data, ")");
		}
		
		return fhisData;
	}
	
	/**
	 * Parse the Fhis data from the blob
	 */
	private FhisData parseBlob(String data)
	{
		FhisData result = null;
		
		// A null column value skips parsing and yields null.
		if (data != null)
		{
			JsonLog.ConnectionLog.debug("SMC.FHISDBHelper", "blob=", data);
			result = parseFhisData(data);
		}
		
		return result;
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance; the context from the first
	 * call is the one kept.
	 */
	public synchronized static FhisDbHelper getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new FhisDbHelper(context);
			
		return mInstance;
	}
	
	/**
	 * Close the database 
	 * */
	public void close()
	{
		if (mDBHelper != null)
			mDBHelper.close();
	}
	
	/**
	 * 
	 * @param ssid user connected network SSID 
	 * @return FHIS data 
	 */
	public FhisData getFhisData(String ssid)
	{
		FhisData jsFhisData = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// LOCK is public and is also held by getVersion, so reads through this helper are
		// serialized.
		synchronized (LOCK)
		{
			try 
			{
				db = mDBHelper.getReadableDatabase();	
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables(FhisSqliteHelper.TABLE_NAME);
				String[] projectionIn = { FhisSqliteHelper.COLUMN_CONFIG};
				// Example: for ssid "Cafe", rows with level 0, 1 and 2 qualify and a level 3 row
				// does not; sorting by level descending puts the level 2 row first.
				String selection = FhisSqliteHelper.COLUMN_SSID + " = ? AND " + FhisSqliteHelper.COLUMN_LEVEL + " <= ?";
				String[] selectionArgs = { ssid, String.valueOf(2) };
				String sortOrder = FhisSqliteHelper.COLUMN_LEVEL + " DESC";
				cursor = builder.query(db, 
						               projectionIn, 
						               selection, 
						               selectionArgs, 
						               null, 
						               null, 
						               sortOrder);
	
				if (cursor != null)
				{
					// Only the first row is parsed, so the highest qualifying level wins and other
					// rows are ignored.
					if (cursor.moveToFirst())
					{
						String config = cursor.getString(cursor.getColumnIndex(FhisSqliteHelper.COLUMN_CONFIG));
						jsFhisData = parseBlob(config);
						// Keeps the JSON text alongside the parsed maps, available through
						// getRawData.
						jsFhisData.setRawData(config);
						JsonLog.ConnectionLog.debug("SMC.FHISDBHelper", "jsFhisData=", jsFhisData.toString());
					}
					cursor.close();
				}
			}
			catch (Exception ex)
			{
				// Any failure is logged as a warning; the method then returns whatever jsFhisData
				// holds, which is null if no row was parsed.
				String message = ex.getMessage();
				JsonLog.ConnectionLog.warning("SMC.FHISDBHelper", message);
			}
		} // synchronized
        
		return jsFhisData;
	}
	
	/**
	* Method gets the FHIS version from fhis_version table in the FHIS database.
	* The version string is formated as follows:   &fhisv2=<version_id><delimiter><version_number>
	* @return formated FHIS string version
	*/
	public String getVersion()
	{
		// Defaults used when the version table has no rows, giving "&fhisv2=0.V0".
		String version = ".V";
		int versionID = 0;
		int versionNumber = 0;
		
		String sql = "select * from " + FhisSqliteHelper.TABLE_VERSION;
		Cursor cursor = null;
		synchronized (LOCK)
		{
			try 
			{
				SQLiteDatabase database = mDBHelper.getReadableDatabase();
				cursor = database.rawQuery(sql, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						versionID = cursor.getInt(cursor.getColumnIndex(FhisSqliteHelper.COLUMN_ID));
						version = cursor.getString(cursor.getColumnIndex(FhisSqliteHelper.COLUMN_DELIMITER));
						versionNumber = cursor.getInt(cursor.getColumnIndex("version"));	
					}
					
					cursor.close();
				}
			}
			catch (Exception ex)
			{
				JsonLog.ConnectionLog.error("SMC.FHISDBHelper", ex.getMessage());
			}
		}
		
		// Example: id 3, delimiter ".V" and version 12 give "&fhisv2=3.V12".
		return "&fhisv2=" + versionID + version + versionNumber;
	}
	
	/**
	 * Opens fhis.sqlite at schema version 1; onCreate and onUpgrade only log, so this helper
	 * creates and alters no tables itself.
	 */
	private static class FhisSqliteHelper extends SQLiteOpenHelper 
	{
		private static final int DATABASE_VERSION = 1;
		
		private static final String DATABASE_NAME = "fhis.sqlite";
		public static final String TABLE_NAME = "fhis_config";//Provisioned table
		public static final String TABLE_VERSION = "fhis_version"; //Version table
		
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_LEVEL = "level";
		public static final String COLUMN_CONFIG = "config";
		public static final String COLUMN_SSID = "ssid";
		public static final String COLUMN_DELIMITER = "delimiter";
		
		FhisSqliteHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			JsonLog.ConnectionLog.debug("SMC.FHISDBHelper", "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			JsonLog.ConnectionLog.info("SMC.FHISDBHelper", "onUpgrade");
		}
	}
}
