/*
 * Implements LoginHistoryDao by hand against Room's low-level API, working on the amionHistory
 * table. The constructor builds one insertion adapter and reusable delete statements over the
 * shared RoomDatabase. Writes run inside a transaction that commits only if
 * setTransactionSuccessful is reached, so a failing statement leaves the table unchanged. Reads
 * acquire a pooled RoomSQLiteQuery, run it, map the cursor, and then close the cursor and release
 * the query in a finally block.
 */
package com.sollevel.conn.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.sollevel.conn.database.entity.LoginHistory;

import java.util.ArrayList;
import java.util.List;

public class LoginHistoryDaoImpl implements LoginHistoryDao{
    /**
     * Database every statement, query and transaction in this class runs against.
     */
    private final RoomDatabase __db;
    /**
     * Builds and binds the INSERT statement for a LoginHistory; insertHistory drives it inside a
     * transaction.
     */
    private final EntityInsertionAdapter __insertionAdapterOfLoginHistory;
    /**
     * Reusable compiled delete for expired rows; each use must pair acquire with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredEntries;
    /**
     * Reusable compiled delete for rows with one error code; each use must pair acquire with
     * release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteLowPrioErrorCodes;
    public LoginHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLoginHistory = new EntityInsertionAdapter<LoginHistory>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite delete any existing row that conflicts on a unique or
                // primary key before inserting, so re-inserting such a row overwrites it instead
                // of failing. The column order here fixes the bind indexes 1 to 7 below.
                return "INSERT OR REPLACE INTO `amionHistory`(`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LoginHistory value) {
                stmt.bindLong(1, value.getTimestamp());
                // Each nullable string column is bound explicitly as NULL when the getter returns
                // null. The timestamp, errorCode and ttl columns are primitives and always get a
                // number.
                if (value.getClocHash() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getClocHash());
                }
                if (value.getKlocHash() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getKlocHash());
                }
                if (value.getAuthMethod() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAuthMethod());
                }
                if (value.getSsid() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getSsid());
                }
                stmt.bindLong(6, value.getErrorCode());
                stmt.bindLong(7, value.getTtl());
            }
        };
        this.__preparedStmtOfDeleteExpiredEntries = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The comparison is strict, so with now = 1500 a row whose ttl is 1000 is removed
                // and a row whose ttl is exactly 1500 is kept.
                final String _query = "delete from amionHistory where ttl < ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteLowPrioErrorCodes = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row whose errorCode equals the argument, however many there are.
                final String _query = "delete from amionHistory where errorCode = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from amionHistory";
                return _query;
            }
        };
    }

    @Override
    public void insertHistory(LoginHistory entry) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLoginHistory.insert(entry);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteExpiredEntries(long now) {
        // The statement is acquired before the transaction starts and released in the finally
        // block after it ends, so it is handed back even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredEntries.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, now);
            // The number of deleted rows is returned by this call but discarded here, so callers
            // cannot tell whether anything was removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing hands the statement back to the SharedSQLiteStatement so the next acquire
            // can reuse it; it must not be used after this point.
            __preparedStmtOfDeleteExpiredEntries.release(_stmt);
        }
    }

    @Override
    public void deleteLowPrioErrorCodes(int errorCode) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLowPrioErrorCodes.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, errorCode);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLowPrioErrorCodes.release(_stmt);
        }
    }

    @Override
    public int getAllCount() {
        final String _sql = "select COUNT(*) from amionHistory";
        // Zero bind arguments, since the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // COUNT(*) yields one row even for an empty table, so the fallback to 0 only covers an
            // unexpected empty cursor.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LoginHistory> getLoginHistory(String ssid, String authMethod) {
        final String _sql = "select * from amionHistory where ssid = ? and authMethod =? ";
        // The pooled query is sized for the two placeholders; release in the finally block returns
        // it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null ssid or authMethod is bound as SQL NULL; since "= NULL" is never true in SQL,
        // such a call matches no rows and returns an empty list.
        if (ssid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ssid);
        }
        _argIndex = 2;
        if (authMethod == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, authMethod);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks one of
            // these columns, so a schema change shows up here rather than as wrong data.
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfClocHash = _cursor.getColumnIndexOrThrow("clocHash");
            final int _cursorIndexOfKlocHash = _cursor.getColumnIndexOrThrow("klocHash");
            final int _cursorIndexOfAuthMethod = _cursor.getColumnIndexOrThrow("authMethod");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
            final int _cursorIndexOfTtl = _cursor.getColumnIndexOrThrow("ttl");
            // Sizing the list to the cursor's row count avoids regrowth while rows are added.
            final List<LoginHistory> _result = new ArrayList<LoginHistory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LoginHistory _item;
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpClocHash;
                // getString returns null for a NULL column, matching the nulls written by the
                // insertion adapter.
                _tmpClocHash = _cursor.getString(_cursorIndexOfClocHash);
                final String _tmpKlocHash;
                _tmpKlocHash = _cursor.getString(_cursorIndexOfKlocHash);
                final String _tmpAuthMethod;
                _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final long _tmpTtl;
                _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
                // The constructor takes ssid, authMethod, timestamp, ttl, errorCode, clocHash,
                // klocHash, an order unlike the column order, so the arguments must stay in this
                // sequence.
                _item = new LoginHistory(_tmpSsid,_tmpAuthMethod,_tmpTimestamp,_tmpTtl,_tmpErrorCode,_tmpClocHash,_tmpKlocHash);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
