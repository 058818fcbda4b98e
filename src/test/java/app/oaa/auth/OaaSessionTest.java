package app.oaa.auth;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.demeter.WifiSessionCounter;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.List;

import app.oaa.store.OaaJsonParser;
import app.oaa.store.OaaPrefs;
import standin.FreeHotspotPortalServer;
import standin.OaaServer;
import standin.ProvisioningServer;

/**
 * The open access (OAA) session of an FHIS hotspot: the auth request at connect, the session stop
 * at disconnect, and an auth request the server could not answer, kept and replayed at the next
 * connect beside that session's own auth request.
 */
@RunWith(RobolectricTestRunner.class)
public class OaaSessionTest {

    private static final String TOKEN = "7f3a";
    private static final String SECRET = "c0ffee";

    /** Disconnects, and acts as the OS leaving the network. */
    private static void disconnect(Context context, ConnectionManagerSM cm, List<EnumConnectionStatus> statuses) throws Exception {
        // disconnect must accept the request. Only the directory SSID is ever joined, so only it
        // is left.
        assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
        ConnTestSupport.osLeaves(context, statuses, ProvisioningServer.DIRECTORY_SSID);
    }

    @Test
    public void sessionStartAndStopReachTheServerAndAnUnansweredStartIsReplayed() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ProvisioningServer provisioning = new ProvisioningServer();
        FreeHotspotPortalServer portal = new FreeHotspotPortalServer("Free Cafe WiFi", "online");
        portal.start();
        OaaServer oaa = new OaaServer("aca42@standin.example", TOKEN, SECRET);
        try {
            // the directory hotspot is an FHIS one behind the portal; the device has ACA credentials
            // and its dialer id
            provisioning.putProfile("P700", "C7", null, 1);
            provisioning.enableAca("P700");
            provisioning.setFreeHotspot(portal);
            provisioning.setAmIOn(portal.checkUrl(), "online");
            provisioning.setServer("OAAServer", oaa.baseUrl() + "/");
            UserPreferences.getInstance(context).setCredentials("", "aca42", "standin.example", true);
            UserPreferences.getInstance(context).setDynamicCredData("ACAMigrated", "jo@example.com", SECRET, TOKEN);
            ApplicationPrefs.setClientID(context, "D100042");
            DataTestSupport.useServerConfig(context, provisioning, "P700");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(context);
            ProvisionManager.getInstance(context).doProvision("P700", null, null, false, null, false, ActivationMode.NONE);
            // Provisioning runs asynchronously, so nothing connects until the activation state
            // reaches 2.
            assertTrue(await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2));
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();
            // These are the baseline totals. The session counters must report only the growth past
            // them.
            ShadowTrafficStats.setTotalRxBytes(100000);
            ShadowTrafficStats.setTotalTxBytes(20000);

            // the FHIS login at the portal, then the server accepts the session's auth request
            final long before = System.currentTimeMillis();
            final String first = ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            // Taken after connect returns, so the two-second wait below counts from a finished
            // connection.
            final long connected = System.currentTimeMillis();
            assertTrue(statuses.contains(EnumConnectionStatus.LOGIN_SUCCESS));
            assertTrue(portal.isOpen());
            assertTrue(oaa.isStarted(first));
            // A start time of -1 means no start was recorded for that session id.
            assertNotEquals(-1, OaaJsonParser.getInstance().getStartTime(OaaPrefs.getSessionStartData(context), first));
            // traffic over a session of two seconds or more, counted by the SDK's usage tick
            ShadowTrafficStats.setTotalRxBytes(100000 + 5000);
            ShadowTrafficStats.setTotalTxBytes(20000 + 700);
            final WifiSessionCounter usage = DemeterManager.getInstance(context).getSessionUsageInstance();
            assertTrue(await(() -> {
                // Each poll moves the main looper a minute ahead so the usage tick runs. The
                // session must also last two real seconds, so the stop reports at least 2.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                return usage.getWifiSessionRx() == 5000 && System.currentTimeMillis() - connected >= 2000;
            }));
            disconnect(context, cm, statuses);
            assertTrue(await(() -> oaa.getStop(first) != null));
            long[] stop = oaa.getStop(first);
            // stop holds the duration in seconds, then bytes received and sent. The upper bound is
            // the whole time since before; for example, a 3.9 s run allows at most 3.
            assertTrue(stop[0] >= 2 && stop[0] <= (System.currentTimeMillis() - before) / 1000);
            // 5000 = 105000 - 100000 and 700 = 20700 - 20000, the growth past the baseline.
            assertEquals(5000, stop[1]);
            assertEquals(700, stop[2]);

            // the portal's access ended: at the next FHIS login the auth request gets a 500 and is
            // kept (its password left out)
            portal.endAccess();
            oaa.setFailing(true);
            final String second = ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            assertTrue(statuses.contains(EnumConnectionStatus.LOGIN_SUCCESS));
            // The kept record is keyed by the session id that connect returned.
            assertTrue(await(() -> OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPrefs.getRecord(context), second)));
            disconnect(context, cm, statuses);

            // the next connect, the portal asking for its terms again, replays it (its dynamic
            // password recomputed) beside the new session's own start: each answer is handled as
            // its own session's
            portal.endAccess();
            oaa.setFailing(false);
            final String third = ConnTestSupport.connect(context, cm, statuses, ProvisioningServer.DIRECTORY_SSID);
            // A single await covers everything because the replay and the new start arrive in no
            // fixed order. The record must also be gone once the replay is answered.
            assertTrue(await(() -> oaa.isStarted(second) && oaa.getStop(second) != null && oaa.isStarted(third)
                    && !OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPrefs.getRecord(context), second)
                    && OaaJsonParser.getInstance().getStartTime(OaaPrefs.getSessionStartData(context), third) != -1));
            disconnect(context, cm, statuses);
            assertTrue(await(() -> oaa.getStop(third) != null));
        } finally {
            // Servers stop in reverse order of setup, even when an assertion fails.
            oaa.stop();
            portal.stop();
            provisioning.stop();
        }
    }
}
