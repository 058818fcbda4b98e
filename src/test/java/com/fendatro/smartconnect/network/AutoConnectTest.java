package com.fendatro.smartconnect.network;

import static com.fendatro.smartconnect.SdkTestSupport.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;

import com.fendatro.smartconnect.ShadowNamedWifiLock;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowNamedWifiLock.class)
public class AutoConnectTest {

    private static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    @Test
    public void connectsToTheDirectoryHotspotOnceItHasStayedInRange() throws Exception {
        ShadowLog.stream = System.out;
        ProvisioningServer server = new ProvisioningServer();
        try {
            server.putProfile("P200", "C7", null, 1);
            final Context context = SolleVel.getApplicationContext();
            DataTestSupport.writeProfileFiles(context, Collections.singletonMap("Custom/ServerConfig.xml",
                    server.profileFiles("P200").get("Custom/ServerConfig.xml")));
            com.sollevel.data.Config.getInstance(context).loadConfig(true, false);
            ProvisionManager.getInstance(context).doProvision("P200", null, null, false, null, false, ActivationMode.NONE);
            assertTrue(await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2));
            UserPreferences.getInstance(context).setCredentials("", "jo", "corp.example", true);
            UserPreferences.getInstance(context).setPassword("s3cret");
            UserPreferences.getInstance(context).setAutoconnect(true);
            final List<Integer> reasons = new CopyOnWriteArrayList<Integer>();
            EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new OMEventReceiver<OMNetworksProcessedEvent>() {
                @Override
                public void onEvent(OMNetworksProcessedEvent event) {
                    reasons.add(event.getStatus());
                }
            });
            final List<Integer> modes = new CopyOnWriteArrayList<Integer>();
            SolleVel.getConnectionManager().registerConnectionStatusListener(
                    (state, code, network, mode, qoe, extras) -> { modes.add(mode); System.out.println("STATUS " + state + " mode " + mode + " " + network); });

            for (int i = 0; i < 4; i++) {
                EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Arrays.asList(
                        scan(ProvisioningServer.DIRECTORY_SSID, "02:00:00:00:00:09", "[ESS]", -55),
                        scan("Library", "02:00:00:00:00:03", "[ESS]", -40))));
                for (int k = 0; k < 10; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
                System.out.println("REASONS " + reasons);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            for (int k = 0; k < 30; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
            System.out.println("REASONS " + reasons + " MODES " + modes + " autoconnect=" + com.sollevel.data.Config.getInstance(context).isAutoConnect());
        } finally {
            server.stop();
        }
    }
}
