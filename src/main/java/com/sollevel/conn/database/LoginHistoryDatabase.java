/*
 * Declares the Room database type whose single DAO reads and writes login history.
 */
package com.sollevel.conn.database;

import android.arch.persistence.room.RoomDatabase;

import com.sollevel.conn.database.dao.LoginHistoryDao;

abstract public class LoginHistoryDatabase extends RoomDatabase {
    abstract public LoginHistoryDao getLoginHistoryDao();
}
