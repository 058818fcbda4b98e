package app.wifi.smartconnect;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SdkTestSupport;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import app.wifi.util.ConnectionCodes;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void asksForTheKeyConnectsWithItDisconnectsAndForgetsIt() throws Exception {
        Context context = SdkTestSupport.startActivated();
        final SmartConnectManager manager = new SmartConnectManager(context);
        manager.init("sdk-test");
        final SdkTestViews views = new SdkTestViews();
        manager.prepareNetworks(views.ui, views.screen, views.screen);
        manager.setConnectionListeners();
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        manager.getSMCConnManager().registerConnectionStatusListener(
                (state, code, network, mode, qoe, extras) -> codes.add(state));
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Arrays.asList(
                ConnTestSupport.scanResult("Cafe", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412))));
        assertTrue(await(() -> SdkTestViews.ssids(manager.getUpdatedNetworksList()).contains("Cafe")));
        NetworkItem cafe = manager.getUpdatedNetworksList().get(0);

        // a secured network without a saved key: the engine reports it, the screen asks for one
        manager.connectOrRequestKeyInput(cafe);
        assertTrue(await(() -> codes.contains(ConnectionCodes.KEY_REQUIRED)));
        manager.handleWifiEvents();
        assertTrue(views.calls.contains("onWifiKeyInputRequired Cafe false"));

        manager.updateNetworkKeyAndConnect("s3cret-key");
        assertTrue(await(() -> codes.contains(ConnectionCodes.ASSOC) && ConnTestSupport.configFor(context, "Cafe") != null));
        assertEquals("\"s3cret-key\"", ConnTestSupport.configFor(context, "Cafe").preSharedKey);

        manager.disconnect();
        assertTrue(await(() -> codes.contains(ConnectionCodes.DISCONNECTED)));
        assertTrue(codes.indexOf(ConnectionCodes.DISCONNECTING) < codes.indexOf(ConnectionCodes.DISCONNECTED));

        manager.deleteNetworkKey(cafe);
        assertTrue(await(() -> ConnTestSupport.configFor(context, "Cafe") == null));
    }
}
