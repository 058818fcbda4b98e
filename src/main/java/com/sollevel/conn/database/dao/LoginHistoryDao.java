/*
 * Declares the data-access operations for stored login history rows: lookup by network and auth
 * method, insert, count, and two kinds of bulk delete.
 */
package com.sollevel.conn.database.dao;

import com.sollevel.conn.database.entity.LoginHistory;

import java.util.List;

public interface LoginHistoryDao {
    public List<LoginHistory> getLoginHistory(String ssid, String authMethod);

    public void insertHistory(LoginHistory entry);

    public int getAllCount();

    public void deleteExpiredEntries(long now);

    public void deleteLowPrioErrorCodes(int errorCode);
}
