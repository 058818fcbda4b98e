package com.fendatro.smartconnect.network;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.OMEventRecorder;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import standin.ProvisioningServer;
import standin.ThemisServer;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    /**
     * Both networks are open ([ESS]) on 2412 MHz. Library is the stronger one at -40 against -55
     * dBm, yet only the directory hotspot is ranked.
     */
    private static void scanned() {
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Arrays.asList(
                ConnTestSupport.scanResult(ProvisioningServer.DIRECTORY_SSID, "02:00:00:00:00:09", "[ESS]", -55, 2412),
                ConnTestSupport.scanResult("Library", "02:00:00:00:00:03", "[ESS]", -40, 2412))));
    }

    @Test
    public void connectsToTheRankedDirectoryHotspotOnceItHasStayedInRange() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        ThemisServer kronos = new ThemisServer();
        try {
            kronos.addHotspot(ProvisioningServer.DIRECTORY_SSID, "GIS", 90, 0);
            provisioning.putProfile("P200", "C7", null, 1);
            provisioning.setServer("KronosServer", kronos.baseUrl() + "/");
            final Context context = SolleVel.getApplicationContext();
            UserPreferences.getInstance(context).setCredentials("", "jo", "corp.example", true);
            UserPreferences.getInstance(context).setPassword("s3cret");
            UserPreferences.getInstance(context).setAutoconnect(true);
            DataTestSupport.useServerConfig(context, provisioning, "P200");
            ProvisionManager.getInstance(context).doProvision("P200", null, null, false, null, false, ActivationMode.NONE);
            assertTrue(await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2));
            final List<Integer> reasons = new CopyOnWriteArrayList<Integer>();
            EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new OMEventReceiver<OMNetworksProcessedEvent>() {
                @Override
                public void onEvent(OMNetworksProcessedEvent event) {
                    reasons.add(event.getNoConnectReason());
                }
            });
            final List<String> attempts = new CopyOnWriteArrayList<String>();
            SolleVel.getConnectionManager().registerConnectionStatusListener((state, code, network, mode, qoe, extras) -> {
                // Only state 101 counts as an attempt, recorded with its SSID and mode.
                if (state == 101) {
                    attempts.add(((WifiNetwork) network).getSsid() + " mode " + mode);
                }
            });

            // Recording starts before the first scan, so the Themis response cannot be missed.
            OMEventRecorder themis = new OMEventRecorder().listen(OMThemisFindAPResponseEvent.class);

            // first sighting: the hotspot has not stayed in range long enough, nothing is chosen
            scanned();
            assertTrue(await(() -> reasons.size() == 1));
            long sighted = System.currentTimeMillis();
            assertEquals(0, (int) reasons.get(0));
            // five seconds later (min_ac_dwell) with Themis's rank in: an automatic connection
            themis.await(OMThemisFindAPResponseEvent.class);
            // Sleeps until 5.5 s after the first sighting, half a second past the dwell. For
            // example, if 1.2 s have passed it sleeps 4.3 s; the wait never goes negative.
            Thread.sleep(Math.max(0, sighted + 5500 - System.currentTimeMillis()));
            scanned();
            assertTrue(await(() -> !attempts.isEmpty()));
            // Mode 3 is the mode an automatic connection reports.
            assertEquals(ProvisioningServer.DIRECTORY_SSID + " mode 3", attempts.get(0));
            // Reason -1 comes with the scan that chose a network.
            assertTrue(reasons.contains(-1));
            // A stronger signal alone does not make Library a candidate.
            assertFalse(attempts.toString().contains("Library"));
            // while that connection is under way, a new scan starts none
            scanned();
            // Reason 14 must arrive for this scan, and the attempt count must stay at one.
            assertTrue(await(() -> reasons.contains(14)));
            assertEquals(1, attempts.size());
        } finally {
            kronos.stop();
            provisioning.stop();
        }
    }
}
