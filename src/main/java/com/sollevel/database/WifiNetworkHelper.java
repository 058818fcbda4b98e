/*
 * Stores Wi-Fi network profiles parsed from directory XML files in a local SQLite database and
 * finds the profiles that apply to a scanned SSID and security value. Profiles live in two tables
 * that share the same leading columns: one is keyed by exact SSID and the other carries a regular
 * expression. A third table lists the directory files themselves. Loading first rewrites the
 * directory table, then hands each XML file to a DirectoryParser built with the singleton. select
 * later merges an FHIS entry, wildcard matches and exact matches into one list sorted by priority.
 * A static upgradeState flag, set by the open helper, tells checkDbUpgrade whether to repopulate
 * the tables after a schema change.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.DirectoryParser;
import com.sollevel.data.IpassDirectoryRecord;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.NetworkDirectoryParser;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.eap.CredentialNaiFormat;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.PlainNaiFormat;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiNetworkHelper
{
	/**
	 * Pairs an SSID with the raw security_mode text of a row; getNonBroadcastNetworks builds these
	 * from rows whose broadcast column is 'false'. As a non-static inner class, each instance
	 * holds a reference to the enclosing helper.
	 */
	public class NetworkSummary
	{
		private String ssid;
		private String security;
		
		NetworkSummary(String ssid, String security)
		{
			this.ssid = ssid;
			this.security = security;
		}
		
		public String getSSID() {return ssid;}
		public String getSecurity() {return security;}
	}
	private static final String TAG = "OM.WifiNetworkHelper";
	
	// Database fields
	private static final String TABLE_WIFI_NETWORKS = "wifi_network";
	/**
	 * Rows here match an SSID by the regular expression in the wildcardpattern column instead of
	 * by the ssid column.
	 */
	private static final String TABLE_WIFI_NETWORKS_WILDCARD = "wifi_network_wildcard";
	/**
	 * One row per directory XML file listed by a configuration; rewritten by prepareDirectoryTable
	 * and read back by getDirectoryXmlList.
	 */
	private static final String TABLE_DIRECTORY_RECORDS = "directory_data";
	
	//Constants for Network Table
	private static final String KEY_ID = "id";
	private static final String KEY_PRIORITY = "priority";
    private static final String KEY_SSID = "ssid";
    private static final String KEY_PREFIX = "prefix";
    private static final String KEY_SUFFIX = "suffix";
    private static final String KEY_AUTH_METHOD = "auth_method";
    /**
     * Holds a number that addMatchingRecords reads as a bit mask and ANDs with the security value
     * passed to select.
     */
    private static final String KEY_SECURITY_MODE = "security_mode";
    private static final String KEY_SECURITY_KEY = "security_key";
    private static final String KEY_DIR_ID = "dir_id";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_INNER_IDENTITY = "inner_identity";
    private static final String KEY_OUTER_IDENTITY = "outer_identity";
    private static final String KEY_CA_CERTIFICATE = "ca_certificate";
    private static final String KEY_VALIDATE_SERVER_CERT = "validate_server_cert";
    private static final String KEY_USE_GATEWAY_RETURNED_URL  = "use_gateway_returned_url";
    private static final String KEY_POST_CONNECT_URL = "post_connect_url";
    private static final String KEY_INPR = "inpr";
    private static final String KEY_SUPPORTED_PREFIX_LIST = "supportedprefixlist";
    private static final String KEY_SUPPORTED_SUFFIX_LIST = "supportedsuffixlist";
    private static final String KEY_COMMON_RATE_SELECTOR = "commonrateselector";
    private static final String KEY_ISEEL_ENABLED = "iseelenabled";
    /**
     * getNonBroadcastNetworks selects exact-match rows whose value here is the text 'false'.
     */
    private static final String KEY_BROADCAST = "broadcast";
    private static final String KEY_SERVERNAMELIST = "servernameList";
    private static final String KEY_TRUSTEDCALIST = "trustedcalist";
    private static final String KEY_OUTER_TUNNEL_CRED_TYPE = "outer_tunnel_credtype";
    private static final String KEY_ACCOUNT = "account";

	// Constants for Wildcard NetworkTable
    private static final String KEY_WILDCARD_PATTERN = "wildcardpattern";
    
    // Constants for Directory Table
    private static final String KEY_DIR_XML_FILENAME = "filename";
    private static final String KEY_DIR_XML_VERSION = "version";
    private static final String KEY_DIR_XML_VERSION_DELIMITER = "version_delimiter";
    private static final String KEY_DIR_XML_GEO_REGION = "geo_region";
        
	// Database open/upgrade helper
	private static class DbHelper extends SQLiteOpenHelper {

		/**
		 * Cursor indexes come from networkColumns, which names columns explicitly, so reordering
		 * this statement alone does not shift what addMatchingRecords reads.
		 * use_gateway_returned_url and post_connect_url carry no declared type, which SQLite
		 * accepts.
		 */
		private static final String DATABASE_CREATE = "create table " + TABLE_WIFI_NETWORKS +
		                 " ("
		                 + KEY_ID + " integer primary key autoincrement, "
		                 + KEY_PRIORITY + " integer, "
		                 + KEY_SSID + " text, "
		                 + KEY_PREFIX + " text, "
		                 + KEY_SUFFIX + " text, "
		                 + KEY_AUTH_METHOD + " text, "
		                 + KEY_SECURITY_MODE + " text, "
		                 + KEY_SECURITY_KEY + " text, "
		                 + KEY_DIR_ID + " text, "
		                 + KEY_PROTOCOL + " text, "
		                 + KEY_OUTER_IDENTITY + " text, "
		                 + KEY_INNER_IDENTITY + " text, "
		                 + KEY_CA_CERTIFICATE + " text, "
		                 + KEY_VALIDATE_SERVER_CERT + " text, "
		                 + KEY_USE_GATEWAY_RETURNED_URL + ", "
		                 + KEY_POST_CONNECT_URL + ", "
		                 + KEY_INPR + " text, "
		                 + KEY_SUPPORTED_PREFIX_LIST + " text, " 
		                 + KEY_SUPPORTED_SUFFIX_LIST + " text, " 
		                 + KEY_COMMON_RATE_SELECTOR + " text, " 
		                 + KEY_ISEEL_ENABLED + " text, " 
		                 + KEY_BROADCAST + "	text, "
		                 + KEY_SERVERNAMELIST + " text, "
		                 + KEY_TRUSTEDCALIST + "  text, "
		                 + KEY_OUTER_TUNNEL_CRED_TYPE + " text, "
		                 + KEY_ACCOUNT + " text"
		                 + ")";
		
		/**
		 * Repeats every column of the exact-match table and appends wildcardpattern, so the same
		 * networkColumns list and the same cursor positions work against either table.
		 */
		private static final String WILDCARD_DATABASE_CREATE = "create table " + TABLE_WIFI_NETWORKS_WILDCARD +
                " ("
                + KEY_ID + " integer primary key autoincrement, "
                + KEY_PRIORITY + " integer, "
                + KEY_SSID + " text, "
                + KEY_PREFIX + " text, "
                + KEY_SUFFIX + " text, "
                + KEY_AUTH_METHOD + " text, "
                + KEY_SECURITY_MODE + " text, "
                + KEY_SECURITY_KEY + " text, "
                + KEY_DIR_ID + " text, "
                + KEY_PROTOCOL + " text, "
                + KEY_OUTER_IDENTITY + " text, "
                + KEY_INNER_IDENTITY + " text, "
                + KEY_CA_CERTIFICATE + " text, "
                + KEY_VALIDATE_SERVER_CERT + " text, "
                + KEY_USE_GATEWAY_RETURNED_URL + ", "
                + KEY_POST_CONNECT_URL + ", "
                + KEY_INPR + " text, "
                + KEY_SUPPORTED_PREFIX_LIST + " text, " 
                + KEY_SUPPORTED_SUFFIX_LIST + " text, " 
                + KEY_COMMON_RATE_SELECTOR + " text, "
                + KEY_ISEEL_ENABLED + " text, "
                + KEY_BROADCAST + "	text, "
                + KEY_SERVERNAMELIST + " text, "
                + KEY_TRUSTEDCALIST + "  text, "
                + KEY_OUTER_TUNNEL_CRED_TYPE + " text, "
                + KEY_ACCOUNT + " text"
                + " , " + KEY_WILDCARD_PATTERN + " text "
                + ")";

		/**
		 * Stores per directory its id, XML file name, version, version delimiter and geo region as
		 * text.
		 */
		private static final String DIRECTORYDB_CREATE = "create table " + TABLE_DIRECTORY_RECORDS + 
												"(" + KEY_ID + " integer primary key autoincrement, " 
												+ KEY_DIR_ID + " text, " 
												+ KEY_DIR_XML_FILENAME + " text, "
												+ KEY_DIR_XML_VERSION + " text, "
												+ KEY_DIR_XML_VERSION_DELIMITER + " text, "
												+ KEY_DIR_XML_GEO_REGION + " text"
												+ ") ";
							
		DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Each table is created in its own try block, so a failure on one, such as a table that
		 * already exists, is logged and the others are still attempted.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.i(TAG, new Object[]{"onCreate"});
            try {
                db.execSQL(DATABASE_CREATE);
            } catch (SQLiteException e) {
                Logger.e(TAG, e.getMessage());
            }

            try {
                db.execSQL(WILDCARD_DATABASE_CREATE);
            } catch (SQLiteException e) {
                Logger.e(TAG, e.getMessage());
            }

			try {
			    db.execSQL(DIRECTORYDB_CREATE);
			} catch (SQLiteException e) {
			    Logger.e(TAG, e.getMessage());
			}
		}

		/**
		 * Any version change drops all three tables and recreates them empty, discarding stored
		 * profiles; each drop is guarded separately so a missing table does not stop the rest. The
		 * helper itself repopulates nothing: setting the static upgradeState to UPGRADE_REQD is
		 * what later makes upgradeDatabase reload the directory files.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.i(TAG, new Object[]{ String.format("onUpgrade from %d to %d", oldVersion, newVersion)});
			try {
				db.execSQL("drop table " + TABLE_WIFI_NETWORKS);
			} catch (SQLiteException e) {
				Logger.e(TAG, e.getMessage());
			}
			
			try {
			    db.execSQL("drop table " + TABLE_WIFI_NETWORKS_WILDCARD);
			} catch (SQLiteException e) {
			    Logger.e(TAG, e.getMessage());
			}
			
			try {
			    db.execSQL("drop table " + TABLE_DIRECTORY_RECORDS);
			} catch (SQLiteException e) {
				Logger.e(TAG, e.getMessage());
			}
			
			// Reusing onCreate keeps the recreated schema identical to the one a fresh install
			// gets.
			onCreate(db);
			upgradeState = DbUpgrade.UPGRADE_REQD;
		}
	}
		
	/**
	 * Static so the nested open helper and later calls share it; set by the constructor and again
	 * by loadDirectoryXmlRecords.
	 */
	private static Context appContext;
	private static WifiNetworkHelper instance = null;
	/**
	 * Compiled lazily on the first insert into its table and reused for every later row; only the
	 * bound values change between calls.
	 */
	private SQLiteStatement insertStatement;
	private SQLiteStatement wildcardInsertStatement;
	private SQLiteStatement directoryInsertStatement;
	private DbHelper dbHelper;
	/**
	 * Compiled patterns from the wildcard table. The first queryMatchingNetworks call that finds
	 * this list empty fills it, and delete() clears it.
	 */
	private List<WildcardPattern> wildcardPatterns = null;
	/**
	 * Priority given to the FHIS entry in select; -1 means not yet looked up, and delete() and
	 * clearDirectoryData() reset it to -1.
	 */
	private int cachedPriority = -1;
	
	/**
	 * Wildcard pattern matching API
	 *
	 */
	private class WildcardPattern
	{
		/**
		 * Row id in the wildcard table, used by buildIdClause to fetch the full profile once this
		 * pattern matches.
		 */
		int id;
		String pattern;
		/**
		 * Stays null when the stored text is not a valid regular expression; such an entry then
		 * never matches.
		 */
		Pattern compiledPattern;
	
		/**
		 * Compiles eagerly, so each stored pattern is compiled once per fill of the cache rather
		 * than once per lookup.
		 */
		WildcardPattern(int id, String pattern)
		{
			this.id = id;
			this.pattern = pattern;
			this.compiledPattern = null;
			compilePattern();
		}
		
		private void compilePattern()
		{
			try
			{
				compiledPattern = Pattern.compile(pattern);
			}
			catch (Exception e)
			{
				Logger.e(TAG, e.getMessage());
			}
		}
		
		public int getID()
		{
			return id;
		}
		
		// Attempts to match the given parameter against the wildcard pattern
		public boolean matches(String match)
		{
			// matches() requires the whole SSID to fit the pattern, not a substring: with
			// (Hotel.*)|(Cafe), 'Hotel Lobby' matches but 'My Cafe' does not.
			try
			{
				if (compiledPattern == null)
					return false;
				
				Matcher matcher = compiledPattern.matcher(match);
				if (!matcher.matches())
					return false;

				Logger.i(TAG, new Object[]{ String.format("found wildcard match for regEx  %s : %s", pattern, match)});
				
				return true;
			}
			catch (Exception e)
			{
				Logger.e(TAG, e.getMessage());
				return false;
			}
		}
	}

	private enum DbUpgrade {NO_UPGRADE, UPGRADE_REQD, UPGRADE_IN_PROGRESS, UPGRADE_COMPLETE};
	/**
	 * Static so the value set inside DbHelper.onUpgrade, which has no reference to the helper
	 * instance, is visible to upgradeDatabase. Only onUpgrade sets UPGRADE_REQD; upgradeDatabase
	 * moves it to UPGRADE_IN_PROGRESS and then UPGRADE_COMPLETE.
	 */
	private static DbUpgrade upgradeState = DbUpgrade.NO_UPGRADE;
	
	/**
	 * Synchronized lazy singleton: the context passed on the first call is the one kept, and later
	 * arguments are ignored.
	 */
	public static synchronized WifiNetworkHelper getInstance(Context appContext) {

		if	(instance == null) {
			instance = new WifiNetworkHelper(appContext);
		}
		
		return instance;
	}

	/**
	 * Legacy cleanup runs before the open helper is built, so a renamed legacy file is already in
	 * place as wifi_database.db when the helper first opens it. The helper does not open the file
	 * here; the database is created or upgraded on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private WifiNetworkHelper(Context appContext) {

		WifiNetworkHelper.appContext = appContext;

		// One last bit of cleanup as we move away from old wifi_a, wifi_b databases
		String databaseName = "wifi_database.db";
		// Which legacy file is migrated depends on the stored preference; the other one is only
		// deleted.
		String oldDatabaseName = UserPreferences.getInstance(appContext).isUsingWifiA() ? "wifi_a.db" : "wifi_b.db";

		cleanupLegacyDatabases(appContext, oldDatabaseName);

		// Version 9 must equal the version checkDbUpgrade uses. Opening the same file with two
		// different versions would trigger an upgrade or downgrade between them.
		dbHelper = new DbHelper(appContext, databaseName, null, 9);
		wildcardPatterns = new ArrayList<>();
	}

	/**
	 * If the current legacy file exists, it is renamed to wifi_database.db and then both legacy
	 * names are passed to deleteDatabase, which also removes their side files. Results are only
	 * logged, and the helper later opens whatever wifi_database.db exists.
	 */
	private void cleanupLegacyDatabases(Context appContext, String oldDatabaseName) {

		File oldDatabasePath = appContext.getDatabasePath(oldDatabaseName);

		if (oldDatabasePath.exists()) {

			boolean renameSuccess;
			boolean oldWifiADBDeleteSuccess;
			boolean oldWifiBDBDeleteSuccess;

			Logger.i(TAG, new Object[]{"Old databases exist. Performing cleanup!"});
			renameSuccess = oldDatabasePath.renameTo(new File(oldDatabasePath.getParent(), "wifi_database.db"));
			Logger.i(TAG, new Object[]{String.format("Rename operation: %s to %s - %s", oldDatabaseName,
				"wifi_database.db", resultText(renameSuccess))});

			// For the name that was just renamed, the delete can log 'failed' simply because the
			// file has moved.
			oldWifiADBDeleteSuccess = appContext.deleteDatabase("wifi_a.db");
			oldWifiBDBDeleteSuccess = appContext.deleteDatabase("wifi_b.db");
			Logger.i(TAG, new Object[]{String.format("Delete operation: %s - %s, %s - %s",
				"wifi_a.db", resultText(oldWifiADBDeleteSuccess),
				"wifi_b.db", resultText(oldWifiBDBDeleteSuccess))});
		}
		logDbFileState(appContext);
	}

	private String resultText(boolean value) {
		return value ? "success" : "failed";
	}

	/**
	 * Opens a transaction on the shared writable connection; errors are logged and swallowed, so
	 * the caller cannot tell whether one started. Each call must be balanced by endTransaction,
	 * with setTransactionSuccessful in between for the work to be committed, as upgradeDatabase
	 * does.
	 */
	public void beginTransaction()
	{
		Logger.i(TAG, new Object[]{ "Starting transaction"});
		try
		{
			dbHelper.getWritableDatabase().beginTransaction();
		}
		catch (IllegalStateException e)
		{
			Logger.e(TAG, e.getMessage());
		}
		catch (SQLException e)
		{
			Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Only marks the innermost open transaction; the commit itself happens in endTransaction.
	 */
	public void setTransactionSuccessful()
	{
		Logger.i(TAG, new Object[]{ "Transaction successful!"});
		try
		{
			dbHelper.getWritableDatabase().setTransactionSuccessful();
		}
		catch (IllegalStateException e)
		{
			Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Commits if setTransactionSuccessful was called since the matching beginTransaction,
	 * otherwise rolls the work back.
	 */
	public void endTransaction()
	{
		Logger.i(TAG, new Object[]{ "Ending transaction"});
		try
		{
			dbHelper.getWritableDatabase().endTransaction();
		}
		catch (IllegalStateException e)
		{
			Logger.e(TAG, e.getMessage());
		} catch (SQLException e) {
			Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Opens the database through a separate helper so that SQLiteOpenHelper runs onCreate or
	 * onUpgrade if needed; the count query only forces that open, and its result is discarded.
	 * upgradeDatabase then reloads data only if onUpgrade flagged it. The method is synchronized
	 * on the singleton, so two callers cannot start a reload at once.
	 */
	public synchronized void checkDbUpgrade()
	{
		DbHelper helper;
		
		try
		{
			helper = new DbHelper(appContext, "wifi_database.db", null, 9);
			Cursor cursor = helper.getReadableDatabase().query(TABLE_WIFI_NETWORKS, new String[] {"count(*)"},
						                                            null, 
						                                            null, 
						                                            null, 
						                                            null, 
						                                            null);
			cursor.close();
			// upgradeDatabase closes this probe helper only on the upgrade path. The reload writes
			// go through the dbHelper field, because beginTransaction and the insert methods use
			// the field rather than this parameter.
			upgradeDatabase(helper);
		}
		catch (SQLiteException e)
		{
			Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Empties both profile tables and the in-memory caches but keeps the directory table. The
	 * caches are cleared first, so a stale wildcard list or priority is not reused even if the SQL
	 * then fails.
	 */
	public void delete() {
		try
		{
			cachedPriority = -1;
			wildcardPatterns.clear();
			dbHelper.getWritableDatabase().execSQL("delete from "+TABLE_WIFI_NETWORKS);
			dbHelper.getWritableDatabase().execSQL("delete from "+TABLE_WIFI_NETWORKS_WILDCARD);
		}
		catch (Exception e)
		{
			Logger.e(TAG, e.getMessage());
		}
	}
		
	/**
	 * Empties the directory table and resets cachedPriority; the profile tables are untouched.
	 */
	private void clearDirectoryData() {
		try
		{
			cachedPriority = -1;
			dbHelper.getWritableDatabase().execSQL("delete from "+TABLE_DIRECTORY_RECORDS);
		}
		catch (Exception e)
		{
			Logger.e(TAG, e.getMessage());
		}		
	}
	
	/**
	 * Builds a WHERE clause from wildcard row ids: [7] gives 'id= 7' and [3, 9] gives 'id in ( 3,
	 * 9)'. Ids are integers formatted with Locale.US, so the digits are ASCII. The only caller
	 * passes a non-empty list.
	 */
	private String buildIdClause(ArrayList<Integer> idList)
	{
		StringBuilder selectionBuilder = new StringBuilder();
		String selection;

		if (idList.size() == 1)
		{
			selection = String.format(Locale.US, "id= %d", idList.get(0));
		} else {
			for (int selectedCustomRecord : idList) {
				selectionBuilder.append(
								(selectionBuilder.length() == 0) ? String.format(Locale.US, "id in ( %d", selectedCustomRecord)
								: String.format(Locale.US, ", %d", selectedCustomRecord));
			}
			selectionBuilder.append(")");
			selection = selectionBuilder.toString();
		}

		return selection;

	}

	/**
	 * Returns a cursor over full wildcard-table rows whose pattern matches the SSID, ordered by
	 * priority then id, or null when nothing matches. The first call with an empty cache reads
	 * every pattern in priority order and compiles and tests each in the same pass; later calls
	 * test only the cached list. If the table has no usable pattern the cache stays empty, so the
	 * table is read again on each call. The caller owns and closes the returned cursor.
	 */
	private Cursor queryMatchingNetworks(String ssidToMatch)
	{
		Cursor cursor = null;
		ArrayList<Integer> idList;
		try
		{
			idList = new ArrayList<Integer>();

			// For the first call, fetch wildcard list from the database file. Otherwise, use a cached list.
			if (wildcardPatterns.size() > 0)
			{
				for (WildcardPattern wildcard : wildcardPatterns)
				{
					if (wildcard.matches(ssidToMatch))
					{
						idList.add(wildcard.getID());
					}
				}
			}
			else
			{
				try
				{
					String[] columns = { KEY_ID, KEY_WILDCARD_PATTERN };
					cursor = dbHelper.getReadableDatabase().query(true,
							TABLE_WIFI_NETWORKS_WILDCARD, columns,
							null,
							null,
							null,
							null,
							KEY_PRIORITY,
							null);
					if (cursor != null)
					{
						while (cursor.moveToNext())
						{
							int id = cursor.getInt(0);
							String wildcardPattern = cursor.getString(1);
							// Rows without a pattern are skipped and never cached.
							if (StringUtils.isNullOrEmpty(wildcardPattern))
							{
								continue;
							}
							WildcardPattern wildcard = new WildcardPattern(id, wildcardPattern);
							wildcardPatterns.add(wildcard);

							if (wildcard.matches(ssidToMatch))
							{
								idList.add(id);
							}

						}
					}
					// Closed and nulled here so that, when no pattern matches, the method returns
					// null instead of this spent cursor.
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				} catch (SQLException e)
				{
					Logger.e(TAG, e.getMessage());
				}
			}
			// Fetch network profiles that were identified to be matches.
			if (idList.size() > 0)
			{
				String selection = buildIdClause(idList);

				// The wildcard query uses networkColumns, giving the same positions as the
				// exact-match query in select, so addMatchingRecords can read both cursors.
				cursor = dbHelper.getReadableDatabase().query(true,
						TABLE_WIFI_NETWORKS_WILDCARD,   networkColumns,
						selection,
						null,
						null,
						null,
						KEY_PRIORITY+","+KEY_ID,
						null);					
			}		
			
		} catch (Exception e)
		{
			Logger.e(TAG, e.getMessage());
		}
		
		return cursor;
	}

	/**
	 * Turns each cursor row into an IpassNwRecord and keeps it only when its security_mode number
	 * shares a bit with the requested security value. A record is added unless its authentication
	 * key is already in profileList. select shares that set across its two passes, so a profile
	 * found by wildcard is not added again by the exact match. Cursor indexes follow
	 * networkColumns.
	 */
	private void addMatchingRecords(Cursor cursor, IpassNwRecordList ipassNwRecordList, 
	        String ssidToMatch, String security, HashSet<String> profileList) {
		if (cursor == null)
		{
			return;
		}
		try
		{	
			int securityValue;
			
			try
			{
				// security is a decimal string. For example, '3' against a row whose security_mode
				// is 2 gives 2 & 3 = 2, so the row is kept, while a row with 4 gives 0 and is
				// skipped.
				securityValue = Integer.valueOf(security);
			}
			catch (NumberFormatException e)
			{
				Logger.e(TAG, String.format(
	                    "Invalid security value %s for %s", security, ssidToMatch));

				// A non-numeric security value becomes 0, and since any number ANDed with 0 is 0,
				// no row of this cursor is added.
				securityValue = 0;
			}
			
			while (cursor.moveToNext())
			{
				if ((cursor.getInt(4) & securityValue) != 0)
				{
					IpassNwRecord ipassNwRecord = new IpassNwRecord();
					
					// The queried SSID is stored rather than the row's ssid column, so records
					// from wildcard rows report the network actually seen.
					ipassNwRecord.setSsid(ssidToMatch);
					ipassNwRecord.setPrefix(cursor.getString(1));
					ipassNwRecord.setSuffix(cursor.getString(2));
					String authMethodStr = cursor.getString(3); 
					ipassNwRecord.setAuthMethod(NetworkUtil.convertToAuthMethodStr(authMethodStr));
                    // The raw auth_method text is kept as the access procedure, while
                    // setAuthMethod receives its converted form.
                    ipassNwRecord.setAccessProcedure(authMethodStr);
					ipassNwRecord.setSecurityMode(cursor.getString(4));
					ipassNwRecord.setSecurityKey(cursor.getString(5));
					ipassNwRecord.setPriority(cursor.getInt(6));
					ipassNwRecord.setDirectoryId(cursor.getString(7));
                    ipassNwRecord.setSource(IpassNwRecord.Source.DIRECTORY);

					String protocol = cursor.getString(8); 
					String inner = cursor.getString(9);
					String outer = cursor.getString(10);
					String serverNameList = cursor.getString(21);
					String trustedCaList = cursor.getString(22);
					String caCertificate = cursor.getString(11);
					String validateServerCert = cursor.getString(12);
					CredentialType outerTunnelCredType = null;
					// Indexes 23 and 24 exist because the last networkColumns entry is
					// 'outer_tunnel_credtype,account', which the query expands into two result
					// columns.
					String outerTunnelCredTypeLocal = cursor.getString(23);
					String localAccount = cursor.getString(24);

					// Compared case-insensitively against the two enum names. Any other text,
					// including the empty string stored for a null at insert, leaves
					// outerTunnelCredType null.
					if(null != outerTunnelCredTypeLocal){
						if(0 == outerTunnelCredTypeLocal.compareToIgnoreCase(CredentialType.DEFINED_SOURCE.toString())){
							outerTunnelCredType = CredentialType.DEFINED_SOURCE ;
						}else if(0 == outerTunnelCredTypeLocal.compareToIgnoreCase(CredentialType.USER_SPECIFIED.toString())){
							outerTunnelCredType = CredentialType.USER_SPECIFIED;
						}
					}

					// Only the text 'true', in any case, enables validation; an empty or other
					// value leaves it false.
					boolean serverCertValidation = false;
					if (validateServerCert != null) {
						serverCertValidation = (validateServerCert.compareToIgnoreCase("true") == 0) ? true : false;
					}

					ipassNwRecord.setEapConfig(new IpassNwRecord.EapConfig(localAccount,
							protocol, authMethodStr, new PlainNaiFormat(inner),
							new CredentialNaiFormat(outerTunnelCredType, outer),
							serverNameList, trustedCaList, caCertificate,
							serverCertValidation));
					
					ipassNwRecord.setGatewayReturnedURLFlag(cursor.getString(13));
					ipassNwRecord.setLocalContentURL(cursor.getString(14));
					ipassNwRecord.setSupportedPrefixList(cursor.getString(16));
					ipassNwRecord.setSupportedSuffixList(cursor.getString(17));
                    ipassNwRecord.setCommonRateSelector(cursor.getString(18));
					ipassNwRecord.setISEELEnabled(Config.getInstance(appContext),cursor.getString(19));
					ipassNwRecord.setPasswordMode(UserPreferences.getInstance(appContext));
                    ipassNwRecord.setBroadcast(cursor.getString(20));

					IpassDirectoryRecord record;
					String usernameFormat = Config.getInstance(appContext).getAuthFormat(ipassNwRecord.getDirectoryId());
					record = Config.getInstance(appContext).getDirectoryRecord(ipassNwRecord.getDirectoryId());
	                // Rows whose directory id has no record in the current Config are skipped
	                // before deduplication, so they never claim an authInfo key.
	                if (record == null)
	                {
	                    continue;
	                }

	                // The dedup key joins the record's auth info, the directory's username format,
	                // its USID flag, and the sorted prefix and suffix lists. After the first row
	                // with a given key, later rows with that key are dropped, so cursor order
	                // decides which one survives.
	                String authInfo = ipassNwRecord.getAuthInfo()
	                                  + usernameFormat
	                                  + record.isUsidEnabled()
	                                  + ipassNwRecord.getSortedPrefixListStrRepresentation()
	                                  + ipassNwRecord.getSortedSuffixListStrRepresentation();
	                if (!profileList.contains(authInfo)) {
	                    Logger.i(TAG, new Object[]{ ssidToMatch, " ", authInfo, "and", String.format(" >> %s", ipassNwRecord.toString())});
	                    ipassNwRecordList.add(ipassNwRecord);
	                    profileList.add(authInfo);
	                }
				}
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, e.getMessage());
		}
		
	}

	/**
	 * Returns null when Config has no directories, otherwise a list, possibly empty, of records
	 * for the SSID sorted by ascending priority. Records are assembled in this order: FHIS entry,
	 * wildcard matches, then exact matches. Collections.sort is stable, so records with equal
	 * priority keep that order. An SQLiteException during the queries returns whatever was
	 * collected so far, unsorted.
	 */
	public IpassNwRecordList select(String ssid, String security)
	{
		// If we have not downloaded any directories yet, there's nothing to parse! Also, we don't take the dir_id into account.
		if (Config.getInstance(appContext).getDirectoryList().size() == 0)
		{
			Logger.i(TAG, new Object[]{ "Directory list is empty!!"});
			return null;
		}
		
		HashSet<String> profileList = new HashSet<String>();

		IpassNwRecordList ipassNwRecordList = new IpassNwRecordList();
		try
		{
			String selection;
			IpassDirectoryRecord fhisRecord;
			int priority;
			
			// sqlEscapeString wraps the SSID in single quotes and doubles any embedded quote, so
			// Joe's becomes 'Joe''s' in the clause.
			selection = String.format("ssid= %s",  DatabaseUtils.sqlEscapeString(ssid));
			Logger.d(TAG, "Fetching Record for :" +ssid);
	        // Check if the ssid is present in the fhis2 data base
			fhisRecord = Config.getInstance(appContext).getFHISDirectory();
			if(fhisRecord != null){
				// The FHIS record is added only when the FHIS v2 store yields at least one
				// configuration for this SSID. It skips the security bit test and the
				// deduplication that table rows go through.
				if(FhisV2DbHelper.getInstance(appContext).createConfigBySSID(ssid).size() > 0){
				   Logger.i(TAG, new Object[]{ String.format("%s is present in FHIS2 DB", ssid)});
				   String directoryId = fhisRecord.getDirectoryId();
				   // Uses the priority of one exact-match row for the FHIS directory, or 1000 if
				   // there is none, cached across calls.
				   priority = getPriorityForDirectory(directoryId);
				   IpassNwRecord ipassNwRecord = new IpassNwRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(EnumAuthenticationMethod.FHIS2), "", security, 
	                        "", IpassNwRecord.Source.DIRECTORY, priority, directoryId, "0",
	                        NetworkUtil.getAuthMethodStr(EnumAuthenticationMethod.FHIS2));
		           ipassNwRecord.setPasswordMode(UserPreferences.getInstance(appContext));
		           IpassNwRecord.Fhis2AuthConfig details = new IpassNwRecord.Fhis2AuthConfig();
		           details.setUseWildcard(true);
		           ipassNwRecord.setFHIS2AuthConfig(details);
		           ipassNwRecordList.add(ipassNwRecord);
				}
			}

			Cursor cursor;
			
			// Wildcard matches are processed first, so their keys in profileList take precedence
			// over exact rows that produce the same key.
			cursor = queryMatchingNetworks(ssid);
			if (cursor != null)
			{
				addMatchingRecords(cursor, ipassNwRecordList, ssid, security, profileList);
				// Closed here because queryMatchingNetworks hands ownership of its cursor to the
				// caller.
				cursor.close();				
			}
			cursor = dbHelper.getReadableDatabase().query(true,
					                                                  TABLE_WIFI_NETWORKS,   networkColumns,
					                                                  selection,
					                                                  null,
					                                                  null,
					                                                  null,
					                                                  KEY_PRIORITY,
					                                                  null);
			
			if (cursor != null)
			{
				addMatchingRecords(cursor, ipassNwRecordList, ssid, security, profileList);
				cursor.close();
			}
			
			if (ipassNwRecordList.size() == 0)
			{
				Logger.i(TAG, new Object[]{ "Selection: " + selection + " returned no records."});				
			}
			else
			{
				Collections.sort(ipassNwRecordList, new Comparator<IpassNwRecord>() {
				    @Override
				    public int compare(IpassNwRecord o1, IpassNwRecord o2) {
				        // Lower priority values sort first: priorities 5, 1, 3 come out as 1, 3,
				        // 5.
				        return o1.getPriority() - o2.getPriority();
				    }
				});
				Logger.i(TAG, new Object[]{ "Selection: " + selection + " returned " + ipassNwRecordList.size() + " records"});				
			}
			
			return ipassNwRecordList;
		}
		catch (SQLiteException e)
		{
			Logger.e(TAG, e.getMessage());
			return ipassNwRecordList;
		}		
	}
	
	/**
	 * Lists SSID and security_mode pairs from exact-match rows stored with broadcast 'false', in
	 * priority order; wildcard rows are not consulted. Returns null when Config has no directories
	 * and a possibly empty list otherwise. The cursor is closed in finally on every path.
	 */
	public List<NetworkSummary> getNonBroadcastNetworks()
	{
		List<NetworkSummary> networkList = new ArrayList<NetworkSummary>();
		
		// If we have not downloaded any directories yet, there's nothing to parse! Also, we don't take the dir_id into account.
		if (Config.getInstance(appContext).getDirectoryList().size() == 0)
		{
			Logger.i(TAG, new Object[]{ "Direcory list is empty!!"});
			return null;
		}
		
		String selection = String.format("broadcast= %s",  DatabaseUtils.sqlEscapeString("false"));
		Cursor cursor = null;
		try
		{
			// distinct=true collapses rows with the same SSID and security mode into one summary.
			cursor = dbHelper.getReadableDatabase().query(true,
					TABLE_WIFI_NETWORKS,
					new String[] {KEY_SSID, KEY_SECURITY_MODE},
                    selection,
                    null,
                    null,
                    null,
                    KEY_PRIORITY,
                    null);
			
			if (cursor != null) {
				while(cursor.moveToNext()) {
					String NBssid = cursor.getString(0);
					String security = cursor.getString(1);
					// Rows with an empty SSID are skipped; a null SSID at insert is stored as ''
					// and so is dropped here too.
					if(NBssid != null &&  NBssid.length() > 0) {
					   networkList.add(new NetworkSummary(NBssid, security));
					}
				}
			}
		} catch (SQLiteException e) {
			Logger.e(TAG,  "SQLiteException:", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return networkList;
	}
	
    /**
     * Returns the priority of one exact-match row for the directory, falling back to 1000 when
     * there is none or the query fails. The result is kept in cachedPriority and returned on every
     * later call, whatever dirId is passed, until delete or clearDirectoryData resets it to -1.
     */
    private int getPriorityForDirectory(String dirId)
    {
        if(cachedPriority != -1) {
        	return cachedPriority;
        }
    	Cursor cursor = null;
        
        String query = "select " + KEY_PRIORITY +
                        " from " + TABLE_WIFI_NETWORKS +
                        " where " + KEY_DIR_ID + " = ?" +
                        " limit 1";
        // Set before the query so that an exception or an empty result still leaves 1000 cached.
        cachedPriority = 1000;
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[] {dirId});
            if(cursor.moveToFirst()) {
	            cachedPriority = cursor.getInt(0);
            }
        } catch (Exception e){
            Logger.e(TAG, e.getMessage());
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
        return cachedPriority;
    }
    
	/**
	 * Counts only exact-match rows; wildcard rows are not included. Returns 0 on an
	 * SQLiteException.
	 */
	public int getRecordCount() {
		Cursor cursor; 
		int Count = 0;
		try
		{
		    cursor = dbHelper.getReadableDatabase().query(TABLE_WIFI_NETWORKS, new String[] {"count(*)"},
														   null, 
														   null, 
														   null, 
														   null, 
														   null);
		    if(cursor != null){
    		    if (cursor.moveToFirst()) {
    		       Count =  cursor.getInt(0);  
    		    }
    		    cursor.close();
		    }
		}
		catch (SQLiteException e)
		{
			Logger.e(TAG, e.getMessage());
			Count = 0;
		}
		return Count;	
	}

	/**
	 * Clears both profile tables, the caches and the directory table, then deletes whichever
	 * legacy database file the preference does not point at. getInstance returns this same
	 * singleton, so these calls act on the current object.
	 */
	public void handleDeactivation() {
		
		getInstance(appContext).delete();
		getInstance(appContext).clearDirectoryData();

		// Also clean up old profile information
		if (UserPreferences.getInstance(appContext).isUsingWifiA()) {
			appContext.deleteDatabase("wifi_b.db");
		} else
			appContext.deleteDatabase("wifi_a.db");
	}

	/**
	 * Routes a parsed profile to the wildcard table when isWildCardEnabled is true and to the
	 * exact-match table otherwise; the pattern list is ignored for exact rows. Returns false only
	 * when the chosen insert caught an SQLiteException.
	 */
	public boolean insert(int priority,
    		              String ssid,
    		              String prefix,
    		              String suffix,
    		              String authMethod,
    		              String securityMode,
    		              String securityKey,
    		              String dirId,
    		              String protocol,
    		              String inner, 
    		              String outer,
						  String outerTunnelCredType,
    		              String caCertificate,
						  String validateServerCert,
						  String gatewayReturnedUrl,
    		              String postConnectURL,
						  String inpr,
						  String supportedPrefixList,
						  String supportedSuffixList,
                          String commonRateSelector,
                          String ISEELEnabled,
    		              boolean isWildCardEnabled,
    		              List<String> wildCardPatternList,
                          String broadcast,
    		              String serverNameList,
    		              String trustedCaList,
                          String account)
    {
		if (isWildCardEnabled)
		{
			return insertWildcardRow(priority,
					ssid,
					prefix,
					suffix,
					authMethod,
					securityMode,
					securityKey,
					dirId,
					protocol,
					inner,
					outer,
					outerTunnelCredType,
					caCertificate,
					validateServerCert,
					gatewayReturnedUrl,
					postConnectURL,
					inpr,
					supportedPrefixList,
					supportedSuffixList,
					commonRateSelector,
					ISEELEnabled,
					wildCardPatternList,
					broadcast,
					serverNameList,
					trustedCaList,
					account);
		}
		
		return insertNetworkRow(priority,
                               ssid,
		                       prefix,
		                       suffix,
		                       authMethod,
		                       securityMode,
		                       securityKey,
		                       dirId,
		                       protocol,
		                       inner,
		                       outer,
							   outerTunnelCredType,
							   caCertificate,
		                       validateServerCert,
							   gatewayReturnedUrl,
		                       postConnectURL,
		                       inpr,
		                       supportedPrefixList,
		                       supportedSuffixList,
		                       commonRateSelector,
		                       ISEELEnabled,
                               broadcast,
		                       serverNameList,
		                       trustedCaList,
		                       account);
    }
	
	/**
	 * Does nothing unless onUpgrade set UPGRADE_REQD. Otherwise it closes the probe helper, then
	 * rewrites the directory table and re-parses each directory XML from the Profile directory
	 * inside one transaction on the main dbHelper. Both steps report failure by returning false
	 * rather than throwing, so the transaction is still marked successful and whatever rows were
	 * written are committed. The state becomes UPGRADE_COMPLETE whether the steps return true or
	 * false.
	 */
	private void upgradeDatabase(DbHelper dbHelper)
	{
		Logger.i(TAG, new Object[]{ String.format("Upgrade status : %s", upgradeState)});
		if (upgradeState == DbUpgrade.UPGRADE_REQD)
		{
			dbHelper.close();
			Logger.i(TAG, new Object[]{ "Starting DB Upgrade check"});
			boolean success;
			
			// Moved past UPGRADE_REQD before any work, so a later checkDbUpgrade does not start
			// the reload again; it stays UPGRADE_IN_PROGRESS if an exception escapes the steps.
			upgradeState = DbUpgrade.UPGRADE_IN_PROGRESS;
			
			beginTransaction();
			try
			{
				success = prepareDirectoryTable(Config.getInstance(appContext));
				Logger.i(TAG, new Object[]{ "Prepare directory db operation : ", success});
				
				success = loadDirectoryXmlRecords(appContext);
				Logger.i(TAG, new Object[]{ "Load wifi records operation : ", success});
				
				Logger.i(TAG, new Object[]{ "DB Upgrade complete"});
				upgradeState = DbUpgrade.UPGRADE_COMPLETE;
				
				setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Logger.e(TAG, e.getMessage());				
			}
			finally
			{
				endTransaction();
			}
		}
		
	}


	/**
	 * Parses every directory XML listed by the active Config from the app's private Profile
	 * directory, tagging each parse with its directory id. The first missing or unreadable file
	 * returns false at once, leaving earlier directories' rows written and later ones skipped.
	 * Unlike loadUpdatedDirectories it does not empty the profile tables first; on the upgrade
	 * path onUpgrade has just recreated them empty.
	 */
	private boolean loadDirectoryXmlRecords(Context appContext) {
		
		String profileDir;
		DirectoryParser directoryParser;
		String directoryFileName = "";

		try{
			WifiNetworkHelper.appContext = appContext;
			Config configProfile = Config.getInstance(appContext);

			if (!configProfile.isValid()) {
				Logger.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}

			// The parser receives the singleton. It already exists here, because this method runs
			// only from checkDbUpgrade on that instance.
			directoryParser = new DirectoryParser(instance);

			// getDir returns the directory, creating it if absent, and the concatenation uses its
			// path followed by a slash.
			profileDir = appContext.getDir("Profile", Context.MODE_PRIVATE)+"/";

			for (NetworkDirectoryParser wifiDirectory : configProfile.getDirectoryXmlList()) {
				directoryFileName = profileDir + wifiDirectory.getFileName();
				FileInputStream isr = null;
				try {
					isr = new FileInputStream(directoryFileName);
					directoryParser.setDirectoryID(wifiDirectory.getId());
					directoryParser.readXML(isr);
				} catch (FileNotFoundException e) {
					Logger.e(TAG, "loadWifiRecords(context): ", String.format("XML file not found %s %s", directoryFileName, e.getMessage()));
					return false;
				} catch (Exception e) {
					Logger.e(TAG, "loadWifiRecords(context): ", String.format("error reading directory XML %s %s", directoryFileName, e.getMessage()));
					return false;
				} finally {
					// Runs on success and on each early return, so the stream is closed in every
					// case.
					closeQuietly(isr);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "loadWifiRecords(context): ", String.format("error reading directory XML %s %s", directoryFileName, e.getMessage()));
			return false;
		}
		return true;
	}

	/**
	 * A null-tolerant close whose IOException is only logged, so it cannot replace the return
	 * value or exception of the enclosing finally.
	 */
	private static void closeQuietly(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			Logger.e(TAG, "IOException: ", e.getMessage());
		}
	}

	//Can use this function for DB debug
	public void logDbFileState(Context context){
		// Only logs whether wifi_database.db exists in the context's database directory; any
		// exception is logged and ignored.
		try{
			File currentDBFile = context.getDatabasePath("wifi_database.db");
			Logger.i(TAG, new Object[]{ "WiFi DB Existence: wifi_database.db = ", currentDBFile.exists() });
		} catch (Exception e){
			Logger.e(TAG, e.getMessage());
		}
	}

	/**
	 * Loads from the update configuration. The directory table is rewritten first, and the profile
	 * tables are cleared and reparsed only if that returned true, because && skips
	 * loadUpdatedDirectories on false. No transaction is opened here, so each insert commits on
	 * its own unless the caller has begun one.
	 */
	public boolean loadRecords()
	{
    	// Parse each directory and add it to the profile database
		return prepareDirectoryTable(Config.getUpdateInstance(appContext)) && loadUpdatedDirectories();
	}
	
	/**
	 * Returns false without touching the table for an invalid config; otherwise deletes every
	 * directory row and inserts one per directory entry. Insert failures are logged inside
	 * insertDirectoryRecord and do not change the result, so true means the table was cleared, not
	 * that every row was stored.
	 */
	private boolean prepareDirectoryTable(Config config) {
		try {
			boolean isUpdated = false;
			if(!config.isValid()){
				Logger.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return isUpdated;
			}
			Logger.i(TAG, new Object[]{ "Clearing old directory data"});			
			clearDirectoryData();
			
			Logger.i(TAG, new Object[]{ "Inserting new directory data"});						
			// Rows go in the Config's list order, each through the shared
			// directoryInsertStatement.
			for (NetworkDirectoryParser directory : config.getDirectoryXmlList()) {
				insertDirectoryRecord(directory);				
			}
			
			isUpdated = true;
			return isUpdated;
		} catch (Exception exception) {
			Logger.e(TAG,  "prepareDirectoryDB : ",exception.getMessage());
		}
		return false;
	}	
	
	/**
	 * SQLiteStatement.bindString rejects null, so each string is passed through here first; as a
	 * result a missing value is stored as '' and never as SQL NULL.
	 */
	private String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
    
	/**
	 * Binds one exact-match row to the cached compiled statement and executes it. Bind positions
	 * follow the INSERT's column list, not the table's create order. outer_tunnel_credtype and
	 * account are the last two columns listed, so they take positions 24 and 25. Only
	 * SQLiteException is caught, and it yields false.
	 */
	private boolean insertNetworkRow (
			int priority,
			String ssid,
			String prefix,
			String suffix,
			String authMethod,
			String securityMode,
			String securityKey,
			String dirId,
			String protocol,
			String innerIdentity,
			String outerIdentity,
			String outerTunnelCredType,
			String caCertificate,
			String validateServerCert,
			String useGatewayReturnedUrl,
			String postConnectUrl,
			String inpr,
			String supportedPrefixList,
			String supportedSuffixList,
			String commonRateSelector,
			String iseelEnabled,
			String broadcast,
			String serverNameList,
			String trustedCaList,
			String account)
	{
		try
		{
			// Compiled once on first use; its 25 placeholders (4+4+4+4+4+5) must stay equal to the
			// 25 listed columns.
			if (insertStatement == null)
			insertStatement = dbHelper.getWritableDatabase().compileStatement(
	                            "insert into " + TABLE_WIFI_NETWORKS
			+ " (" + KEY_PRIORITY
	                                    + ", " + KEY_SSID
			+ ", " + KEY_PREFIX
			+ ", " + KEY_SUFFIX
			+ ", " + KEY_AUTH_METHOD
			+ ", " + KEY_SECURITY_MODE
			+ ", " + KEY_SECURITY_KEY
			+ ", " + KEY_DIR_ID
			+ ", " + KEY_PROTOCOL
			+ ", " + KEY_INNER_IDENTITY
			+ ", " + KEY_OUTER_IDENTITY
			+ ", " + KEY_CA_CERTIFICATE
			+ ", " + KEY_VALIDATE_SERVER_CERT
			+ ", " + KEY_USE_GATEWAY_RETURNED_URL
			+ ", " + KEY_POST_CONNECT_URL
			+ ", " + KEY_INPR
			+ ", " + KEY_SUPPORTED_PREFIX_LIST
			+ ", " + KEY_SUPPORTED_SUFFIX_LIST
			+ ", " + KEY_COMMON_RATE_SELECTOR
			+ ", " + KEY_ISEEL_ENABLED
			+ ", " + KEY_BROADCAST
			+ ", " + KEY_SERVERNAMELIST
			+ ", " + KEY_TRUSTEDCALIST
			+ ", " + KEY_OUTER_TUNNEL_CRED_TYPE
			+ ", " + KEY_ACCOUNT
			+ ") values (?,?,?,?, ?,?,?,?,"
			+ " ?,?,?,?,"
			+ " ?,?,?,?,"
			+ " ?,?,?,?,"
			+ " ?,?,?,?,?)");
			// Bindings stay on a reused statement, so every position is rebound on each call and
			// no value carries over from the previous row.
			insertStatement.bindLong(1, priority);
			insertStatement.bindString(2, nullToEmpty(ssid));
			insertStatement.bindString(3, nullToEmpty(prefix));
			insertStatement.bindString(4, nullToEmpty(suffix));
			insertStatement.bindString(5, nullToEmpty(authMethod));
			insertStatement.bindString(6, nullToEmpty(securityMode));
			insertStatement.bindString(7, nullToEmpty(securityKey));
			insertStatement.bindString(8, nullToEmpty(dirId));
			insertStatement.bindString(9, nullToEmpty(protocol));
			insertStatement.bindString(10, nullToEmpty(innerIdentity));
			insertStatement.bindString(11, nullToEmpty(outerIdentity));
			insertStatement.bindString(12, nullToEmpty(caCertificate));
			insertStatement.bindString(13, nullToEmpty(validateServerCert));
			insertStatement.bindString(14, nullToEmpty(useGatewayReturnedUrl));
			insertStatement.bindString(15, nullToEmpty(postConnectUrl));
			insertStatement.bindString(16, nullToEmpty(inpr));
			insertStatement.bindString(17, nullToEmpty(supportedPrefixList));
			insertStatement.bindString(18, nullToEmpty(supportedSuffixList));
			insertStatement.bindString(19, nullToEmpty(commonRateSelector));
			insertStatement.bindString(20, nullToEmpty(iseelEnabled));
			insertStatement.bindString(21, nullToEmpty(broadcast));
			insertStatement.bindString(22, nullToEmpty(serverNameList));
			insertStatement.bindString(23, nullToEmpty(trustedCaList));
			insertStatement.bindString(24, nullToEmpty(outerTunnelCredType));
			insertStatement.bindString(25, nullToEmpty(account));
            
            insertStatement.executeInsert();
            return true;
		}
		catch (SQLiteException e) 
		{
			Logger.e(TAG,  e.getMessage());
		}
		
		return false;
	}

	/**
	 * Works like insertNetworkRow but for the wildcard table, with one more column: the pattern
	 * list joined into one regular expression at position 21. New rows are not added to the
	 * in-memory wildcard cache; the cache reflects them once delete() has emptied it and the next
	 * lookup reloads it.
	 */
	private boolean insertWildcardRow(
         int priority,
         String ssid,
         String prefix,
         String suffix,
         String authMethod,
         String securityMode,
         String securityKey,
         String dirId,
         String protocol,
         String innerIdentity,
         String outerIdentity,
		 String OuterTunnelCredType,
         String caCertificate,
         String serverCert,
         String useGatewayReturnedUrl,
         String postConnectUrl,
         String inpr,
         String supportedPrefixList,
         String supportedSuffixList,
         String commonRateSelector,
         String iseelEnabled,
         List<String> wildcardPatternsList,
         String broadcast,
         String serverNameList,
         String trustedCaList,
		 String account)
    {
        try
        {
            String wildcardPattern = joinWildcardPatterns(wildcardPatternsList);
            // The 26 placeholders (six groups of four plus two) match the 26 listed columns.
            if (wildcardInsertStatement == null)
                wildcardInsertStatement = dbHelper.getWritableDatabase().compileStatement(
                        "insert into " + TABLE_WIFI_NETWORKS_WILDCARD
                                + "("   + KEY_PRIORITY
                                + ", " + KEY_SSID
                                + ", " + KEY_PREFIX 
                                + ", " + KEY_SUFFIX 
                                + ", " + KEY_AUTH_METHOD 
                                + ", " + KEY_SECURITY_MODE
                                + ", " + KEY_SECURITY_KEY
                                + ", " + KEY_DIR_ID
                                + ", " + KEY_PROTOCOL
                                + ", " + KEY_INNER_IDENTITY
                                + ", " + KEY_OUTER_IDENTITY
                                + ", " + KEY_CA_CERTIFICATE
                                + ", " + KEY_VALIDATE_SERVER_CERT
                                + ", " + KEY_USE_GATEWAY_RETURNED_URL
                                + ", " + KEY_POST_CONNECT_URL
                                + ", " + KEY_INPR
                                + ", " + KEY_SUPPORTED_PREFIX_LIST
                                + ", " + KEY_SUPPORTED_SUFFIX_LIST
                                + ", " + KEY_COMMON_RATE_SELECTOR
                                + ", " + KEY_ISEEL_ENABLED
                                + ", " + KEY_WILDCARD_PATTERN
                                + ", " + KEY_BROADCAST
                                + ", " + KEY_SERVERNAMELIST
                                + ", " + KEY_TRUSTEDCALIST
                                + ", " + KEY_OUTER_TUNNEL_CRED_TYPE
                                + ", " + KEY_ACCOUNT
                                + ") values (?,?,?,?,"
                                + " ?,?,?,?,"
                                + " ?,?,?,?,"
                                + " ?,?,?,?,"
                                + " ?,?,?,?,"
                                + " ?,?,?,?,"
                                + " ?,?)"); 
            wildcardInsertStatement.bindLong(1, priority);
            wildcardInsertStatement.bindString(2, nullToEmpty(ssid));
            wildcardInsertStatement.bindString(3, nullToEmpty(prefix));
            wildcardInsertStatement.bindString(4, nullToEmpty(suffix));
            wildcardInsertStatement.bindString(5, nullToEmpty(authMethod));
            wildcardInsertStatement.bindString(6, nullToEmpty(securityMode));
            wildcardInsertStatement.bindString(7, nullToEmpty(securityKey));
            wildcardInsertStatement.bindString(8, nullToEmpty(dirId));
            wildcardInsertStatement.bindString(9, nullToEmpty(protocol));
            wildcardInsertStatement.bindString(10, nullToEmpty(innerIdentity));
            wildcardInsertStatement.bindString(11, nullToEmpty(outerIdentity));
            wildcardInsertStatement.bindString(12, nullToEmpty(caCertificate));
            wildcardInsertStatement.bindString(13, nullToEmpty(serverCert));
            wildcardInsertStatement.bindString(14, nullToEmpty(useGatewayReturnedUrl));
            wildcardInsertStatement.bindString(15, nullToEmpty(postConnectUrl));
            wildcardInsertStatement.bindString(16, nullToEmpty(inpr));
            wildcardInsertStatement.bindString(17, nullToEmpty(supportedPrefixList));
            wildcardInsertStatement.bindString(18, nullToEmpty(supportedSuffixList));
            wildcardInsertStatement.bindString(19, nullToEmpty(commonRateSelector));
            wildcardInsertStatement.bindString(20, nullToEmpty(iseelEnabled));
            // Needs no nullToEmpty because joinWildcardPatterns never returns null. An empty
            // string here makes the row invisible to wildcard lookup, which skips empty patterns.
            wildcardInsertStatement.bindString(21, wildcardPattern);
            wildcardInsertStatement.bindString(22, nullToEmpty(broadcast));
            wildcardInsertStatement.bindString(23, nullToEmpty(serverNameList));
            wildcardInsertStatement.bindString(24, nullToEmpty(trustedCaList));
            wildcardInsertStatement.bindString(25, nullToEmpty(OuterTunnelCredType));
            wildcardInsertStatement.bindString(26, nullToEmpty(account));
            
            wildcardInsertStatement.executeInsert();
            return true;
        }
        catch (SQLiteException e) 
        {
            Logger.e(TAG,  e.getMessage());
        }
        
        return false;
    }

	/**
	 * Wraps each pattern in parentheses and joins them with '|', so ['Hotel.*', 'Cafe'] becomes
	 * '(Hotel.*)|(Cafe)' and an SSID matches the row if it fully matches any one of them. A null
	 * or empty list gives ''.
	 */
	private String joinWildcardPatterns(List<String> wildcardPatternsList) {
		StringBuilder combinedPattern = new StringBuilder();
		
		if (wildcardPatternsList != null)
		{
			for (String pattern : wildcardPatternsList)
			{
				if (combinedPattern.length() != 0)
				{
					combinedPattern.append("|");
				}
				combinedPattern.append("(");
				combinedPattern.append(pattern);
				combinedPattern.append(")");
			}
		}
			
		return combinedPattern.toString();
	}
	
	/**
	 * Inserts one directory row through a statement compiled once and reused; nulls become '', and
	 * an SQLiteException is logged, leaving that row absent.
	 */
	private void insertDirectoryRecord(NetworkDirectoryParser directory) {
		
		try{
			if (directoryInsertStatement == null)
				directoryInsertStatement = dbHelper.getWritableDatabase().compileStatement(
							                              "insert into " + TABLE_DIRECTORY_RECORDS 
							                              + " ("  
							                              + KEY_DIR_ID + ", "
							                              + KEY_DIR_XML_FILENAME + ", "
							                              + KEY_DIR_XML_VERSION + " , "
							                              + KEY_DIR_XML_VERSION_DELIMITER + ", "
							                              + KEY_DIR_XML_GEO_REGION + ")"
							                              + " values (?,?,?,?, ?)");
				
				directoryInsertStatement.bindString(1, nullToEmpty(directory.getId()));
				directoryInsertStatement.bindString(2, nullToEmpty(directory.getFileName()));
				directoryInsertStatement.bindString(3, nullToEmpty(directory.getVersion()));
				directoryInsertStatement.bindString(4, nullToEmpty(directory.getDelimiter()));
                directoryInsertStatement.bindString(5, nullToEmpty(directory.getGeoRegion()));
				directoryInsertStatement.executeInsert();
			} catch (SQLiteException e) {
				Logger.e(TAG, e.getMessage());
			}
		}
	
	/**
	 * Rebuilds the profile tables from the update configuration. After validating it, empties both
	 * profile tables and the caches, then parses each listed XML from the Profile_update
	 * directory, with certificates looked up under its Custom subdirectory. Any file error returns
	 * false immediately, so the tables then hold only the directories parsed before it.
	 */
	private boolean loadUpdatedDirectories() {
		
		DirectoryParser dirP;
		String directoryFileName = "";
		try{
			Config config = Config.getUpdateInstance(appContext);

			if (!config.isValid()) {
				Logger.e(TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
			Logger.i(TAG, new Object[]{ "Deleting wifi network data"});
			// Cleared before parsing so rows from the previous configuration do not mix with the
			// new ones; this also empties the wildcard cache, so the next lookup reloads it from
			// the new rows.
			delete();
			
			Logger.i(TAG, new Object[]{ "Parsing directories"});			
			dirP = new DirectoryParser(instance);
			String dirPath = appContext.getDir("Profile_update", Context.MODE_PRIVATE)+"/";
			
			for(NetworkDirectoryParser directory : config.getDirectoryXmlList() ){
				FileInputStream isr = null;
				try {
					directoryFileName = dirPath + directory.getFileName();
					isr = new FileInputStream(directoryFileName);
					dirP.setDirectoryID(directory.getId());
					// The certificate path is the same for every directory but is set again before
					// each parse.
					dirP.setCertificatePath(appContext.getDir("Profile_update",
							Context.MODE_PRIVATE).toString()+ "/Custom");
					dirP.readXML(isr);
					Logger.i(TAG,  new Object[]{"loadWifiRecords(): ", String.format("directory %s loaded", directoryFileName)});
				} catch (IOException e) {
					Logger.e(TAG, "loadWifiRecords(): ", String.format("XML file not found %s %s", directoryFileName, e.getMessage()));
					return false;
				} catch (Exception e) {
					Logger.e(TAG, "loadWifiRecords(): ", String.format("error processing directory XML %s %s", directoryFileName, e.getMessage()));
					return false;
				}
				finally{
					closeQuietly(isr);
				}
			}

		} catch (Exception e) {
			Logger.e(TAG, "loadWifiRecords: ",  String.format("error processing directory XML %s %s", directoryFileName, e.getMessage()));
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the directory table back into NetworkDirectoryParser objects, one per distinct row.
	 * There is no ORDER BY, so the order is whatever SQLite returns. Returns an empty list on an
	 * SQLException.
	 */
	public List<NetworkDirectoryParser> getDirectoryXmlList()
	{
		List<NetworkDirectoryParser> directoryList = new ArrayList<NetworkDirectoryParser>();
		
		try
		{
			String[] columns = { KEY_DIR_ID, KEY_DIR_XML_FILENAME, KEY_DIR_XML_VERSION,
								 KEY_DIR_XML_VERSION_DELIMITER, KEY_DIR_XML_GEO_REGION };
			Cursor cursor = dbHelper.getReadableDatabase().query(true,
					                                             TABLE_DIRECTORY_RECORDS,   columns,
					                                             null,
					                                             null,
					                                             null,
					                                             null,
					                                             null,
					                                             null);
			if (cursor != null)
			{
				while(cursor.moveToNext())
				{
					directoryList.add(new NetworkDirectoryParser(cursor.getString(0),           //Directory ID
							                                     cursor.getString(1),           //Filename
							                                     cursor.getString(2),           //Version
																 cursor.getString(3),           //Delimiter
                                                                 cursor.getString(4)));          // Geo Region
				}
				cursor.close();
			}
			
			Logger.i(TAG, new Object[]{ "Total directory record count : ", directoryList.size()});
			
		}
		catch (SQLException e)
		{
			Logger.e(TAG, "getDirectoryXmlList: ", e.getMessage());
		}		
		
		return directoryList;
	}
	
    /**
     * Shared select list for both profile tables. addMatchingRecords reads by position, so index i
     * here is cursor column i: for example 0 is ssid, 4 security_mode, 6 priority, 7 dir_id, 21
     * servernameList and 22 trustedcalist. The last entry is one string holding two names
     * separated by a comma, which SQLite reads as two result columns, 23 and 24.
     */
    private static final String[] networkColumns =
    {
        KEY_SSID,
        KEY_PREFIX,
        KEY_SUFFIX,
        KEY_AUTH_METHOD,
        KEY_SECURITY_MODE, 
        KEY_SECURITY_KEY,
        KEY_PRIORITY,
        KEY_DIR_ID,
        KEY_PROTOCOL,
        KEY_INNER_IDENTITY,
        KEY_OUTER_IDENTITY,
        KEY_CA_CERTIFICATE,
        KEY_VALIDATE_SERVER_CERT,
        KEY_USE_GATEWAY_RETURNED_URL,
        KEY_POST_CONNECT_URL,
        KEY_INPR,
        KEY_SUPPORTED_PREFIX_LIST,
        KEY_SUPPORTED_SUFFIX_LIST,
        KEY_COMMON_RATE_SELECTOR,
        KEY_ISEEL_ENABLED,
        KEY_BROADCAST,
        KEY_SERVERNAMELIST,
        KEY_TRUSTEDCALIST,
		KEY_OUTER_TUNNEL_CRED_TYPE +","+KEY_ACCOUNT
	};

}
