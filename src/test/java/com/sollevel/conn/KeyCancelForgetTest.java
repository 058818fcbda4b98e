package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class KeyCancelForgetTest {

    @Test
    public void wpaNeedsKeyThenConnectsWithItIsCancelledAndForgotten() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
        final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();

        WiFiNetwork home = new WiFiNetwork("HomeWpa", "02:00:00:00:02:02", "[WPA2-PSK-CCMP][ESS]", -55, 2437, "WPA2");
        assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, home));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.WIFI_KEY_REQUIRED)));
        assertEquals(null, ConnTestSupport.configFor(context, "HomeWpa"));

        home.setPassword("correct horse");
        assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, home));
        assertTrue(ConnTestSupport.await(() -> ConnTestSupport.configFor(context, "HomeWpa") != null));
        assertEquals("\"correct horse\"", ConnTestSupport.configFor(context, "HomeWpa").preSharedKey);
        assertTrue(cm.isWifiConnecting());

        // the user gives up before the OS joins: the attempt is cancelled
        assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
        assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.CONNECTION_CANCELLED)));
        assertTrue(ConnTestSupport.await(() -> !cm.isWifiConnecting() && !cm.isWifiDisconnecting()));

        // forgetting the network removes its configuration
        assertTrue(cm.delete(home, false));
        assertEquals(null, ConnTestSupport.configFor(context, "HomeWpa"));
        assertFalse(cm.isWifiConnected());
    }
}
