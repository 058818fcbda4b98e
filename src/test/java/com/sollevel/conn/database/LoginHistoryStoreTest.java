package com.sollevel.conn.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.entity.LoginHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginHistoryStoreTest {

    @Test
    public void keepsResultsPerNetworkAndMethodUntilTheyExpire() {
        Context context = RuntimeEnvironment.getApplication();
        LoginHistoryDao dao = ConnectionDatabase.getInstance(context).getDb().getLoginHistoryDao();
        long now = System.currentTimeMillis();
        // Expires three days ahead (259200000 ms = 3 × 86400000), so it is the only Cafe/GIS row
        // left after deleteExpiredEntries(now).
        dao.insertHistory(new LoginHistory("Cafe", "GIS", now - 3, now + 259200000L, 17050, "9q8yyk", "9q8yym"));
        // Expired at now - 1, so it is deleted and the count drops from 4 to 3.
        dao.insertHistory(new LoginHistory("Cafe", "GIS", now - 2, now - 1, 14407, "9q8yyk", ""));
        dao.insertHistory(new LoginHistory("Cafe", "DS", now - 1, now + 1000, 18050, "", ""));
        dao.insertHistory(new LoginHistory("Hotel", "GIS", now, now + 1000, 17050, "", ""));
        assertEquals(4, dao.getAllCount());

        dao.deleteExpiredEntries(now);
        List<LoginHistory> cafeGis = dao.getLoginHistory("Cafe", "GIS");
        assertEquals(1, cafeGis.size());
        assertEquals(17050, cafeGis.get(0).getErrorCode());
        assertEquals("9q8yym", cafeGis.get(0).getKlocHash());
        assertEquals(3, dao.getAllCount());

        // Afterwards no Cafe/DS row, the one with code 18050, may remain.
        dao.deleteLowPrioErrorCodes(18050);
        assertEquals(0, dao.getLoginHistory("Cafe", "DS").size());
    }
}
