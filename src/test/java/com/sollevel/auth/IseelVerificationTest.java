package com.sollevel.auth;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.DataCollectorServer;
import standin.ProvisioningServer;
import standin.ThemisServer;
import standin.WisprPortalServer;

@RunWith(RobolectricTestRunner.class)
public class IseelVerificationTest {

    /** The user disconnects: the engine logs off at the portal, then the OS leaves the network. */
    private static void disconnect(Context context, ConnectionManagerSM cm, List<EnumConnectionStatus> statuses) throws Exception {
        // LOGOUT_COMPLETED is awaited before the OS leaves the network, so the portal session is
        // closed and the next connect logs in afresh.
        assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
        assertTrue(await(() -> statuses.contains(EnumConnectionStatus.LOGOUT_COMPLETED)));
        ConnTestSupport.osLeaves(context, statuses, ProvisioningServer.DIRECTORY_SSID);
    }

    /** The server publishes the profile's next version (with the iSEEL key) and the app updates to it. */
    private static void update(ProvisioningServer provisioning, int version) {
        // Callers pass increasing versions, 2 and then 3, after the provisioned version 1.
        provisioning.putProfile("P400", "C7", null, version);
        // Each new version carries the same key version and key that the portal is given.
        provisioning.enableIseel("P400", "07", "PK123");
        ProvisionManager.getInstance(RuntimeEnvironment.getApplication()).doUpdate();
    }

    @Test
    public void profileUpdateChecksTheKeysAndOnlyARightPasswordTurnsOnIseelLogin() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ProvisioningServer provisioning = new ProvisioningServer();
        final DataCollectorServer collector = new DataCollectorServer();
        ThemisServer kronos = new ThemisServer();
        // The portal accepts only alice with "secret", which is why the collector's other password
        // still logs in plainly.
        final WisprPortalServer portal = new WisprPortalServer("alice", "secret", "hotspot-online", WisprPortalServer.Captcha.NONE, null);
        portal.start();
        try {
            // a profile with an iSEEL key whose directory hotspot (GIS, behind the portal) has
            // iSEEL on; the key check goes to the data collector, Themis knows the hotspot
            provisioning.putProfile("P400", "C7", null, 1);
            provisioning.enableIseel("P400", "07", "PK123");
            provisioning.setAmIOn(portal.checkUrl(), "hotspot-online");
            provisioning.setServer("DataCollectorServer", collector.baseUrl() + "/");
            provisioning.setServer("KronosServer", kronos.baseUrl() + "/");
            kronos.addHotspot(ProvisioningServer.DIRECTORY_SSID, "GIS", 90, 0);
            portal.setIseelKey("07", "PK123");
            DataTestSupport.useServerConfig(context, provisioning, "P400");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
            ProvisionManager.getInstance(context).doProvision("P400", null, null, false, null, false, ActivationMode.NONE);
            // The credentials are set only after this point, so the activation's own key check
            // finds no account.
            assertTrue(await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2));
            // her account (the check needs its domain) only after the activation, so that checks
            // nothing (its check races the activated state); each check below follows a profile update
            final UserPreferences prefs = UserPreferences.getInstance(context);
            prefs.setCredentials("", "alice", "corp.example", true);
            prefs.setPassword("secret");
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();
            ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            assertEquals("alice", portal.lastLogin());

            // a profile update while online checks the keys; the collector's account has another
            // password than hers: the keys stay invalid and the next login is plain
            collector.setIseelAccount("07", "PK123", "alice", "0ther");
            update(provisioning, 2);
            // The upload to /iseelverification shows the check ran. Waiting for it before
            // disconnecting means the next login sees its result.
            assertTrue(await(() -> !collector.getUploads("/iseelverification").isEmpty()));
            disconnect(context, cm, statuses);
            assertFalse(portal.isOpen());
            ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            assertEquals("alice", portal.lastLogin());
            // The keys stayed invalid, so the login above was the plain one.
            assertFalse(prefs.isISEELKeysValid());

            // with her password the check answers 50: the keys are valid and the next login gives
            // the portal the iSEEL NAI (key version, algorithm S, cipher tail, ecc, counter / user)
            // and the encrypted password, which it takes
            collector.setIseelAccount("07", "PK123", "alice", "secret");
            update(provisioning, 3);
            // The keys turn valid asynchronously after the update, so the test polls.
            assertTrue(await(prefs::isISEELKeysValid));
            disconnect(context, cm, statuses);
            ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            // The login is also the failure message. For example, "07S3fa9c1k2Z/alice" matches:
            // key version 07, algorithm S, hex cipher tail, three word characters, then the user.
            assertTrue(portal.lastLogin(), portal.lastLogin().matches("07S[0-9a-f]+\\w{3}/alice"));
        } finally {
            portal.stop();
            kronos.stop();
            collector.stop();
            provisioning.stop();
        }
    }
}
