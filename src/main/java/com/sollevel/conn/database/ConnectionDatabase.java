/*
 * Builds one Room database for login history and registers a migration from version 1 to 2 that
 * rebuilds the amionHistory table. It also trims data once the database file grows too large. The
 * first getInstance call builds the object, and the row-count query in initDatabase opens the
 * database at once, so any pending migration runs during that first call. The migration renames
 * the old table, creates the new schema, copies over rows whose required columns are present, then
 * drops the renamed copy. performMaintenance compares the database file size with a resource
 * limit.
 */
package com.sollevel.conn.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.mazuma.wifi.R;

import com.sollevel.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the login history database singleton instance.
 */
public class ConnectionDatabase {
    private static ConnectionDatabase instance;
    private static Context appContext;
    private LoginHistoryDatabase database;
    /**
     * Starts true and is cleared by the first initDatabase call, so later calls on the same
     * instance return without building a second database.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(true);

    private ConnectionDatabase(Context context) {
        appContext = context;
        initDatabase();
    }

    private void initDatabase() {
        if (!initialized.compareAndSet(true, false)) {
            return;
        }
        RoomDatabase.Builder<LoginHistoryDatabase> builder = Room.databaseBuilder(appContext,
                LoginHistoryDatabase.class, "login-history.db");
        builder.addMigrations(migration);
        // Needed because the count query below runs on whichever thread calls getInstance, which
        // may be the main thread.
        builder.allowMainThreadQueries();
        database = builder.build();

        // Room opens the database lazily; this query forces it open, so migrations run here rather
        // than on first use elsewhere.
        Logger.i("SMC.AmIOnDatabaseCreator", "Login history table count : " + database.getLoginHistoryDao().getAllCount());
    }

    private final Migration migration = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Any failure in this block or in migrateTempData is only logged, and migrate returns
            // normally.
            try {
                Logger.i("SMC.AmIOnDatabaseCreator", "Migration started from 1 to 2");
                database.execSQL("ALTER TABLE " + "amionHistory" + " RENAME TO " + "amionHistoryTemp");
                Logger.i("SMC.AmIOnDatabaseCreator", "Rename table to amionHistoryTemp");
                String createDbQuery = "CREATE TABLE amionHistory " + "(" + "'timestamp' INTEGER NOT NULL," + "'clocHash' TEXT,"
                        + "'klocHash' TEXT," + "'authMethod' TEXT," + "'ssid' TEXT," + "'errorCode' INTEGER NOT NULL," + "'ttl' INTEGER NOT NULL,"
                        + "Primary Key ('timestamp')" + ")";
                database.execSQL(createDbQuery);
                Logger.i("SMC.AmIOnDatabaseCreator", "Created table amionHistory");
                migrateTempData(database);

            } catch (Exception exception) {
                Logger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 " +  exception);
            }
        }
    };

    private void migrateTempData(SupportSQLiteDatabase database) {
        try {
            // SELECT * depends on the temp table's columns being in the same order as this list.
            // The WHERE clause skips rows that would break the new NOT NULL columns.
            String migrationQuery = "INSERT INTO amionHistory ('timestamp','clocHash','klocHash','authMethod',"
                    + "'ssid','errorCode','ttl') SELECT * FROM amionHistoryTemp WHERE `timestamp` IS NOT NULL AND "
                           + "`errorCode` IS NOT NULL AND `ttl` IS NOT NULL";

            database.execSQL(migrationQuery);
            Logger.i("SMC.AmIOnDatabaseCreator", "Inserted data to amionHistory");
            // The temp table is dropped only after the copy, so the old rows stay available until
            // they have been inserted.
            database.execSQL("DROP TABLE amionHistoryTemp");
            Logger.i("SMC.AmIOnDatabaseCreator", "Drop table amionHistory");
            Logger.i("SMC.AmIOnDatabaseCreator", "Migration completed from 1 to 2");
        } catch (Exception exception) {
            Logger.e("SMC.AmIOnDatabaseCreator", "Migration failed from 1 to 2 :" + exception);
        }
    }

    public static ConnectionDatabase getInstance(Context context) {
        // Only the context from the first call is kept; contexts passed to later calls are
        // ignored.
        if (instance == null) {
            instance = new ConnectionDatabase(context);
        }
        return instance;
    }

    public LoginHistoryDatabase getDb() {
        return database;
    }

    public void performMaintenance() {
        String path = appContext.getDatabasePath("login-history.db").getAbsolutePath();
        File file = new File(path);
        // File.length() returns 0 for a missing file, so nothing is deleted before the database
        // exists.
        if (file.length() >= appContext.getResources().getInteger(R.integer.amion_db_max_size)) {
            database.getLoginHistoryDao().deleteLowPrioErrorCodes(18100);
        }
    }
}
