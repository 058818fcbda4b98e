package com.sollevel.conn.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.network2.NetworkService;
import standin.ProvisioningServer;
import standin.WisprPortalServer;

@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest {

    /**
     * Runs the whole engine: activate a profile, join the listed hotspot, and expect the portal
     * login before CONNECTED.
     */
    @Test
    public void directoryHotspotBehindPortalGoesFromPreAuthToLogin() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ProvisioningServer provisioning = new ProvisioningServer();
        WisprPortalServer portal = new WisprPortalServer("alice", "secret", "hotspot-online",
                WisprPortalServer.Captcha.NONE, null);
        portal.start();
        try {
            // the app is activated with a profile whose directory lists the hotspot (GIS login)
            // and whose internet check is the page behind the portal
            provisioning.putProfile("P300", "C7", null, 1);
            provisioning.setAmIOn(portal.checkUrl(), "hotspot-online");
            DataTestSupport.useServerConfig(context, provisioning, "P300");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
            ProvisionManager.getInstance(context).doProvision("P300", null, null, false, null, false, ActivationMode.NONE);
            // Provisioning finishes asynchronously, so the test waits for activated state 2 before
            // setting credentials or connecting.
            assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2));
            // The user name and password match the portal's, so the engine's login is accepted.
            UserPreferences.getInstance(context).setCredentials("", "alice", "", true);
            UserPreferences.getInstance(context).setPassword("secret");

            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();
            WiFiNetwork hotspot = NetworkService.getInstance(context).getNetwork(ProvisioningServer.DIRECTORY_SSID, "Open");
            assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN, hotspot));
            // The platform's join and Wi-Fi transport are simulated by hand, after the engine has
            // asked for the network.
            ConnTestSupport.osJoins(context, ProvisioningServer.DIRECTORY_SSID);
            ConnTestSupport.grantWifiTransport(context);
            // the gateway's redirect marks the hotspot as needing login; the engine logs in to the
            // portal over plain http (the profile's CM policy allows it) and the check page is reached
            assertTrue(ConnTestSupport.await(() -> statuses.contains(EnumConnectionStatus.CONNECTED)));
            // Only the run from the first PRE_AUTH to the first CONNECTED is compared; statuses
            // before PRE_AUTH are not asserted.
            assertEquals(Arrays.asList(EnumConnectionStatus.PRE_AUTH, EnumConnectionStatus.LOGGING_IN,
                    EnumConnectionStatus.LOGIN_SUCCESS, EnumConnectionStatus.CONNECTED), statuses.subList(
                    statuses.indexOf(EnumConnectionStatus.PRE_AUTH), statuses.indexOf(EnumConnectionStatus.CONNECTED) + 1));
            // The portal must have recorded the login itself, not just the engine's status.
            assertTrue(portal.isOpen());
        } finally {
            portal.stop();
            provisioning.stop();
        }
    }
}
