/*
 * Caches access point and probe lookup results in SQLite, with an in-memory map in front of the
 * networks table. add writes one networks_cache row per response tag, keyed "ssid-tag", and
 * mirrors it into the map. getResponse reads through the map and, on a miss, queries the table and
 * refills the map. Each row carries a TTL and an expiry time, which later connection outcomes
 * shorten or lengthen. The constructor registers the maintenance receiver, sets a daily alarm and
 * subscribes to cellular find responses, and uninitialize undoes all three.
 */
package com.sollevel.themis.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.event.EventCenter;
import app.network2.NetworkService;
import app.network2.OMNetwork;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class CacheManager extends SQLiteOpenHelper
{
    /**
     * Raising the version triggers onUpgrade, which only reruns the CREATE TABLE IF NOT EXISTS
     * statements, so tables that already exist keep their old columns.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "themis_db";

    private static final String NETWORKS_CACHE_TABLE = "networks_cache";
    private static final String PROBE_CACHE_TABLE = "probe_cache";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SSID = "ssid";
    private static final String COLUMN_MAC = "mac";
    private static final String COLUMN_AP_RESPONSE = "ap_response";
    private static final String COLUMN_EXPIRY_TIME = "expiry_time";
    private static final String COLUMN_EVALUATION_RESULT = "eval_res";
    private static final String COLUMN_TTL = "ttl";
    private static final String COLUMN_KEY = "key";

    private Context context;
    private ThemisHandler controller;
    /**
     * Time of the last full clear of responseCache; trimCache wipes the map once more than two
     * hours have passed since then.
     */
    private long lastClearTime = System.currentTimeMillis();

    private AlarmManager alarmManager;
    private PendingIntent maintenanceIntent;

    /**
     * Entry cap for responseCache. Going over it clears the whole map rather than evicting single
     * entries.
     */
    private static final int LRU_CACHE_LIMIT = 200;
    /**
     * Keys are createId values. Values hold the raw JSON and expiry of a networks_cache row, and
     * the JSON is parsed again on every read. All access goes through synchronized methods, apart
     * from the two TTL update paths.
     */
    private LinkedHashMap<String, CacheEntry> responseCache = new LinkedHashMap<String, CacheEntry>();

    /**
     * Cellular response cache. Its table is created in onCreate, and it is maintained in
     * doCacheMaintenance.
     */
    private final CellularNetworkCache localCache;

    private FindResponseReceiver findResponseReceiver;
    private CacheMaintenanceReceiver maintenanceReceiver;

    public CacheManager(Context context, ThemisHandler controller)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.controller = controller;

        this.maintenanceReceiver = new CacheMaintenanceReceiver(controller);

        registerMaintenanceReceiver(context);
        scheduleMaintenance(context);

        localCache = new CellularNetworkCache();

        findResponseReceiver = new FindResponseReceiver();
        EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, findResponseReceiver);
    }

    /**
     * Sets TTL and expiry (now + ttl) on the row for each associated BSSID, and drops the map
     * entry of any updated row so the next read reloads it. The returned count is from the last
     * BSSID's update only, not a total. A null list, or a failure before the first update, returns
     * 0.
     */
    private int updateTtl(String ssid, List<String> associatedBssids, long ttl)
    {
        long currentTime = System.currentTimeMillis();
        int rowsUpdated = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();

            // Skips rows already on this TTL, so repeated calls do not push their expiry further
            // out.
            String where = String.format("%s =? and %s != ?", COLUMN_ID, COLUMN_TTL);
            if (associatedBssids != null) {
                for (String bssid : associatedBssids) {
                    String id = createId(ssid, StringUtils.stripBssid(bssid));

                    ContentValues values = new ContentValues();
                    values.put(COLUMN_EXPIRY_TIME, currentTime + ttl);
                    values.put(COLUMN_TTL, ttl);

                    rowsUpdated = db.update(NETWORKS_CACHE_TABLE, values, where, new String[]{id, String.valueOf(ttl)});
                    Logger.d("OM.Themis.Db.CacheManager", "Updated " + rowsUpdated + " TTL rows for " + id);

                    if (rowsUpdated > 0) {
                        responseCache.remove(id);
                    }
                }
            }

        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        return rowsUpdated;
    }

    /**
     * Reads the map first. On a miss, it loads every row for this SSID and stripped BSSID into the
     * map and asks the map again. An entry that is cached but expired, when includeExpired is
     * false, still causes the database query, which reloads the same expired data and again
     * returns null.
     */
    private synchronized ThemisAPResponse loadResponse(WiFiNetwork wifiNet, boolean includeExpired)
    {
        ThemisAPResponse response = getCachedResponse(wifiNet, includeExpired);
        if (response != null) {
            return response;
        }

        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String where = String.format("%s = ? and %s = ?", COLUMN_SSID, COLUMN_MAC);
            c = db.query(NETWORKS_CACHE_TABLE,
                new String[]{COLUMN_ID, COLUMN_AP_RESPONSE, COLUMN_EXPIRY_TIME},
                where,
                new String[]{wifiNet.getSSID(), wifiNet.strippedBssid},
                null, null, null);

            while (c.moveToNext()) {
                cacheResponse(c.getString(0), c.getString(1), c.getLong(2));
            }
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        } finally {
            if (c != null) c.close();
        }

        return getCachedResponse(wifiNet, includeExpired);
    }

    private void registerMaintenanceReceiver(Context context)
    {
        // Must equal the action set in scheduleMaintenance, or the alarm broadcast never reaches
        // this receiver.
        IntentFilter filter = new IntentFilter("cache_maintenance_action");
        // The alarm broadcast is a global one, so the receiver is registered with the context.
        context.registerReceiver(maintenanceReceiver, filter);
    }

    /**
     * Trims before inserting, so a full clear never removes the entry being added.
     */
    private void cacheResponse(String network, String response, long expiryTime)
    {
        trimCache();
        CacheEntry entry = new CacheEntry(expiryTime, response);
        responseCache.put(network, entry);
    }

    private boolean isCacheExpired()
    {
        long elapsed = System.currentTimeMillis() - lastClearTime;
        // two hours
        return (elapsed > 7200000L);
    }

    /**
     * Returns a freshly parsed response with prefix set to the network's SSID, so callers may
     * change it without touching the map. Unparseable JSON gives null. When includeExpired is
     * false, expiry must be strictly after now: an entry expiring exactly now is treated as
     * expired.
     */
    private ThemisAPResponse getCachedResponse(WiFiNetwork wifiNet, boolean includeExpired)
    {
        ThemisAPResponse response = null;
        String id = createId(wifiNet.getSSID(), wifiNet.strippedBssid);
        CacheEntry cached = responseCache.get(id);
        if (cached != null) {
            response = ThemisAPResponse.parseJson(cached.response);
            if (response == null) return null;
            response.prefix = wifiNet.getSSID();
        }

        if (!includeExpired && (cached == null || cached.expiryTime <= System.currentTimeMillis())) {
            return null;
        }
        return response;
    }

    /**
     * Clears the map at 201 entries, or after two hours, and restarts the two-hour window.
     */
    private void trimCache()
    {
        if ((responseCache.values().size() > LRU_CACHE_LIMIT) || isCacheExpired()) {
            lastClearTime = System.currentTimeMillis();
            responseCache.clear();
        }
    }

    /**
     * Cancels any alarm for an equal PendingIntent (same request code 3 and intent) before setting
     * the new one, so building a second manager does not add a second repeating alarm. RTC alarms
     * do not wake the device, so a run may be delayed until the device is awake.
     */
    private void scheduleMaintenance(Context context)
    {
        // Setting the package limits delivery to this app's receivers.
        Intent intent = new Intent().setPackage(context.getPackageName());
        intent.setAction("cache_maintenance_action");

        maintenanceIntent = PendingIntent.getBroadcast(context, 3, intent, 0);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(maintenanceIntent);

        // first run five minutes from now, then daily
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(System.currentTimeMillis());
        then.add(Calendar.MILLISECOND, 300000);

        alarmManager.setRepeating(AlarmManager.RTC, then.getTimeInMillis(), AlarmManager.INTERVAL_DAY, maintenanceIntent);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * this must run once per registration.
     */
    private void unscheduleMaintenance(Context context)
    {
        context.unregisterReceiver(maintenanceReceiver);
        if (alarmManager != null) {
            alarmManager.cancel(maintenanceIntent);
        }
    }

    /**
     * Stores one row per tag of the response, under the response's prefix rather than the
     * network's SSID. All rows share the same expiry and evaluation result. Any exception is
     * logged and the remaining tags are skipped.
     */
    public synchronized void add(WiFiNetwork wifiNet, ThemisAPResponse res)
    {
        Logger.d("OM.Themis.Db.CacheManager", "Adding data for network ", wifiNet.ssid);
        try {
            SQLiteDatabase db = getWritableDatabase();

            // one hour for false positives, four hours otherwise
            long ttl = wifiNet.isThemisFalsePositiveNetwork() ? 3600000L : 14400000L;

            // An empty response wins over the false-positive check, so an empty false-positive
            // network is stored as ipass_unknown, though its TTL is still one hour.
            EnumEvaluationResult result = (wifiNet.hasEmptyThemisNetworksResponse()) ?
                EnumEvaluationResult.ipass_unknown :
                (wifiNet.isThemisFalsePositiveNetwork()) ? EnumEvaluationResult.false_positive : EnumEvaluationResult.yes_ipass;

            long expiryTime = System.currentTimeMillis() + ttl;
            String ssid = res.prefix;
            String serializedResponse = res.getJsonString();

            for (String mac : res.tags) {
                String id = createId(ssid, mac);

                // Removing the old row first is required because id is the PRIMARY KEY, and insert
                // would otherwise fail with -1. This also drops the old map entry.
                delete(ssid, mac);

                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, id);
                values.put(COLUMN_MAC, mac.toLowerCase());
                values.put(COLUMN_SSID, ssid);
                values.put(COLUMN_AP_RESPONSE, serializedResponse);
                values.put(COLUMN_EXPIRY_TIME, expiryTime);
                values.put(COLUMN_EVALUATION_RESULT, result.toString());
                values.put(COLUMN_TTL, ttl);

                long row = db.insert(NETWORKS_CACHE_TABLE, null, values);
                // The map entry is added even when the insert returned -1, so reads can hit data
                // that was never stored.
                cacheResponse(id, serializedResponse, expiryTime);

                if (row == -1) {
                    Logger.i("OM.Themis.Db.CacheManager", new Object[]{String.format("Failed to add %s-%s data to networks cache",
                        ssid, mac)});
                } else {
                    Logger.d("OM.Themis.Db.CacheManager", String.format("Added %s-%s data to networks cache",
                        ssid, mac));
                }
            }
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", "Could not add ssid-bssid data to networks cache ",
                wifiNet.getSSID(), wifiNet.getBSSID());
        }
    }

    /**
     * Replaces the probe_cache row keyed "prefix-tag" for each tag, with expiry one day from now.
     * The finally block closes the helper's database, and the next get...Database call opens it
     * again.
     */
    public synchronized void addProbeResponse(ThemisAPResponse res)
    {
        SQLiteDatabase db = null;
        try {
            // one day
            long expiryTime = System.currentTimeMillis() + 86400000L;
            db = getWritableDatabase();
            for (String tag : res.tags) {
                String id = createId(res.prefix, tag);

                ContentValues values = new ContentValues();
                values.put(COLUMN_KEY, id);
                values.put(COLUMN_EXPIRY_TIME, expiryTime);

                int count = db.delete(PROBE_CACHE_TABLE, String.format("%s =?", COLUMN_KEY),
                    new String[]{id});

                Logger.v("OM.Themis.Db.CacheManager", "Deleted " + count + " from " + PROBE_CACHE_TABLE);

                long row = db.insert(PROBE_CACHE_TABLE, null, values);
                if (row == -1) {
                    Logger.e("OM.Themis.Db.CacheManager", "Could not insert row for ", res.toString());
                }
            }
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Responses are dropped unless the handler's state is use. Errors are logged at info level and
     * not thrown.
     */
    public synchronized void addResponse(CellularNetworkResponse cnResponse)
    {
        try {
            if (controller.getKronosState() == EnumKronosState.use) {
                localCache.add(getWritableDatabase(), cnResponse);
            }

        } catch (Exception e) {
            Logger.i("OM.Themis.Db.CacheManager", new Object[]{e.getMessage()});
        }
    }

    /**
     * Called on the first get...Database call after construction, so localCache is already set
     * here. IF NOT EXISTS lets onUpgrade reuse this method safely.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            NETWORKS_CACHE_TABLE + "(" + COLUMN_ID + " TEXT PRIMARY KEY," +
            COLUMN_MAC + " TEXT NOT NULL," +
            COLUMN_SSID + " TEXT NOT NULL," +
            COLUMN_AP_RESPONSE + " TEXT NOT NULL," +
            COLUMN_EXPIRY_TIME + " INTEGER NOT NULL," +
            COLUMN_EVALUATION_RESULT + " TEXT NOT NULL," +
            COLUMN_TTL + " INTEGER NOT NULL" + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " +
            PROBE_CACHE_TABLE + "(" + COLUMN_KEY + " TEXT PRIMARY KEY," +
            COLUMN_EXPIRY_TIME + " INTEGER NOT NULL)");

        localCache.createTable(db);
    }

    /**
     * Nothing is dropped or migrated; only missing tables are created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.i(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));
        onCreate(db);
    }

    public void uninitialize(Context context)
    {
        unscheduleMaintenance(context);
        EventCenter.getInstance().unsubscribe(findResponseReceiver);
    }

    /**
     * The map entry is removed even when the database delete fails, so the next read goes back to
     * the table.
     */
    public synchronized void delete(String ssid, String mac)
    {
        String id = createId(ssid, mac);
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(NETWORKS_CACHE_TABLE, String.format("%s =?", COLUMN_ID),
                new String[]{id});
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager",
                "Could not delete ssid-bssid combo data from networks cache ", ssid, mac);
        }
        responseCache.remove(id);
    }

    /**
     * The where clause "1" matches every row, which makes delete return the row count. The
     * cellular table is left untouched. The map is cleared only if both deletes succeed.
     */
    public synchronized void deleteAll()
    {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int count = db.delete(NETWORKS_CACHE_TABLE, "1", null);
            Logger.i("OM.Themis.Db.CacheManager", "Deleted ", NETWORKS_CACHE_TABLE, " all rows, count = ", count);

            count = db.delete(PROBE_CACHE_TABLE, "1", null);
            Logger.i("OM.Themis.Db.CacheManager", "Deleted ", PROBE_CACHE_TABLE, " all rows, count = ", count);
            responseCache.clear();
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", "Exception = ", e);
        }
    }

    /**
     * Removes probe rows whose expiry is at or before now, then closes the database.
     */
    public synchronized void deleteExpiredProbeRows()
    {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete(PROBE_CACHE_TABLE, String.format("%s <=?", COLUMN_EXPIRY_TIME),
                new String[]{Long.toString(System.currentTimeMillis())});
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Clears the whole map first, so later reads reload from the table, then deletes expired
     * networks_cache rows using the ipass_unknown text in the condition. Returns the deleted
     * count, or 0 on failure.
     */
    public synchronized int deleteExpiredUnknownRows()
    {
        int count = 0;
        responseCache.clear();
        long currentTime = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            count = db.delete(NETWORKS_CACHE_TABLE, String.format("%s <=? and %s <=?", COLUMN_EXPIRY_TIME,
                COLUMN_EVALUATION_RESULT),
                new String[]{Long.toString(currentTime), EnumEvaluationResult.ipass_unknown.toString()});
            Logger.i("OM.Themis.Db.CacheManager", "Deleted expired 'ipass_unknown' rows, count = ", count);
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", "Could not delete expired data from networks cache");
        }
        return count;
    }

    /**
     * Deletes rows whose expiry is earlier than 30 days ago.
     */
    public synchronized void deleteRecordsOlderThan30Days()
    {
        int count = 0;
        responseCache.clear();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // 30 days is 2,592,000,000 ms, more than the int maximum of 2,147,483,647, so the 30L
            // literal is needed to keep the product a long.
            long tmPrior30Days = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
            count = db.delete(NETWORKS_CACHE_TABLE, String.format("%s <?", COLUMN_EXPIRY_TIME),
                new String[]{Long.toString(tmPrior30Days)});
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        } finally {
            if (db != null) {
                // Logs only when the database was opened.
                Logger.i("OM.Themis.Db.CacheManager", "Total rows deleted", count);
                db.close();
            }
        }
    }

    /**
     * Not synchronized itself; each step takes or uses its own locking. Expired unknown network
     * rows are removed before cellular maintenance runs.
     */
    public void doCacheMaintenance()
    {
        deleteExpiredUnknownRows();
        localCache.performCacheMaintenance(getWritableDatabase());
    }

    /**
     * Gives each of the SSID's associated BSSIDs a one-hour TTL. Rows already on one hour are not
     * extended.
     */
    public int downgradeFailedNetwork(String ssid)
    {
        NetworkService pst = NetworkService.getInstance(context);
        List<String> bssids = pst.getAssociatedBSSIDs(ssid);
        // one hour
        return updateTtl(ssid, bssids, 3600000L);
    }

    /**
     * Returns the distinct probe_cache keys, which are "prefix-tag" ids rather than bare SSIDs. A
     * failure opening the database is thrown to the caller, because that call sits outside the try
     * block.
     */
    public synchronized List<String> getCachedSsids()
    {
        List<String> list = new ArrayList<String>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(String.format("select distinct %s from %s", COLUMN_KEY, PROBE_CACHE_TABLE), null);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }

        return list;
    }

    /**
     * Merges the cached responses for every access point of the network. The first hit becomes the
     * result object. Later hits fill in latitude or longitude still set to -181.0, which marks a
     * missing value. Each access point adds its lowercased BSSID to tags. With three access points
     * and the second uncached, the result is null; an empty network also gives null.
     */
    public synchronized ThemisAPResponse getResponse(OMNetwork network, boolean includeExpired)
    {
        ThemisAPResponse themisRes = null;
        if (network == null) return null;

        for (WiFiNetwork wifi : network.getWifiNetworks()) {
            ThemisAPResponse partialRes = loadResponse(wifi, includeExpired);
            if (partialRes == null) {
                // every access point of the network must be cached
                themisRes = null;
                break;
            }
            if (themisRes == null) themisRes = partialRes;

            if (themisRes.getLatitude() == -181.0) {
                themisRes.setLatitude(partialRes.getLatitude());
            }
            if (themisRes.getLongitude() == -181.0) {
                themisRes.setLongitude(partialRes.getLongitude());
            }
            themisRes.tags.add(wifi.strippedBssid.toLowerCase());
        }
        if (themisRes != null) {
            Logger.i("OM.Themis.Db.CacheManager",
                new Object[]{String.format("Cached response for %s => %s", themisRes.toString(), themisRes.getJsonString())});
        }

        return themisRes;
    }

    /**
     * Checks the cellular cache in memory first, then its table. Any exception is logged and gives
     * null.
     */
    public synchronized CellularNetworkResponse getResponse(CellularNetwork cellNet)
    {
        if (cellNet == null) {
            return null;
        }

        try {
            CellularNetworkResponse res = localCache.getResponseFromLocalCache(cellNet, false);
            if (res != null) { 
                return res;
            }

            return localCache.getResponse(getReadableDatabase(), cellNet, false);
        } catch (Exception e) {
            Logger.i("OM.Themis.Db.CacheManager", new Object[]{e.getMessage()});
        }

        return null;
    }

    /**
     * Sets a fifteen-minute TTL on every BSSID associated with the SSID, except rows already on
     * that TTL.
     */
    public int upgradeSuccessfulTtl(String ssid)
    {
        NetworkService pst = NetworkService.getInstance(context);
        List<String> bssids = pst.getAssociatedBSSIDs(ssid);
        // fifteen minutes
        return updateTtl(ssid, bssids, 900000L);
    }

    /**
     * Only the tag is lowercased, so ("Cafe", "AA:BB") gives "Cafe-aa:bb", and SSID case still
     * matters. A null tag throws a NullPointerException.
     */
    public String createId(String prefix, String tag)
    {
        return String.format("%s-%s", prefix, tag.toLowerCase());
    }

    /**
     * Matches the row by the network's SSID and stripped BSSID. Rows on any TTL other than four
     * hours, such as false-positive or already adjusted rows, are left unchanged and the method
     * returns 0.
     */
    public int upgradeSuccessfullyConnectedNetwork(WiFiNetwork wifi)
    {
        long currentTime = System.currentTimeMillis();
        int rowsUpdated = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();

            String where = String.format("%s =? and %s =?", COLUMN_ID, COLUMN_TTL);
            String id = createId(wifi.ssid, wifi.strippedBssid);

            // eight hours, only for rows still on the regular four hour TTL
            ContentValues values = new ContentValues();
            values.put(COLUMN_EXPIRY_TIME, currentTime + 28800000L);
            values.put(COLUMN_TTL, 28800000L);

            rowsUpdated = db.update(NETWORKS_CACHE_TABLE, values, where,
                new String[]{id, Long.toString(14400000L)});
            Logger.i("OM.Themis.Db.CacheManager", "Updated rows, count = ", rowsUpdated);

            if (rowsUpdated > 0) {
                responseCache.remove(id);
            }

        } catch (Exception e) {
            Logger.e("OM.Themis.Db.CacheManager", "Could not update data in networks cache");
        }
        return rowsUpdated;
    }

    /**
     * Only events with response code 200 are stored. Each response goes through addResponse, which
     * also applies the Kronos state check.
     */
    private class FindResponseReceiver extends OMEventReceiver<OMThemisFindCNResponseEvent>
    {

        @Override
        public void onEvent(OMThemisFindCNResponseEvent event)
        {
            if (event.getResponseCode() == 200) {
                for (CellularNetworkResponse response : event.getCNResponseList()) {
                    addResponse(response);
                }
            }
        }
    }

    /**
     * The constant names are the text stored in eval_res, so renaming a constant stops it from
     * matching rows already stored.
     */
    private enum EnumEvaluationResult
    {
        yes_ipass,
        ipass_unknown,
        false_positive
    };
}
