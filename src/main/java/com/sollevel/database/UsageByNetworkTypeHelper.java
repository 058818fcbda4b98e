/*
 * Keeps per-date byte totals for the wifi and mds counters in a SQLite table. updateCounters feeds
 * the latest DataUsage into the two TrafficCounters, and handleTimeBoundary writes each counter as
 * a row under the date it is given, then resets both. consolidate folds raw rows older than a date
 * into one CONSOLIDATED row per date and type. getNetworkUsage sums bytes over a selection, and
 * purge deletes rows older than a date offset. One shared instance comes from getInstance, and the
 * counter methods lock on that instance.
 */
package com.sollevel.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.usage.ByNetworkType;
import com.sollevel.usage.DataUsage;
import com.sollevel.usage.TrafficCounter;
import com.sollevel.usage.UsageClock;
import com.sollevel.util.Logger;

public class UsageByNetworkTypeHelper
{
    private final TrafficCounter wifiCounter;
    private final TrafficCounter mdsCounter;
    private final SQLiteOpenHelper dbHelper;
    /**
     * Holds the cursor of the last getNetworkUsage query; it is closed before the next query or
     * when the query reads nothing, but stays open after a successful read.
     */
    private Cursor cachedCursor;

    /**
     * Compiled on the first insertRow call and reused after that; each call rebinds all five
     * parameters before it executes.
     */
    private SQLiteStatement insertStatement;

    private static UsageByNetworkTypeHelper instance;
    
    private static class UsageByNetworkTypeDbHelper extends SQLiteOpenHelper {
        public UsageByNetworkTypeDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Date and ts are text columns, so every date filter in this class compares strings
            // and orders dates correctly only when the date strings sort lexicographically.
            final String CREATE_SQL = "create table usage_by_network_type (id integer primary key autoincrement,  date text,  type text,  bytes_tx integer,  bytes_rx integer,  ts text)";
            db.execSQL(CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // just throw away the table and rebuild it
            db.execSQL("drop table usage_by_network_type");
            onCreate(db);
        }
    }

    private UsageByNetworkTypeHelper(Context context) {
        // Any version change runs onUpgrade, which drops the table and every stored row.
        dbHelper = new UsageByNetworkTypeDbHelper(context, "usage_by_network_type.db", null, 2);
            
        wifiCounter = new TrafficCounter(TrafficCounter.wifiType, "media");
        mdsCounter = new TrafficCounter(TrafficCounter.mdsType, "media");
    }

    /**
     * Returns true only when executeInsert gives a rowid other than -1; a SQLiteException is
     * logged and gives false. Unlike insertUsage, it also writes all-zero rows.
     */
    private boolean insertRow(String date, String type, long tx, long rx, String ts) {
        boolean result = false;
        try {
            if (insertStatement == null) {
                insertStatement = dbHelper.getWritableDatabase().compileStatement(
                        "insert into usage_by_network_type (date, type, bytes_tx, bytes_rx, ts) values (?,?,?,?,?)");
            }
            insertStatement.bindString(1, date);
            insertStatement.bindString(2, type);
            insertStatement.bindLong(3, tx);
            insertStatement.bindLong(4, rx);
            insertStatement.bindString(5, ts);

            long rowid = insertStatement.executeInsert();
            result = rowid != -1 ? true : false;
            Logger.v("OM.UsageByNetworkTypeHelper", String.format("RECORDED: %s tx=%d rx=%d", type, tx, rx));

            if (!result) {
                // if there is a problem we need to get it in the logs
                Logger.e("OM.UsageByNetworkTypeHelper", "DB INSERT FAILED");
            }
        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByNetworkTypeHelper", sqle.getMessage());
        }
        return result;
    }

    /**
     * Returns false both when the usage is all zero and when the insert fails, so callers can't
     * tell a skipped row from a failed one. For example, tx=0 and rx=0 writes nothing, while tx=0
     * and rx=5 writes a row.
     */
    private boolean insertUsage(String date, String typeName, DataUsage usage) {
        boolean result = false;

        // we dont want to record all zero'ed transactions
        if (usage.getBytesTx() > 0 || usage.getBytesRx() > 0) {
            result = insertRow(date, typeName, usage.getBytesTx(), usage.getBytesRx(), UsageClock.getCurrentTimeString());
        } else {
            Logger.v("OM.UsageByNetworkTypeHelper", "insert: counters are zero, skipping db insert");
        }

        return result;
    }

    /**
     * The Context of the first call builds the instance, and contexts passed in later calls are
     * ignored.
     */
    synchronized public static UsageByNetworkTypeHelper getInstance(Context context) {
        if (instance == null)
            instance = new UsageByNetworkTypeHelper(context);
        return instance;
    }

    public void beginTransaction() {
        dbHelper.getWritableDatabase().beginTransaction();
    }

    /**
     * This method will group together all the records and condense into one per
     * type, per day.
     * 
     * @param date - records dated before this date are consolidated
     * @return the number of consolidated records written
     */
    public int consolidate(String date) {
        // getRecordCount runs a separate count query just for this log line.
        Logger.i("OM.UsageByNetworkTypeHelper",
                new Object[] { String.format("consolidate: %s %d", date, getRecordCount()) });

        int deletedCount = 0;
        int newRecordCount = 0;

        final String GROUP_BY = "date, type";
        final String[] COLUMNS = { "date", "type", "sum(bytes_tx)", "sum(bytes_rx)" };

        try {
            beginTransaction();

            // Excluding rows already tagged CONSOLIDATED keeps a repeated call from summing them
            // again. A new consolidated row can then sit beside an older one for the same date and
            // type, and sums over the table still add both.
            String where = String.format("date<'%s' and ts<>'%s'", 
                    date, "CONSOLIDATED");

            // With GROUP_BY and the sums, three raw rows for one date and type with tx 10, 20 and
            // 5 give a single cursor row with tx 35.
            Cursor c = dbHelper.getReadableDatabase().query(
                    true, // distinct
                    "usage_by_network_type", COLUMNS, where, null, GROUP_BY, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {// build a new consolidated record
                    // Groups whose sums are zero are still written here, because insertRow has no
                    // zero check.
                    if (!insertRow(c.getString(0),
                            c.getString(1),
                            c.getLong(2), c.getLong(3),
                            "CONSOLIDATED")) {
                        // leave the raw rows in place and roll back the inserts made so far
                        c.close();
                        // Ending the transaction without marking it successful rolls back the
                        // consolidated rows inserted so far.
                        endTransaction();
                        return 0;
                    }
                    // Only counted when insertRow succeeded.
                    newRecordCount++;
                }
                c.close();

                // delete all the old records
                deletedCount = dbHelper.getWritableDatabase().delete("usage_by_network_type", where, null);
                Logger.i("OM.UsageByNetworkTypeHelper",
                        new Object[] { String.format("consolidate: %d records consolidated to %d records",
                                deletedCount, newRecordCount) });
            }
            // If the query gave no cursor, the transaction commits with nothing changed.
            setTransactionSuccessful();
            endTransaction();

        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByNetworkTypeHelper", sqle.getMessage());
        }
        return newRecordCount;
    }

    /**
     * delete all the rows that came before the date
     * 
     * @param date
     */
    public void delete(String date) {
        try {
            // There is no ts filter here, so consolidated rows before the date are deleted too,
            // not just raw ones.
            String sql = String.format("delete from usage_by_network_type where date < '%s'", date);
            dbHelper.getWritableDatabase().execSQL(sql);
            // VACUUM rebuilds the database file to give back the space freed by the delete.
            dbHelper.getWritableDatabase().execSQL("vacuum");
        } catch (Exception e) {
            Logger.e("OM.UsageByNetworkTypeHelper", e.getMessage());
        }
    }

    /**
     * Exceptions from ending the transaction are logged and swallowed, so callers never see them.
     */
    public void endTransaction() {
        try {
            dbHelper.getWritableDatabase().endTransaction();
        } catch (Exception e) {
            Logger.e("OM.UsageByNetworkTypeHelper", "Exception:", e.getMessage());
        }
    }

    /**
     * Synchronized so that two callers can't close or replace cachedCursor under each other. With
     * no GROUP BY, the query sums every row that matches the selection into a single row.
     */
    synchronized public ByNetworkType getNetworkUsage(String selection, String type) {
        ByNetworkType result = null;
        try {
            final String[] SELECTED_COLUMNS = {
                    "sum(bytes_tx)", "sum(bytes_rx)"
            };
            Logger.i("OM.UsageByNetworkTypeHelper", new Object[] { "getNetworkUsage: " + selection });

            // close out the old cursor if there is one
            if (cachedCursor != null && !cachedCursor.isClosed()) {
                cachedCursor.close();
            }

            cachedCursor = dbHelper.getReadableDatabase().query(
                    true, // distinct
                    "usage_by_network_type", SELECTED_COLUMNS, selection, null, null, null, null, null);
            if (cachedCursor != null) {
                if (cachedCursor.moveToNext()) {
                    // The label is fixed as "usage", and the type is the caller's string, not read
                    // from the table.
                    result = new ByNetworkType("usage", type, cachedCursor.getLong(0), cachedCursor.getLong(1));
                } else {
                    cachedCursor.close();
                }
            }

        } catch (SQLiteException sqle) {
            if (cachedCursor != null) {
                cachedCursor.close();
            }
            Logger.e("OM.UsageByNetworkTypeHelper", sqle.getMessage());
        }
        return result;
    }

    public ByNetworkType getNetworkUsage(String startDate, String endDate, String type) {
        ByNetworkType result = null;

        // Equal dates give an exact date match; otherwise the range includes both ends. For
        // example, start "a" and end "c" give date>='a' and date<='c', both compared as text. The
        // values are joined straight into the SQL string.
        final String SELECTION = (startDate.equals(endDate)) ? "date='" + startDate
                + "' and type='" + type + "'" : "date>='"
                + startDate + "' and date<='" + endDate + "' and type='" + type + "'";
        result = getNetworkUsage(SELECTION, type);
        return result;
    }

    /**
     * Counts raw and consolidated rows alike, and returns 0 on error, which looks the same as an
     * empty table.
     */
    public int getRecordCount() {
        int count = 0;
        try {
            final String[] COLUMNS = { "count(*)" };
            Cursor c = dbHelper.getReadableDatabase().query("usage_by_network_type", COLUMNS, null, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
                c.close();
            }

        } catch (SQLiteException sqle) {
            Logger.e("OM.UsageByNetworkTypeHelper", sqle.getMessage());
            return 0;
        }
        return count;
    }

    /**
     * A null date resets both counters without writing anything, so that interval's usage is
     * discarded.
     */
    public void handleTimeBoundary(String date) {
        synchronized (this) {
            if (date != null) {
                // record the wifi and mds usage of the ended interval
                insertUsage(date, TrafficCounter.wifiType, wifiCounter);
                insertUsage(date, TrafficCounter.mdsType, mdsCounter);
            }
            // The reset must come after both inserts, or the ended interval would be recorded as
            // zero and skipped.
            wifiCounter.reset();
            mdsCounter.reset();
        }
    }

    /**
     * clear out older dates
     */
    public void purge(int delta) {
        // The before and after counts are used only for the log line.
        int beforeCount = getRecordCount();
        delete(UsageClock.getDateString(delta));
        int afterCount = getRecordCount();
        Logger.i("OM.UsageByNetworkTypeHelper", new Object[] { String.format("purge: records before/after %d/%d", beforeCount, afterCount) });
    }

    public void setLastMdsCounters(DataUsage mdsUsage) {
        mdsCounter.setLastCounters(mdsUsage);
    }

    public void setLastWifiCounters(DataUsage wifiUsage) {
        wifiCounter.setLastCounters(wifiUsage);
    }

    public void setTransactionSuccessful() {
        dbHelper.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * A null argument leaves that counter untouched, so a caller can update just one network type.
     */
    public void updateCounters(DataUsage wifiUsage, DataUsage mdsUsage) {
        synchronized (this) {
            if (wifiUsage != null) {
                wifiCounter.updateCounters(wifiUsage);
                Logger.v("OM.UsageByNetworkTypeHelper", String.format(
                        "updateCounters: mIntervalWifiCounter tx=%d rx=%d",
                                wifiCounter.getBytesTx(), wifiCounter.getBytesRx()));
            }
            if (mdsUsage != null) {
                mdsCounter.updateCounters(mdsUsage);
                Logger.v("OM.UsageByNetworkTypeHelper", String.format(
                        "updateCounters: mIntervalMdsCounter tx=%d rx=%d",
                                mdsCounter.getBytesTx(), mdsCounter.getBytesRx()));
            }
        }
    }

}
