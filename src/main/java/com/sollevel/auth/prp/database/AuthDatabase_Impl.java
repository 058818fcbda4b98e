/*
 * Builds the Room open helper for the two tables prp_data and prp_config at schema version 1.
 * createOpenHelper wraps a delegate in a RoomOpenHelper. That helper creates the tables on a fresh
 * database, checks the stored identity hash, validates the schema after migrations, and on open
 * hands the database to the base class and its invalidation tracker. clearAllTables empties both
 * tables in one transaction. createInvalidationTracker watches the same two table names the schema
 * defines.
 */
package com.sollevel.auth.prp.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AuthDatabase_Impl extends AuthDatabase {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version. The first hash passed below must equal the one written into
    // room_master_table by createAllTables, because RoomOpenHelper compares the stored value
    // against it when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id and blob_id are NOT NULL integers, while every TEXT column may hold null;
        // validateMigration expects exactly these seven columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        // prp_config is keyed by blob_id alone, so there is at most one blob_val per blob_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table holds the schema identity hash; INSERT OR REPLACE keeps a
        // single row for it even if this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `prp_data`");
        _db.execSQL("DROP TABLE IF EXISTS `prp_config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks belongs to the base RoomDatabase and may be null when no callbacks were
        // registered, so it is checked before iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The base class's database reference is set before the invalidation tracker is
        // initialised and before user callbacks run, so all of them see the opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column is name, type, not-null flag and primary-key position. For example, id is
        // INTEGER, not null, position 1, so it alone forms the key, while the other columns use 0,
        // meaning they are not part of it.
        final HashMap<String, TableInfo.Column> _columnsPrpData = new HashMap<String, TableInfo.Column>(7);
        _columnsPrpData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPrpData.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsPrpData.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsPrpData.put("uid_type", new TableInfo.Column("uid_type", "TEXT", false, 0));
        _columnsPrpData.put("wildcard", new TableInfo.Column("wildcard", "TEXT", false, 0));
        _columnsPrpData.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 0));
        _columnsPrpData.put("method", new TableInfo.Column("method", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpData = new TableInfo("prp_data", _columnsPrpData, _foreignKeysPrpData, _indicesPrpData);
        // Reads the live schema of prp_data from the database; any difference in columns, types,
        // nullability, key positions, foreign keys or indices makes the equals check fail and
        // aborts with both descriptions.
        final TableInfo _existingPrpData = TableInfo.read(_db, "prp_data");
        if (! _infoPrpData.equals(_existingPrpData)) {
          throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                  + " Expected:\n" + _infoPrpData + "\n"
                  + " Found:\n" + _existingPrpData);
        }
        final HashMap<String, TableInfo.Column> _columnsPrpConfig = new HashMap<String, TableInfo.Column>(2);
        // blob_id is the only primary-key column of prp_config (position 1), and blob_val is
        // nullable TEXT.
        _columnsPrpConfig.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 1));
        _columnsPrpConfig.put("blob_val", new TableInfo.Column("blob_val", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrpConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrpConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrpConfig = new TableInfo("prp_config", _columnsPrpConfig, _foreignKeysPrpConfig, _indicesPrpConfig);
        final TableInfo _existingPrpConfig = TableInfo.read(_db, "prp_config");
        if (! _infoPrpConfig.equals(_existingPrpConfig)) {
          throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                  + " Expected:\n" + _infoPrpConfig + "\n"
                  + " Found:\n" + _existingPrpConfig);
        }
      }
    }, "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    // The helper reuses the caller's context and database name; only the callback is supplied
    // here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory carried in the configuration decides which concrete SQLite helper is built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // The writable database is fetched before the transaction begins, so both DELETE statements
    // run on that handle.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both tables are cleared atomically: if either DELETE throws, setTransactionSuccessful is
      // skipped and endTransaction in the finally block rolls the work back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `prp_data`");
      _db.execSQL("DELETE FROM `prp_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker reports changes to the tables named here, which match the two tables created
    // above.
    return new InvalidationTracker(this, "prp_data","prp_config");
  }
}
