/*
 * Keeps the blacklisted networks that need manual login in two SQLite files, blnwrk_a.db and
 * blnwrk_b.db. A user-preference flag makes one file the query side, served by getInstance, and
 * the other the update side, served by getUpdateInstance. loadBlacklistNetworkRecords empties the
 * update side and has BlacklistParser read every blacklist file into it. swapInstances then closes
 * both helpers and flips the flag, so the next getInstance opens the freshly loaded file. select
 * answers lookups by SSID, filterAction and filter, then matches the MAC row by row.
 */
package com.sollevel.data.ManualLogin;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.data.BlacklistParser;
import com.sollevel.data.CMPolicyXmlParser;
import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Database helper class for the Manual Login blacklist network database
 */
public class ManualLoginNetworkHelper
{
	static {
		new PolicyFileName("GlobalCMPolicy", "XML".toLowerCase(Locale.US));
		// reading this field makes sure CMPolicyXmlParser is initialized
		PolicyFileName cmPolicyFileInfo = CMPolicyXmlParser.policyFileName;
	}

	/**
	 * Opener for the single database file picked in the constructor; stays null if that
	 * construction threw.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Compiled on the first insert and reused by every later insert on this helper; released by
	 * close().
	 */
	private SQLiteStatement insertStatement;
	/**
	 * Query-side helper; swapInstances resets it to null so the next getInstance reopens the other
	 * file.
	 */
	private static ManualLoginNetworkHelper instance;
	private static ManualLoginNetworkHelper updateInstance;
	/**
	 * Last context passed to either getter; loadBlacklistNetworkRecords uses it to locate the
	 * blacklist files.
	 */
	private static Context applicationContext;
	/**
	 * Order matters: select reads index 0 as the SSID and index 1 as the MAC.
	 */
	private String[] blacklistColumns = {"ssid", "mac", "filterAction", "filter"};

	/**
	 * Example: with the flag true, the query file is blnwrk_a.db and the update file is
	 * blnwrk_b.db, so useUpdateDbFile=true opens blnwrk_b.db.
	 */
	private ManualLoginNetworkHelper(Context context, boolean useUpdateDbFile)
	{
		boolean isUsingBlNwrkDbA = UserPreferences.getInstance(context).isUsingBlacklistDbA();
		String queryDbId = isUsingBlNwrkDbA ? "blnwrk_a.db" : "blnwrk_b.db";
		String updateDbId = !isUsingBlNwrkDbA ? "blnwrk_a.db" : "blnwrk_b.db";

		Logger.info("OM.ManualLoginNetworkHelper", new Object[] { String.format("query=%s update=%s", queryDbId, updateDbId) });

		String dbId = useUpdateDbFile ? updateDbId : queryDbId;

		try {
			// Version 1 is passed, so onCreate builds the table the first time a file is opened.
			dbHelper = new DatabaseHelper(context, dbId, null, 1);
		} catch (Exception e) {
			Logger.warn("OM.ManualLoginNetworkHelper", e.getMessage());
		}
	}

	/**
	 * bindString rejects null, so a missing value is stored as an empty string instead.
	 */
	private String nullToEmpty(String s)
	{
		return (s == null ? "" : s);
	}

	/**
	 * Logs a failed close instead of throwing, so the finally block in the loader cannot replace
	 * its result.
	 */
	private static void closeQuietly(InputStream in)
	{
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Logger.error("OM.ManualLoginNetworkHelper", "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * The helper is created once and keeps the file chosen then until swapInstances clears it,
	 * even though each call replaces applicationContext.
	 */
	public static synchronized ManualLoginNetworkHelper getInstance(Context context)
	{
		if (instance == null) {
			instance = new ManualLoginNetworkHelper(context, false);
		}
		applicationContext = context;
		return instance;
	}

	public static synchronized ManualLoginNetworkHelper getUpdateInstance(Context context)
	{
		if (updateInstance == null) {
			updateInstance = new ManualLoginNetworkHelper(context, true);
		}
		applicationContext = context;
		return updateInstance;
	}

	/**
	 * Parses each blacklist network file and saves its records in the local
	 * SQLite db file.
	 *
	 * @return true if success, false otherwise.
	 */
	public static boolean loadBlacklistNetworkRecords(Context context)
	{
		// query the list of blacklist network files
		ArrayList<String> filepathList = new ArrayList<>();

		try {
			// Without a valid update config nothing is touched and false is returned.
			if (!Config.getUpdateInstance(context).isValid()) {
				Logger.error("OM.ManualLoginNetworkHelper", "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}

			ManualLoginNetworkHelper mlnh = getUpdateInstance(context);
			// Clears the update file first, so records from the previous load cannot survive into
			// the new one.
			mlnh.delete();

			BlacklistParser blp = new BlacklistParser(mlnh);

			// applicationContext was set by getUpdateInstance just above, so it is the context
			// passed in.
			filepathList = BlacklistParser.getBlacklistNetworkFile(applicationContext, false);

			for (int i = 0; i < filepathList.size(); i++) {
				FileInputStream fileInpStream = null;
				try {
					fileInpStream = new FileInputStream(filepathList.get(i));
					blp.readXML(fileInpStream);
				} catch (Exception e) {
					Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
					// The first file that fails ends the load with false, leaving the update file
					// only partly filled.
					return false;
				} finally {
					closeQuietly(fileInpStream);
				}
			}

		} catch (Exception e) {
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Call this only after a load has finished, because it turns the update file into the query
	 * file. Both helpers are closed and nulled, so each getter opens the other file on its next
	 * call.
	 */
	public static synchronized void swapInstances(Context context)
	{
		if (instance != null) {
			instance.close();
		}

		if (updateInstance != null) {
			updateInstance.close();
		}

		instance = null;
		updateInstance = null;
		UserPreferences.getInstance(context).setUsingBlacklistDbA(!UserPreferences.getInstance(context).isUsingBlacklistDbA());
		Logger.info("OM.ManualLoginNetworkHelper", new Object[] { "swapInstances: isUsingBlNwrkDbA="
				+ UserPreferences.getInstance(context).isUsingBlacklistDbA() });
	}

	/**
	 * Standard Android transaction: endTransaction commits only if setTransactionSuccessful ran
	 * after beginTransaction, otherwise it rolls back.
	 */
	public void beginTransaction()
	{
		dbHelper.getWritableDatabase().beginTransaction();
	}

	public void close()
	{
		if (insertStatement != null) {
			insertStatement.close();
		}

		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Removes every row, then vacuums to shrink the file; failures are only logged.
	 */
	public void delete()
	{
		try {
			dbHelper.getWritableDatabase().execSQL("delete from blacklist_network");
			dbHelper.getWritableDatabase().execSQL("vacuum");
		} catch (Exception e) {
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
		}
	}

	public void endTransaction()
	{
		dbHelper.getWritableDatabase().endTransaction();
	}

	/**
	 * Returns false only on an SQLiteException; the single compiled statement is rebound for each
	 * row.
	 */
	public boolean insert(String ssid, String mac, String filterAction, String filter)
	{
		boolean ret = true;

		try {
			if (insertStatement == null) {
				insertStatement =
					dbHelper.getWritableDatabase().compileStatement(
							"insert into blacklist_network (ssid, mac,filterAction, filter) values (?, ?, ?, ?)");
			}

			insertStatement.bindString(1, nullToEmpty(ssid));
			insertStatement.bindString(2, nullToEmpty(mac));
			insertStatement.bindString(3, nullToEmpty(filterAction));
			insertStatement.bindString(4, nullToEmpty(filter));
			insertStatement.executeInsert();
		} catch (SQLiteException e) {
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
			ret = false;
		}

		return ret;
	}

	/**
	 * The WHERE clause quotes each value with sqlEscapeString, and the MAC is left out of it so
	 * that it can be matched in the loop. Rows are read in query order, and the first one that
	 * fits decides the result. An empty or "any" MAC (case-insensitive) yields an entry with MAC
	 * "any". Otherwise only an exact, case-sensitive MAC match counts. No fitting row returns
	 * null.
	 */
	public TimedBlacklistEntry select(String ssid, String mac, String filterAction, String filter)
	{
		TimedBlacklistEntry ret = null;
		Cursor cursor = null;

		try {
			String whereString = String.format("ssid=%s AND filterAction=%s AND filter=%s",
					DatabaseUtils.sqlEscapeString(ssid), DatabaseUtils.sqlEscapeString(filterAction),
					DatabaseUtils.sqlEscapeString(filter));

			// The true argument makes this a DISTINCT query, so duplicate loaded rows appear once.
			cursor = dbHelper.getReadableDatabase()
					.query(true, "blacklist_network", blacklistColumns, whereString, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// There can be multiple records with the same ssid but different macs. 
						if (cursor.getString(1).equalsIgnoreCase("any") || StringUtils.isNullOrEmpty(cursor.getString(1))) {
							ret = new TimedBlacklistEntry(cursor.getString(0), "any");
							break;
						} else if (cursor.getString(1).equals(mac)) {

							ret = new TimedBlacklistEntry(cursor.getString(0), cursor.getString(1));
							break;
						}
					} while (cursor.moveToNext());
				}

				cursor.close();
			}

			return ret;
		} catch (SQLiteException e) {
			Logger.error("OM.ManualLoginNetworkHelper", e.getMessage());
		}

		return ret;
	}

	public void setTransactionSuccessful()
	{
		dbHelper.getWritableDatabase().setTransactionSuccessful();
	}

	/**
	 * onUpgrade drops the table and recreates it, so a version change empties the file until the
	 * next load.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		// create all database structures here. It's only called when the
		// database does not exist
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Logger.info("OM.ManualLoginNetworkHelper", new Object[] { "onCreate" });
			// The autoincrement id is only a row key; lookups never read it.
			db.execSQL("create table blacklist_network (id integer primary key autoincrement,  ssid text, "
					+ " mac text,  filterAction text,  filter text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Logger.info("OM.ManualLoginNetworkHelper", new Object[] { String.format("onUpgrade from %d to %d", oldVersion, newVersion) });
			db.execSQL("drop table blacklist_network");
			onCreate(db); // and re-create it.
		}
	}
}
