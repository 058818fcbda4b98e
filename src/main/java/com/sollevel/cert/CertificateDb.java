/*
 * Stores certificate records in one SQLite table through an inner SQLiteOpenHelper, taking every
 * SQL text from a per-schema-version row of a static statement table. A constructor records the
 * schema version in static state and builds the helper with that version's ordinal. getSchemaIdx
 * maps the version to a row, and getDbExecStr picks a statement from that row by position: 0
 * create, 1 insert, 2 column list, 3 id selection, 4 drop. insert compiles the insert statement
 * once and binds each entry inside a transaction, while query reads rows back as entries built by
 * CertDbFactory. The table name, database name, statements and version are static, so each
 * constructor call changes them for every instance.
 */
package com.sollevel.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CertificateDb
{
    /**
     * The version 1 statements concatenate this name when the class initializes, so reassigning it
     * later changes only the name query passes, not those strings.
     */
    static private String tableName = "om_cert_table";
    static private String databaseName = "cert.db";
    /**
     * getSchemaIdx returns -1 for this starting value, so getDbExecStr throws until a constructor
     * sets a mapped version.
     */
    static private CertDbFactory.CM_DB_VERSION version = CertDbFactory.CM_DB_VERSION.VERSION_INVALID;
    
    /**
     * Rows are indexed by schema index and columns by statement position. getDbExecStr accepts
     * positions 0 to 4, so each row needs five entries. Entry 2 is a comma-separated column list
     * rather than SQL, and query reads it by position, so its order must match the argument order
     * of CertDbFactory.getDb.
     */
    static private String[][] statements =
    {
        // Version 1
        {
            // Create table
            "create table " + tableName +
            " (id integer primary key autoincrement, " +
            "issued_by text, " +
            "issued_to text, " +
            "uname text, " +
            "cert blob)",

            // Insert
            "insert into " + tableName + " " +
            "(issued_by, issued_to, uname, cert)" +
            " values (?,?,?,?)",

            // Query
            "id,issued_by,issued_to,uname,cert",

            // Id selection
            "id=",

            // Drop table
            "drop table " + tableName
        }
    };

    private DbHelper dbHelper = null;
    private Context context = null;
    /**
     * Compiled on the first insert and reused by every later insert on this object.
     */
    private SQLiteStatement insertStatement = null;

    /***********************
     *                     *
     * Constructor/Destroy *
     *                     *
     ***********************/
    
    public CertificateDb(Context context, CertDbFactory.CM_DB_VERSION version)
    {
        Entry("CertificateDb(): ");

        this.context = context;
        // Writing the static field here also changes the version seen by every other instance.
        CertificateDb.version = version;        
        // The enum's ordinal becomes the stored database version, so reordering the enum constants
        // changes it. SQLiteOpenHelper opens the file lazily, and onCreate runs on the first
        // database access rather than here.
        dbHelper = new DbHelper(this.context, databaseName, null, CertificateDb.version.ordinal());

        Exit("CertificateDb(): ");
    }

    protected CertificateDb(Context context, String tableName, String databaseName, String[][] statements, CertDbFactory.CM_DB_VERSION version)
    {
        Entry("CertificateDb(): ");

        this.context = context;
        CertificateDb.tableName = tableName;
        CertificateDb.databaseName = databaseName;
        CertificateDb.statements = statements;
        CertificateDb.version = version;
        dbHelper = new DbHelper(this.context, CertificateDb.databaseName, null, CertificateDb.version.ordinal());

        Exit("CertificateDb(): ");
    }

    /*********************
     *                   *
     * Debugging Methods *
     *                   *
     *********************/

    static final private String TAG = "OM.CertificateDb";

    /**
     * Each logging helper prefixes the message with the caller's function name, which by
     * convention ends in ": ".
     */
    static protected void Entry(String functionName)
    {
        Logger.d(TAG, functionName + "Entry");
    }

    static protected void Entry(String functionName, String message)
    {
        Logger.d(TAG, functionName + "Entry: " + message);
    }

    static protected void Exit(String functionName)
    {
        Logger.d(TAG, functionName + "Exit");
    }

    static protected void Exit(String functionName, String message)
    {
        Logger.d(TAG, functionName + "Exit: " + message);
    }

    static protected void Debug(String functionName, String message)
    {
        Logger.d(TAG, functionName + message);
    }

    static protected void Error(String functionName, String message)
    {
        Logger.e(TAG, functionName + message);
    }

    /************
     *          *
     * Database *
     *          *
     ************/
    
    private String getDbExecStr(int whichOne)
    {
        int schemaIndex = getSchemaIdx();

        Entry("getDbExecStr(): ");
        Debug("getDbExecStr(): ", "Type: " + whichOne);
        Debug("getDbExecStr(): ", "Index: " + schemaIndex);

        // A negative index means the version has no statement row. For example, insert passing 1
        // with VERSION_1 resolves to statements[0][1], the insert SQL.
        if (schemaIndex < 0)
        {
            Exit("getDbExecStr(): ", "Index is invalid");
            throw new RuntimeException("Index is invalid");
        }
        else if (whichOne < 0 || whichOne > 4)
        {
            Exit("getDbExecStr(): ", "Type is invalid");
            throw new RuntimeException("Type is invalid");
        }

        String str = statements[schemaIndex][whichOne];

        Exit("getDbExecStr(): ", "Exec String: " + str);
        return str;
    }

    /**
     * These helpers must run in the order begin, mark successful, end. endTransaction commits only
     * if setTransactionSuccessful was called after begin, and otherwise rolls back.
     */
    private void beginDbTransaction()
    {
        Entry("beginDbTransaction(): ");
        dbHelper.getWritableDatabase().beginTransaction();
        Exit("beginDbTransaction(): ");
    }

    private void endDbTransaction()
    {
        Entry("endDbTransaction(): ");
        dbHelper.getWritableDatabase().endTransaction();
        Exit("endDbTransaction(): ");
    }

    private void successfulDbTransaction()
    {
        Entry("successfulDbTransaction(): ");
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        Exit("successfulDbTransaction(): ");
    }

    private String[] getColumns(String columns)
    {
        List<String> columnList = new ArrayList<String>();
        // Splitting "id,issued_by,issued_to,uname,cert" yields five names. Spaces are not trimmed,
        // and an empty string yields an empty array.
        Scanner scanner = new Scanner(columns).useDelimiter(",");

        Entry("getColumns(): ");

        while (scanner.hasNext() == true)
        {
            columnList.add(scanner.next());
        }

        scanner.close();

        String[] elements = new String[columnList.size()];

        for (int i = 0; i < columnList.size(); i++)
        {
            elements[i] = columnList.get(i);
            Debug("getColumns(): ", "Adding column: " + elements[i]);
        }

        Exit("getColumns(): ");
        return elements;
    }

    private int getSchemaIdx()
    {
        // Only VERSION_1 has a row, index 0; every other version yields -1.
        switch (version)
        {
        case VERSION_1:
        {
            Debug("getSchemaIdx: ", "Version 1 schema");
            return 0;
        }
        default:
        {
            Debug("getSchemaIdx: ", "Invalid schema version");
            return -1;
        }
        }
    }

    /**
     * Returns true only when the row was inserted and the transaction marked successful. A failed
     * insert, an SQLiteException or a RuntimeException gives false.
     */
    public synchronized boolean insert(CertDbEntry holder)
    {
        Entry("insert(): ");
        Debug("insert(): ", holder.toString());

        try
        {
            // synchronized keeps two callers from binding this shared statement at the same time.
            if (insertStatement == null)
            {
                Debug("insert(): ", "Getting writable db");
                // Statement index 1 is the insert statement
                insertStatement = dbHelper.getWritableDatabase().compileStatement(this.getDbExecStr(1));
            }

            beginDbTransaction();
            holder.bind(insertStatement);

            // executeInsert returns the new row id, or -1 on error. Returning here skips
            // successfulDbTransaction, so the finally block rolls the transaction back.
            if (insertStatement.executeInsert() < 0)
            {
                Exit("insert(): ", "Insertion failed");
                return false;
            }

            successfulDbTransaction();
        }
        catch (SQLiteException ex)
        {
            Error("insert(): ", ex.getMessage());
            ex.printStackTrace();
            Error("insert(): ", "SQLite Exception");
            return false;
        }
        catch (RuntimeException ex)
        {
            Error("insert(): ", ex.getMessage());
            ex.printStackTrace();
            Error("insert(): ", "Runtime exception");
            return false;
        }
        finally
        {
            // Runs on every path, including the early returns, and closes the transaction begun
            // above.
            endDbTransaction();
        }

        Exit("insert(): ");
        return true;
    }

    public synchronized CertDbVersionedList query()
    {
        // LIKE '%' matches any non-NULL issued_by, because LIKE on NULL yields NULL, so only rows
        // with a NULL issuer are left out.
        final String UBUNTU_BLANK_STRING = "issued_by like '%'";

        CertDbVersionedList holderList = new CertDbVersionedList();
        Cursor cursor = null;

        Entry("query(): ");

        try
        {
            // Statement index 2 holds the query column list
            cursor = dbHelper.getReadableDatabase().query(true, CertificateDb.tableName,
                    this.getColumns(this.getDbExecStr(2)),
                    UBUNTU_BLANK_STRING,
                    null, null, null, null, null);

            while (cursor.moveToNext() == true)
            {
                // Columns are read by position in the order of the statement 2 list: id,
                // issued_by, issued_to, uname, cert.
                CertDbEntry holder = CertDbFactory.getDb(version, cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getBlob(4));

                if (holder != null)
                {
                    Debug("query(): ", "Adding: " + holder.toString());
                    holderList.add(holder);
                }
                else
                {
                    // Only SQLiteException is caught below, so this exception reaches the caller
                    // after the finally block closes the cursor.
                    throw new RuntimeException("query(): Failed to generate Cert DB, version: " + version);
                }
            }
        }
        catch (SQLiteException ex)
        {
            Error("query(): ", ex.getMessage());
            ex.printStackTrace();
            Exit("query(): ", "SQLite Exception");
            // Rows read before the failure are dropped, and the caller gets an empty list, the
            // same result as an empty table.
            holderList.clear();
            return holderList;
        }
        finally
        {
            if (cursor != null)
            {
                Debug("query(): ", "Closing cursor");
                cursor.close();
            }
        }

        Exit("query(): ");
        return holderList;
    }

    /*******************
     * Open/Close Helper      
     *******************/
    
    private class DbHelper extends SQLiteOpenHelper
    {
        public DbHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, databaseName, factory, version);
        }

        /**
         * Runs only when the database file has no version yet and creates the table from statement
         * 0. An SQLiteException is logged but not rethrown, so opening the database still
         * succeeds.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Entry("OpenHelper.onCreate(): ");

            try
            {
                // Statement index 0 is the create table statement
                db.execSQL(CertificateDb.this.getDbExecStr(0));
            }
            catch (SQLiteException ex)
            {
                Error("OpenHelper.onCreate(): ", ex.getMessage());
                ex.printStackTrace();
                Error("OpenHelper.onCreate(): ", "SQLite Exception");
            }
            finally
            {
                Exit("OpenHelper.onCreate(): ");
            }
        }

        /**
         * Only logs, so a higher version number leaves the existing schema unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Entry("OpenHelper.onUpgrade(): ", String.format("Entry: from %d to %d", oldVersion, newVersion));
            Exit("OpenHelper.onUpgrade(): ");
        }
    }
}
