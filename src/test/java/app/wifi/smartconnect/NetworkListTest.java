package app.wifi.smartconnect;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.event.EventCenter;

@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {

    @Test
    public void scanResultsReachTheScreensNetworkList() throws Exception {
        final SmartConnectManager manager = new SmartConnectManager(SolleVel.getApplicationContext());
        manager.init("sdk-test"); // the app has started the SDK; this takes its connection manager
        final SdkTestViews views = new SdkTestViews();
        manager.prepareNetworks(views.ui, views.screen, views.screen);
        manager.setConnectionListeners();
        views.calls.clear();

        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Arrays.asList(
                ConnTestSupport.scanResult("Cafe", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ConnTestSupport.scanResult("Cafe", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2412),
                ConnTestSupport.scanResult("Library", "02:00:00:00:00:03", "[ESS]", -70, 2412),
                ConnTestSupport.scanResult("", "02:00:00:00:00:04", "[ESS]", -40, 2412))));

        assertTrue(await(() -> views.calls.contains("shouldUpdateNetworkList")));
        // one entry per network name; the nameless one is left out
        assertEquals(2, manager.getUpdatedNetworksList().size());
        assertTrue(SdkTestViews.ssids(manager.getUpdatedNetworksList()).containsAll(Arrays.asList("Cafe", "Library")));
    }
}
