/*
 * Stores upload records for zipped log bundles in two SQLite tables, "connection" and
 * "activation", through one process-wide instance whose public methods mostly synchronize on that
 * instance. Callers insert a row when a log bundle is written, read rows back as
 * TicketHelper.LogUploadRecord objects whose flow names the source table, update ticket id, status
 * and attempt counts, and delete rows by zip file name. The nested open helper owns the schema,
 * and both readers map cursor columns by position, so their indexes follow the column order
 * declared in onCreate. Failures are logged and show up as 0 or an empty list rather than as
 * exceptions.
 */
package com.sollevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.jsonlog.TicketHelper;
import com.sollevel.jsonlog.TicketHelper.ActivationMetaDataInfo;
import com.sollevel.jsonlog.TicketHelper.AuthInfo;
import com.sollevel.jsonlog.TicketHelper.LogUploadRecord;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LogDatabase
{
    /**
     * Passed to every LogUploadRecord the readers build.
     */
    private Context context;
    private JsonLogOpenHelper dbHelper;
    /**
     * Created by the first getInstance call; the context given to any later call is ignored.
     */
    private static LogDatabase instance;
    private static final String TAG = "OM.JsonLogDatabase";

    private LogDatabase(Context ctx)
    {
        context = ctx;
        // SQLiteOpenHelper opens the database file only on the first getReadableDatabase or
        // getWritableDatabase call, so constructing the helper does no I/O.
        dbHelper = new JsonLogOpenHelper(ctx);
    }

    /**
     * utility function to create a connection upload record out of database
     * cursor.
     *
     * @param cursor
     * @return
     */
    private TicketHelper.LogUploadRecord readTicket(Cursor cursor)
    {
        // The projection is null, so columns arrive in table order: 0 transactionid, 1 ssid, 2
        // bssid, 3 userId (loaded into nai), 4 timestamp (createdAt), 5 uploadTimestamp
        // (lastUploadAttempt), 6 attempts, 7 zipfilename, 8 status, 9 ticketId, 10 errorType, 11
        // metaInfo.
        TicketHelper.LogUploadRecord rec = new TicketHelper.LogUploadRecord(context);

        rec.transactionId = cursor.getString(0);
        rec.ssid = cursor.getString(1);
        rec.bssid = cursor.getString(2);
        rec.nai = cursor.getString(3);
        rec.createdAt = cursor.getString(4);
        rec.lastUploadAttempt = cursor.getLong(5);
        rec.uploadAttempts = cursor.getInt(6);
        rec.zipFileName = cursor.getString(7);
        // The status column is read but not kept on the record.
        cursor.getString(8); //status
        rec.ticketId = cursor.getString(9);
        rec.errorType = cursor.getInt(10);
        // The metaInfo text written by insertConnectionData as encodedMsg is parsed back here.
        rec.authInfo = AuthInfo.parseJson(cursor.getString(11));
        // updateUploadAttempt uses flow as the table name, so it must match the table the row came
        // from.
        rec.flow = "connection";
        return rec;
    }

    /**
     * query log database in the order of time.
     *
     * @param rowLimit
     * @return
     */
    private synchronized List<LogUploadRecord> queryByErrorType(int rowLimit,
            boolean ascending, boolean equals)
    {
        // Builds either "errorType = ?" or "errorType != ?" with "1" bound, sorted by timestamp.
        // For example, (5, false, true) returns the five newest rows with errorType 1. If an
        // exception occurs, the rows gathered before it are returned, which may be an empty list.
        List<LogUploadRecord> tickets = new ArrayList<LogUploadRecord>();
        Cursor cursor = null;
        String limit = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The timestamp column's declared type "long" gets NUMERIC affinity in SQLite, so
            // numeric strings such as "1500" are stored and sorted as numbers, not as text.
            String sort = "timestamp" + ((ascending) ? "" : " DESC");
            // In SQL a NULL errorType makes both "=" and "!=" unknown, so such rows are returned
            // by neither getLatestAuthErrors nor getNonAuthFailures.
            String equal = (equals) ? "%s = ?" : "%s != ?";

            // Zero or a negative value leaves limit null, which means no LIMIT clause and all
            // matching rows.
            if( rowLimit > 0)
            {
                limit = String.valueOf(rowLimit);
            }

            // error type 1 marks authentication errors
            cursor = db.query("connection",
                    null,
                    String.format(equal,"errorType"),
                    new String[]{String.valueOf(1)},
                    null,
                    null,
                    sort,
                    limit);

            if(cursor != null)
            {
                while (cursor.moveToNext())
                {
                    LogUploadRecord ticket = readTicket(cursor);
                    tickets.add(ticket);
                }
            }
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());
        }
        finally
        {
            // Closed in finally so the cursor is released even when readTicket throws part way
            // through.
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return tickets;
    }

    /**
     * Returns true when at least ageMills have passed since createdAt, which is parsed as epoch
     * milliseconds. For example, with ageMills 1000 and a record created 1500 ms ago, 1500 >= 1000
     * gives true.
     */
    private boolean isOlderThan(LogUploadRecord record, long ageMills)
    {
        long time = 0; //if time is corrupt then record should be deleted

        try
        {
            // A null or non-numeric createdAt throws NumberFormatException, which leaves time at 0
            // and makes this method return false.
            time = Long.parseLong(record.createdAt);
        }
        catch(NumberFormatException ex)
        {
            Logger.e(TAG, ex.getMessage());
        }

        // A createdAt in the future gives a negative difference, so the result is false for any
        // positive ageMills.
        return time != 0
                && (System.currentTimeMillis() - time) >= ageMills;
    }

    /**
     * getInstance.
     *
     * @param ctx
     * @return
     */
    public static synchronized LogDatabase getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new LogDatabase(ctx);
        }
        return instance;
    }

    /**
     * deletes an entry from Connection DB.
     *
     * @param zipfilename
     * @return number of deleted rows, or 0 if none deleted or on error.
     */
    public synchronized int deleteConnectionData(String zipfilename)
    {
        int count = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Every row sharing this zip file name is deleted, and the returned count includes all
            // of them.
            count = db.delete("connection", "zipfilename=?", new String[] { zipfilename });
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());         
        }
                
        return count;
    }

    /**
     * deletes an entry from respective LOG_FLOW table
     *
     * @param flow
     * @param zipFileName
     * @return
     */
    public synchronized long deleteEntry(String flow, String zipFileName)
    {

        long result = 0;
        // Any flow other than the two table names returns 0 without deleting anything. A null flow
        // throws NullPointerException, because Java cannot switch on a null String.
        switch (flow)
        {
            case "connection":
                result = deleteConnectionData(zipFileName);
                break;
            case "activation":
                result = deleteActivationData(zipFileName);
                break;
        }
        
        return result;
    }

    /**
     * deletes an entry from Activation DB.
     *
     * @param zipfilename
     * @return number of deleted rows, or 0 if none deleted or on error.
     */
    public synchronized int deleteActivationData(String zipfilename)
    {
        int count = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Same as deleteConnectionData, applied to the activation table.
            count = db.delete("activation", "zipfilename=?", new String[] { zipfilename });
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());          
        }
        return count;
    }

    /**
     * queries all Activation upload records from Activation DB.
     *
     * @return all records from activation table or an empty list if no record in activation table
     */
    public synchronized List<TicketHelper.LogUploadRecord> getAllActivationData()
    {
        List<TicketHelper.LogUploadRecord> tickets = new ArrayList<TicketHelper.LogUploadRecord>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // With no projection and no ordering, column positions follow onCreate: 0
            // transactionid, 1 timestamp, 2 uploadTimestamp, 3 attempts, 4 zipfilename, 5 status,
            // 6 ticketId, 7 metaInfo. Row order is whatever SQLite returns.
            cursor = db.query("activation",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            while (cursor.moveToNext())
            {
                LogUploadRecord ticket = new LogUploadRecord(context);
                ticket.transactionId = cursor.getString(0);
                ticket.createdAt = cursor.getString(1);
                ticket.lastUploadAttempt = cursor.getLong(2);
                ticket.uploadAttempts = cursor.getInt(3);
                ticket.zipFileName = cursor.getString(4);
                cursor.getString(5); //status
                ticket.ticketId = cursor.getString(6);
                // metaInfo is NULL for rows inserted without metadata.
                ticket.activationMetaData = ActivationMetaDataInfo.parseJson(cursor.getString(7));
                ticket.flow = "activation";
                tickets.add(ticket);
            }
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());          
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return tickets;
    }


    /**
     * get all entries from connection db for uploading
     * @return
     */
    public synchronized List<TicketHelper.LogUploadRecord> getAllConnectionData()
    {
        List<TicketHelper.LogUploadRecord> tickets = new ArrayList<LogUploadRecord>();
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Same all-rows read as getAllActivationData, mapped through readTicket, with no
            // ordering.
            cursor = db.query("connection",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            while (cursor.moveToNext())
            {
                LogUploadRecord ticket = readTicket(cursor);
                tickets.add(ticket);
            }

        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());       
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return tickets;
    }
    
    /**
     * 
     * @param transactionid
     * @param timestamp
     * @param zipfileName
     * @param status
     * @return id of the inserted row, or 0 on error.
     */
    public synchronized long insertActivationData(String transactionid, String timestamp,
            String zipfileName, String status, ActivationMetaDataInfo metaData)
    {
        // transactionid is the primary key. A duplicate makes insertOrThrow throw a constraint
        // exception, which is a SQLiteException subclass, so it is logged and 0 is returned.
        // uploadTimestamp, attempts and ticketId stay NULL until later updates fill them.
        long id = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("transactionid", transactionid);
            values.put("timestamp", timestamp);
            values.put("zipfilename", zipfileName);
            values.put("status", status);
            // Without metadata the metaInfo column is left NULL.
            if (metaData != null)
                values.put("metaInfo", metaData.toJsonString());
            id = db.insertOrThrow("activation", null, values);
        }
        catch (SQLiteException e)
        {
           Logger.e(TAG,e.getMessage());
        }
        return id;
    }

    public synchronized long insertConnectionData(String transactionid,
            String ssid, String bssid, String userid, String timestamp,
            String zipfileName, String status, int errorType, String encodedMsg)
    {
        // userid is stored in the userId column, which readTicket later loads into nai. errorType
        // 1 is what getLatestAuthErrors selects, and any other non-NULL value is picked up by
        // getNonAuthFailures.
        long id = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Logger.i(TAG,
                    "inserting connection data to mSQLiteDatabase : ",
                    transactionid, ssid, bssid, timestamp, zipfileName, status
                    );
            ContentValues values = new ContentValues();
            values.put("transactionid", transactionid);
            values.put("ssid", ssid);
            values.put("bssid", bssid);
            values.put("userId", userid);
            values.put("timestamp", timestamp);
            values.put("zipfilename", zipfileName);
            values.put("status", status);
            values.put("errorType", errorType);
            values.put("metaInfo", encodedMsg);
            // A duplicate transactionid is handled as in insertActivationData: the error is logged
            // and 0 is returned.
            id = db.insertOrThrow("connection", null, values);
        }
        catch (SQLiteException e)
        {
           Logger.e(TAG,e.getMessage());
        }
        return id;
    }


    public synchronized int updateActivationTicketIdAndStatus(String ticketId,
            String status, String transactionId)
    {
         // Holds the number of updated rows, not a row id. Because transactionid is the primary
         // key, it is 0 or 1.
         int id = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Logger.i(TAG,
                    "updating activation data to mSQLiteDatabase : ",
                    ticketId, status, transactionId
                    );
            ContentValues values = new ContentValues();
            values.put("ticketId", ticketId);
            values.put("status", status);
            id = db.update("activation", values, "transactionid=?",
                    new String[] { transactionId });
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());          
        }
        return id;

    }

    public synchronized int updateConnectionTicketIdAndStatus(String ticketId,
            String status, String transactionId)
    {
        // Updated-row count, 0 or 1 as in the activation variant; 0 also covers any caught
        // exception.
        int id = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Logger.i(TAG,
                    "updating connection data to mSQLiteDatabase : ",
                    ticketId, status, transactionId
                    );
            ContentValues values = new ContentValues();
            values.put("ticketId", ticketId);
            values.put("status", status);            
            id = db.update("connection", values, "transactionid=?",
                    new String[] { transactionId });
        }
        catch (Exception ex)
        {
            Logger.e(TAG,ex.getMessage());         
        }
        return id;
    }    

    /**
     * getLatestAuthErrors, newest first.
     *
     * @param limit
     * @return
     */
    public synchronized List<LogUploadRecord> getLatestAuthErrors(int limit)
    {
        // A limit of zero or less returns every authentication-error row.
        return queryByErrorType(limit, false, true);
    }

    /**
     * getNonAuthFailures, oldest first.
     *
     * @param limit
     * @return
     */
    public synchronized List<LogUploadRecord> getNonAuthFailures(int limit)
    {
        // Rows are returned oldest first, so the longest-waiting failures come at the front of the
        // list.
        return queryByErrorType(limit, true, false);
    }
    
    /**
     * upgrades the attempt count
     *
     * @param record
     * @return
     */
    public synchronized long updateUploadAttempt(LogUploadRecord record)
    {
        long id = 0;
        try
        {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The new count comes from the in-memory record, not from the stored row. A record
            // read with 2 attempts writes 3, and calling this twice with the same object writes 3
            // both times.
            values.put("attempts", record.uploadAttempts + 1);
            // Readers return this value as lastUploadAttempt.
            values.put("uploadTimestamp", System.currentTimeMillis()); 
            // The table name is taken from record.flow, so only records carrying "connection" or
            // "activation" can match a table.
            id = db.update(record.flow, values, "transactionid=?",
                    new String[] { record.transactionId });
        }
        catch (Exception ex)
        {
           Logger.e(TAG,ex.getMessage());
        }
        return id;
    }

    /**
     * getOldestEntries
     *
     * @param ageMills
     * @return
     */
    public synchronized List<LogUploadRecord> getOldestEntries(long ageMills)
    {
        // Connection rows come first, then activation rows, each filtered by isOlderThan. Calling
        // the other synchronized methods from here is allowed because Java monitors are reentrant.
        List<LogUploadRecord> oldLogs = new ArrayList<LogUploadRecord>();

        //collect logs from connection DB
        List<LogUploadRecord> connLogs = getAllConnectionData();
        for(LogUploadRecord record : connLogs)
        {
            if(isOlderThan(record, ageMills))
            {
                oldLogs.add(record);
            }            
        }

        //collect logs from activation DB
        List<LogUploadRecord> actLogs = getAllActivationData();
        for(LogUploadRecord record : actLogs)
        {
            if(isOlderThan(record, ageMills))
            {
                oldLogs.add(record);
            }
        }

        return oldLogs;
    }

    /**
     * JsonLogOpenHelper
     */
    private static class JsonLogOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "jsonlog.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open.
         */
        private static final int DATABASE_VERSION = 4;

        JsonLogOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {         
            // Exceptions are logged and swallowed, so SQLiteOpenHelper still records the new
            // version even if a table was not created.
            try
            {
                // This column order defines the positions read by getAllActivationData.
                db.execSQL("create table activation("
                        + "transactionid char(100) primary key, "
                        + "timestamp long, "
                        + "uploadTimestamp long, "
                        + "attempts int, "
                        + "zipfilename char(100), "
                        + "status char(100),"
                        + "ticketId char(100),"
                        + "metaInfo text"
                        + ");");

                // This column order defines the positions read by readTicket, with errorType at 10
                // and metaInfo at 11.
                db.execSQL("create table connection("
                        + "transactionid char(100) primary key, "
                        + "ssid char(100), "
                        + "bssid char(100), "
                        + "userId char(100), "
                        + "timestamp long, "
                        + "uploadTimestamp long, "
                        + "attempts int, "
                        + "zipfilename char(100), "
                        + "status char(100),"
                        + "ticketId char(100), "
                        + "errorType int, "
                        + "metaInfo text"
                        + ");");
            }
            catch (Exception ex)
            {
               Logger.e(TAG,ex.getMessage());             
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {        	
          // The checks are independent ifs, so several can run in sequence. From version 1, all
          // three ALTERs run. From 2, both metaInfo columns are added. From 3, only
          // activation.metaInfo is added. ADD COLUMN appends at the end, which keeps the
          // positional indexes used by the readers.
          if (oldVersion == 1)
          {
        	  db.execSQL("ALTER TABLE connection ADD COLUMN errorType int");
          }
          
          if (oldVersion < 3)
          {
              db.execSQL("ALTER TABLE connection ADD COLUMN metaInfo text");
          }
          
          if (oldVersion < 4)
          {
              db.execSQL("ALTER TABLE activation ADD COLUMN metaInfo text");
          }

        }
    }

}
