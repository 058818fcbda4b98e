/*
 * Implements the login history Room database around a single amionHistory table. createOpenHelper
 * supplies a RoomOpenHelper delegate that creates and drops the schema and validates it after
 * migrations. On open, the delegate stores the database and starts invalidation tracking before
 * running any registered callbacks. createAllTables and validateMigration describe the same
 * columns, so a change to one must be matched in the other. clearAllTables empties the table
 * inside a transaction, and getLoginHistoryDao lazily builds one shared DAO.
 */
package com.sollevel.conn.database;

import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.dao.LoginHistoryDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  /**
   * volatile, so that other threads doing the unlocked check in getLoginHistoryDao see a fully
   * built DAO.
   */
  private volatile LoginHistoryDao _loginHistoryDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // Delegate(2) sets schema version 2, and the hash strings passed after the delegate let
    // RoomOpenHelper check the stored schema identity on open.
    final android.arch.persistence.room.RoomOpenHelper _openCallback = new android.arch.persistence.room.RoomOpenHelper(configuration, new android.arch.persistence.room.RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // timestamp is the primary key, so two rows with the same timestamp cannot both be stored;
        // errorCode and ttl are NOT NULL, while the text columns may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amionHistory` (`timestamp` INTEGER NOT NULL, `clocHash` TEXT, `klocHash` TEXT, `authMethod` TEXT, `ssid` TEXT, `errorCode` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row, rewriting it with the current identity hash
        // each time the tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e7a1a5adca57cec16ced529f3f29f230\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Drops only the data table; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `amionHistory`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Skipped when no callback list exists.
        if (LoginHistoryDatabase_Impl.this.mCallbacks != null) {
          int _size = LoginHistoryDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            LoginHistoryDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Stored before the tracker is initialised and the callbacks run, so both work on the
        // database that has just opened.
        LoginHistoryDatabase_Impl.this.mDatabase = _db;
        LoginHistoryDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (LoginHistoryDatabase_Impl.this.mCallbacks != null) {
          int _size = LoginHistoryDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            LoginHistoryDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsAmionHistory = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(7);
        // The Column arguments are name, type, not-null flag and primary key position; only
        // timestamp has position 1.
        _columnsAmionHistory.put("timestamp", new android.arch.persistence.room.util.TableInfo.Column("timestamp", "INTEGER", true, 1));
        _columnsAmionHistory.put("clocHash", new android.arch.persistence.room.util.TableInfo.Column("clocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("klocHash", new android.arch.persistence.room.util.TableInfo.Column("klocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("authMethod", new android.arch.persistence.room.util.TableInfo.Column("authMethod", "TEXT", false, 0));
        _columnsAmionHistory.put("ssid", new android.arch.persistence.room.util.TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsAmionHistory.put("errorCode", new android.arch.persistence.room.util.TableInfo.Column("errorCode", "INTEGER", true, 0));
        _columnsAmionHistory.put("ttl", new android.arch.persistence.room.util.TableInfo.Column("ttl", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysAmionHistory = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesAmionHistory = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoAmionHistory = new android.arch.persistence.room.util.TableInfo("amionHistory", _columnsAmionHistory, _foreignKeysAmionHistory, _indicesAmionHistory);
        final android.arch.persistence.room.util.TableInfo _existingAmionHistory = android.arch.persistence.room.util.TableInfo.read(_db, "amionHistory");
        // Any difference in columns, types, nullability or keys after a migration fails at once,
        // with both layouts in the message.
        if (! _infoAmionHistory.equals(_existingAmionHistory)) {
          throw new IllegalStateException("Migration didn't properly handle amionHistory(com.sollevel.conn.database.entity.LoginHistory).\n"
                  + " Expected:\n" + _infoAmionHistory + "\n"
                  + " Found:\n" + _existingAmionHistory);
        }
      }
    }, "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    // The helper is built with the configured database name and the delegate callback above, using
    // whatever helper factory the configuration supplies.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Writes to amionHistory reach observers through this tracker.
    return new android.arch.persistence.room.InvalidationTracker(this, "amionHistory");
  }

  @Override
  public void clearAllTables() {
    // The writable database is opened before the transaction begins.
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amionHistory`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if the delete throws; without setTransactionSuccessful, the delete is rolled
      // back.
      super.endTransaction();
    }
  }

  @Override
  public LoginHistoryDao getLoginHistoryDao() {
    // Fast path without locking; the second check inside synchronized ensures that only one DAO is
    // built when two threads race.
    if (_loginHistoryDao != null) {
      return _loginHistoryDao;
    } else {
      synchronized(this) {
        if(_loginHistoryDao == null) {
          _loginHistoryDao = new LoginHistoryDaoImpl(this);
        }
        return _loginHistoryDao;
      }
    }
  }
}
