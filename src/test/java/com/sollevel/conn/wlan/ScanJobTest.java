package com.sollevel.conn.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.conn.ConnTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.network2.NetworkService;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    @Test
    public void radioOnStartsScanningAndResultsReachTheNetworkList() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ConnTestSupport.startEngine(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ConnTestSupport.scanResult("Airport Free", "02:00:00:00:04:01", "[ESS]", -52, 2437),
                ConnTestSupport.scanResult("Lounge", "02:00:00:00:04:02", "[WPA2-PSK-CCMP][ESS]", -70, 2437)));

        // the radio reports itself on (as its sticky broadcast does at registration): scanning starts
        Intent enabled = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        enabled.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        enabled.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING);
        app.sendBroadcast(enabled);
        // the scan handler asks the radio to scan; its results reach the network list
        final NetworkService service = NetworkService.getInstance(app);
        assertTrue(ConnTestSupport.await(() -> service.getNetworkCollection().getNetwork("Lounge") != null
                && service.getNetworkCollection().getNetwork("Airport Free") != null));
        assertEquals("WPA2", service.getNetworkCollection().getNetwork("Lounge").getSecurity());
        assertEquals("02:00:00:00:04:01", service.getNetworkCollection().getNetwork("Airport Free").getBSSID());
    }
}
