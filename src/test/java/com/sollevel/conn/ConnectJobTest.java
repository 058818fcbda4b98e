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

import standin.AmIOnServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void connectsOpenNetworkThroughInternetCheckThenDisconnectsToMobileData() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AmIOnServer server = new AmIOnServer("hotspot-online");
        server.start();
        try {
            // The internet check points at the local server, with the marker its page contains,
            // before the engine starts.
            ConnTestSupport.useAmIOnUrl(context, server.checkUrl(), "hotspot-online");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();

            WiFiNetwork cafe = new WiFiNetwork("CafeOpen", "02:00:00:00:01:01", "[ESS]", -48, 2412, "Open");
            // true means the attempt was accepted; progress is read from statuses.
            assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, cafe));
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.LINK_CONNECTING)));
            assertTrue(cm.isWifiConnecting());

            // the engine configured the network; the OS joins it and DHCP answers
            ConnTestSupport.osJoins(context, "CafeOpen");
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.RECEIVED_IP)));
            ConnTestSupport.grantWifiTransport(context);
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.CONNECTED)));
            // At least one request reached the server, so CONNECTED followed a real internet
            // check.
            assertTrue(server.checks() > 0);
            assertTrue(cm.isWifiConnected());
            // Android reports the SSID inside double quotes.
            assertEquals("\"CafeOpen\"", cm.getWifiConnectionInfo().getSSID());

            assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.DISCONNECTED)));
            // The user's disconnect is reported before the DISCONNECTED it causes.
            assertTrue(statuses.indexOf(EnumConnectionStatus.USER_DISCONNECT) < statuses.indexOf(EnumConnectionStatus.DISCONNECTED));
            assertFalse(cm.isWifiConnected());
            // with Wi-Fi gone the engine tracks the device's mobile data connection (cellular by
            // default under Robolectric)
            assertTrue(ConnTestSupport.await(() -> "MdsConnectedState".equals(cm.getCurrentState().getName())));
            assertTrue(cm.isMdsConnected() && cm.isOnline());
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }
}
