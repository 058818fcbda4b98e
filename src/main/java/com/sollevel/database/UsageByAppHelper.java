package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.usage.ByApp;
import com.sollevel.usage.UsageClock;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton that turns per-app byte counters into per-interval deltas and stores them, one row per
 * app and interval, with older rows later consolidated per app and day.
 */
public class UsageByAppHelper
{

    /**
     * counters of each app at the start of the current interval, apps that
     * show up during the interval are added as they appear
     */
    private HashMap<String, ByApp> startApps;

    /**
     * latest counters of each app, updated on each counter update
     */
    private HashMap<String, ByApp> endApps;

    /*
     * database access helpers
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Compiled once on first insert and reused, so every caller binds fresh values into the same
     * statement before executing it.
     */
    private SQLiteStatement insertStatement;

    private static UsageByAppHelper instance;

    private static class UsageByAppDbHelper extends SQLiteOpenHelper {
        public UsageByAppDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // the auto increment is necessary to make sure that the rowids are
            // never recycled
            final String CREATE_SQL = "create table usage_by_app (id integer primary key autoincrement,  date text,  app text,  package text,  pid integer,  bytes_tx integer,  bytes_rx integer,  ts text)";

            db.execSQL(CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // just throw away the table and rebuild it
            db.execSQL("drop table usage_by_app");
            // Upgrading drops all stored usage; nothing is migrated from the old table.
            onCreate(db);
        }
    }

    private UsageByAppHelper(Context context) {
        endApps = new HashMap<String, ByApp>();
        dbHelper = new UsageByAppDbHelper(context,
                "usage_by_app.db", null, 2);
    }
            
    /**
     * Returns true without inserting when both deltas are zero, so callers cannot tell a skipped
     * row from a stored one.
     */
    private boolean recordAppDelta(String date, String app, String pkg, long pid, long tx, long rx, String ts) {
        boolean result = false;
        try {
            if (insertStatement == null) {
                insertStatement = dbHelper.getWritableDatabase().compileStatement(
                        "insert into usage_by_app (date, app, package, pid, bytes_tx, bytes_rx, ts) values (?,?,?,?,?,?,?)");
            }
            insertStatement.bindString(1, date);
            insertStatement.bindString(2, app);
            insertStatement.bindString(3, pkg);
            insertStatement.bindLong(4, pid);
            insertStatement.bindLong(5, tx);
            insertStatement.bindLong(6, rx);
            insertStatement.bindString(7, ts);

            // The binds above are harmless when skipped here, since every insert rebinds all seven
            // parameters.
            if (tx == 0 && rx == 0)
                // just return success if there is nothing to record
                return true;

            long rowid = insertStatement.executeInsert();
            result = rowid != -1 ? true : false;
            Logger.v("OM.UsageByAppHelper",
                    String.format("RECORDED: %s:%d %s tx=%d rx=%d", app, pid, date, tx, rx));

            if (!result) {
                // if there is a problem we need to get it in the logs
                Logger.e("OM.UsageByAppHelper", "DB INSERT FAILED");
            }
        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByAppHelper", sqle.getMessage());
        }
        return result;
    }

    /**
     * Synchronized so two first callers cannot create two helpers with separate counter maps.
     */
    synchronized public static UsageByAppHelper getInstance(Context context) {
        if (instance == null)
            instance = new UsageByAppHelper(context);
        return instance;
    }

    public void beginTransaction() {
        dbHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * This method will group together all the records and condense into one
     * per each app, per day.
     * 
     * @param date - records dated before this date are consolidated
     * @return the number of consolidated records written
     */
    public int consolidate(String date) {
        // getRecordCount runs before the transaction starts, so the logged count may differ from
        // what is consolidated.
        Logger.i("OM.UsageByAppHelper",
                new Object[] { String.format("consolidate: %s %d", date, getRecordCount()) });
        int newRecordCount = 0;
        final String GROUP_BY = "date, app, package";
        
        final String[] COLUMNS = {
                "date", "app", "package", "pid",
                "sum(bytes_tx)",
                "sum(bytes_rx)"
        };

        Cursor c = null;
        beginTransaction();
        try {
            // Rows already marked CONSOLIDATED are excluded, so running again only folds in newer
            // raw rows and the earlier summary rows survive; a day can then hold several summary
            // rows.
            String where = String.format("date<'%s' and ts<>'%s'", 
                    date, "CONSOLIDATED");

            // Grouped by date, app and package only, so pid is whichever value SQLite picks from
            // the group; the sums cover every pid.
            c = dbHelper.getReadableDatabase().query(
                    true, // distinct
                    "usage_by_app", COLUMNS, where, null, GROUP_BY,
                    null, null, null);

            if (c != null) {
                while (c.moveToNext()) { // build a new consolidated record
                    // The new rows carry ts CONSOLIDATED, which keeps the delete below from
                    // matching them even though it uses the same where clause.
                    if (!recordAppDelta(
                            c.getString(0),
                            c.getString(1),
                            c.getString(2),
                            c.getLong(3),
                            c.getLong(4),
                            c.getLong(5),
                            "CONSOLIDATED")) {
                        // leave the raw rows in place and roll back the inserts made so far
                        return 0;
                    }
                    // Counted even when recordAppDelta skips a zero row, so this is the number of
                    // groups, not rows written.
                    newRecordCount++;
                }
            }

            // delete all the old records
            int deletedCount = dbHelper.getWritableDatabase().delete("usage_by_app", where, null);

            // Reached only without an exception; otherwise the finally below rolls back.
            setTransactionSuccessful();

            Logger.i("OM.UsageByAppHelper",
                    new Object[] { String.format("consolidate: %d records consolidated to %d records",
                            deletedCount, newRecordCount) });

        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByAppHelper", sqle.getMessage());
        } finally {
            if (c != null)
                c.close();
            endTransaction();
        }
        return newRecordCount;
    }
    
    /**
     * delete all the rows that came before the date
     * @param date
     */
    public void delete(String date) {
        try {
            // The date is compared as text, so it must use the same sortable format as the stored
            // date column.
            String sql = String.format("delete from usage_by_app where date < '%s'", date);
            dbHelper.getWritableDatabase().execSQL(sql);
            // Vacuum rebuilds the file to reclaim space freed by the delete; it cannot run inside
            // an open transaction.
            dbHelper.getWritableDatabase().execSQL("vacuum");
        } catch (Exception e) {
            Logger.e("OM.UsageByAppHelper", e.getMessage());
        }
    }

    public void endTransaction() {
        dbHelper.getWritableDatabase().endTransaction();
    }

    public int getRecordCount() {
        int count = 0;
        try {
            final String[] COLUMNS = { "count(*)" };
            Cursor c = dbHelper.getReadableDatabase().query("usage_by_app",
                    COLUMNS, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
                c.close();
            }
        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByAppHelper", sqle.getMessage());
            return 0;
        }
        return count;
    }

    /**
     * Closes the current interval and starts the next with the given counters as the new
     * baselines.
     */
    public void handleTimeBoundary(String date, ArrayList<ByApp> usage) {
        synchronized (this) {
            // if the usage update time was between the last time boundary
            // and this one, we should record one more time to record that usage.
            if (startApps != null && date != null)
                recordUsage(date);

            Logger.v("OM.UsageByAppHelper", "=== handleTimeBoundary ===");
            // Start map is rebuilt from the latest snapshot only, so apps absent from usage get no
            // baseline this interval.
            startApps = new HashMap<String, ByApp>();

            for (ByApp entry : usage) {
                startApps.put(entry.getKey(), entry);
                Logger.v("OM.UsageByAppHelper", "new start: " + entry);
            }

            // drop the end counters of apps that have no start counters
            if (endApps.values() != null) {
                Iterator<ByApp> i = endApps.values().iterator();
                while (i.hasNext()) {
                    ByApp next = i.next();
                    // remove it if we dont have its key in our start collection
                    if (!startApps.containsKey(next.getKey())) {
                        Logger.v("OM.UsageByAppHelper", "purging: " + next.toString());
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * clear out older dates
     */
    public void purge(int delta) {
        int beforeCount = getRecordCount();
        // delta is passed to UsageClock to produce the cutoff date; rows strictly before it are
        // removed.
        delete(UsageClock.getDateString(delta));
        int afterCount = getRecordCount();
        Logger.i("OM.UsageByAppHelper",
                new Object[] { String.format("purge: records before/after %d/%d", beforeCount, afterCount) });
    }

    /**
     * record the difference between the current counters and the start
     * counters of each app, apps without a difference get no new record
     * 
     * @param date - date the usage is recorded under
     */
    public boolean recordUsage(String date) {
        Logger.v("OM.UsageByAppHelper", "== recordUsage ==");
        synchronized (this) {
            // compute deltas and record them
            if (endApps.values() != null) {
                for (ByApp cur : endApps.values()) {
                    ByApp start = startApps.get(cur.getKey());
                    // Apps first seen after the interval began have a start only once
                    // updateCounters added one.
                    if (start != null) {
                        // make sure we can compute bytes
                        recordAppDelta(date, cur, start);
                    }
                }
            }
        }
        return true;
    }
    
    private boolean recordAppDelta(String date, ByApp now, ByApp earlier) {
        long tx = now.getBytesTx() - earlier.getBytesTx();
        long rx = now.getBytesRx() - earlier.getBytesRx();

        // we had an underflow, so ignore the values
        if (tx < 0 || rx < 0) {
            Logger.w("OM.UsageByAppHelper",
                    String.format("ignoring negative values lastTx=%d lastRx%d startTx=%d startRx=%d",
                            now.getBytesTx(), now.getBytesRx(), earlier.getBytesTx(), earlier.getBytesRx()));
            return false;
        }

        // Stored under the current app name, package and pid of the latest counters, stamped with
        // the current time.
        return recordAppDelta(date, now.getAppName(), now.getPackageName(), now.getPid(), tx, rx, UsageClock.getCurrentTimeString());
    }

    public void setTransactionSuccessful() {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * store the latest counters of each app, the deltas are computed when
     * the usage is recorded
     */
    public boolean updateCounters(ArrayList<ByApp> usages) {
        synchronized (this) {
            for (ByApp usage : usages) {
                // Looked up before startApps is touched, so a new app gets both its start and end
                // copies from this same sample and records zero until it grows.
                ByApp app = endApps.get(usage.getKey());

                // record a new entry for the new application
                if (startApps != null && startApps.get(usage.getKey()) == null) {
                    // Copied so later updates to the end counter do not also move the baseline.
                    startApps.put(usage.getKey(), new ByApp(usage));
                    Logger.v("OM.UsageByAppHelper", "recordUsage (new start): " + usage.toString());
                }

                if (app == null) {
                    // a new app must of happened since the last hour transition
                    endApps.put(usage.getKey(), new ByApp(usage));
                    Logger.v("OM.UsageByAppHelper", "recordUsage (new): " + usage.toString());
                } else {
                    // just update the current counters
                    app.setBytesTx(usage.getBytesTx());
                    app.setBytesRx(usage.getBytesRx());
                    Logger.v("OM.UsageByAppHelper", "recordUsage (existing): " + app.toString());
                }
            }
        }
        return true;
    }
}
