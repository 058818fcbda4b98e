package app.wifi.smartconnect;

import static com.fendatro.smartconnect.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.SdkTestSupport;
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

    private static WifiConfiguration configured(WifiManager wifi, String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void asksForTheKeyConnectsWithItDisconnectsAndForgetsIt() throws Exception {
        Context context = SdkTestSupport.startActivated();
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final SmartConnectManager manager = new SmartConnectManager(context);
        manager.init("sdk-test");
        final SdkTestViews views = new SdkTestViews();
        manager.prepareNetworks(views.ui, views.screen, views.screen);
        manager.setConnectionListeners();
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        manager.getSMCConnManager().registerConnectionStatusListener(
                (state, code, network, mode, qoe, extras) -> codes.add(state));
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Arrays.asList(
                SdkTestViews.scan("Cafe", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50))));
        assertTrue(await(() -> SdkTestViews.ssids(manager.getUpdatedNetworksList()).contains("Cafe")));
        NetworkItem cafe = manager.getUpdatedNetworksList().get(0);

        // a secured network without a saved key: the engine reports it, the screen asks for one
        manager.connectOrRequestKeyInput(cafe);
        assertTrue(await(() -> codes.contains(ConnectionCodes.KEY_REQUIRED)));
        manager.handleWifiEvents();
        assertTrue(views.calls.contains("onWifiKeyInputRequired Cafe false"));

        manager.updateNetworkKeyAndConnect("s3cret-key");
        assertTrue(await(() -> codes.contains(ConnectionCodes.ASSOC) && configured(wifi, "Cafe") != null));
        assertEquals("\"s3cret-key\"", configured(wifi, "Cafe").preSharedKey);

        manager.disconnect();
        assertTrue(await(() -> codes.contains(ConnectionCodes.DISCONNECTED)));
        assertTrue(codes.indexOf(ConnectionCodes.DISCONNECTING) < codes.indexOf(ConnectionCodes.DISCONNECTED));

        manager.deleteNetworkKey(cafe);
        assertTrue(await(() -> configured(wifi, "Cafe") == null));
    }
}
