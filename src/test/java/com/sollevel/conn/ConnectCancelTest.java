package com.sollevel.conn;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectCancelTest {

    @Test
    public void disconnectBeforeTheOsJoinsCancelsTheAttempt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
        final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();

        // The test never simulates the OS joining this WPA2 network, so the attempt stays in
        // progress.
        WiFiNetwork home = new WiFiNetwork("HomeWpa", "02:00:00:00:02:02", "[WPA2-PSK-CCMP][ESS]", -55, 2437, "WPA2");
        home.setPassword("correct horse");
        assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, home));
        assertTrue(ConnTestSupport.await(() -> ConnTestSupport.configFor(context, "HomeWpa") != null));
        // Disconnecting only once the attempt is under way makes the disconnect a cancel.
        assertTrue(ConnTestSupport.await(() -> cm.isWifiConnecting() && cm.getActiveNetwork() != null));

        assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
        // A cancelled attempt reports CONNECTION_CANCELLED.
        assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.CONNECTION_CANCELLED)));
        // Afterwards the engine is neither connecting nor disconnecting.
        assertTrue(ConnTestSupport.await(() -> !cm.isWifiConnecting() && !cm.isWifiDisconnecting()));
    }
}
