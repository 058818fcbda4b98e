/*
 * Tests that the connection history recorder writes each broadcast connection result to the
 * recent-connections store. The recorder is created before the events are broadcast. The test then
 * checks what reads return when they filter by SSID, by BSSID, and by errors only.
 */
package com.sollevel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ConnectionHistoryRecorder;
import com.sollevel.data.RecentConnectionRecord;
import com.sollevel.events.OMConnectionResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    @Test
    public void recordsConnectionResultsInTheRecentConnectionsStore() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ConnectionHistoryRecorder.getInstance(context);
        WiFiNetwork network = new WiFiNetwork("Cafe", "00:11:22:33:44:55", "[ESS]", -60, 2412, "Open");

        final RecentConnectionHelper store = RecentConnectionHelper.getInstance(context);
        // One failure with status code 17103, then one success with code 0, both for the same
        // network.
        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED,
                network, EnumConnectionMode.USER_CONN, 17103, null, "", "", null));
        EventCenter.getInstance().broadcast(new OMConnectionResultEvent(EnumConnectionStatus.CONNECTED,
                network, EnumConnectionMode.USER_CONN, 0, null, "", "", null));
        // Records are written asynchronously, so the test waits until the store counts two.
        assertTrue(ConnTestSupport.await(() -> store.getRecordCount() == 2));

        List<RecentConnectionRecord> history = store.getClientHistory("Cafe",
                Collections.singletonList("00:11:22:33:44:55"), 1, false);
        assertEquals(2, history.size());
        // one failure (with its status code) and one success
        assertEquals(1, history.get(0).getConnectionStatus() + history.get(1).getConnectionStatus());
        for (RecentConnectionRecord record : history) {
            // Each record keeps its own code: 0 for the success and 17103 for the failure.
            assertEquals(record.getConnectionStatus() == 1 ? 0 : 17103, record.getConnectionStatusCode());
        }
        // an errors-only read gets none of these, and a read for another BSSID leaves them to the next read
        assertEquals(0, store.getClientHistory("Cafe", Collections.singletonList("00:11:22:33:44:55"), 1, true).size());
        assertEquals(0, store.getClientHistory("Cafe", Collections.singletonList("00:11:22:33:44:66"), 1, false).size());
        assertEquals(2, store.getClientHistory("Cafe", Collections.singletonList("00:11:22:33:44:55"), 1, false).size());
    }
}
