package com.weldezo.flow.connect.defaultUI;

import static com.sollevel.conn.ConnTestSupport.await;
import static com.sollevel.conn.ConnTestSupport.configFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mazuma.wifi.R;
import com.sollevel.conn.ConnTestSupport;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.localization.Localization;
import app.network2.NetworkCollection;
import app.network2.NetworkService;


/**
 * The Wi-Fi screen: once the radio is on, scanned networks are listed (one entry per name, none
 * without a name), a secured one asks for its key and is joined with it, and a long press edits
 * or deletes the key.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {

    /**
     * Builds one scan result. Every result uses 2437 MHz; only name, BSSID, capabilities and
     * signal level differ.
     */
    private static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    /**
     * The most recent dialog. Tests compare it by identity to tell whether a new one opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds a network's row by its rendered name and returns -1 when it is not listed. The row
     * order is left to the adapter, so rows are looked up by name and never hard-coded.
     */
    private static int position(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ssid.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.networkListItem_name)).getText().toString())) return i;
        }
        return -1;
    }

    @Test
    public void listsScannedNetworksAndConnectsEditsAndDeletesAKey() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        IPassApplication.getSharedPref().setLoggedIn(true);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        ConnTestSupport.startEngine(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Four results: "Lounge" twice under different BSSIDs, one open network, and one with an
        // empty name. The list must end up with two rows.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Lounge", "02:00:00:00:04:02", "[WPA2-PSK-CCMP][ESS]", -50),
                ap("Airport Free", "02:00:00:00:04:01", "[ESS]", -70), ap("Lounge", "02:00:00:00:04:03", "[WPA2-PSK-CCMP][ESS]", -80),
                ap("", "02:00:00:00:04:04", "[ESS]", -40)));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the screen asks for location and storage; a denial is told on the screen
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Results are given in the order asked: the first permission is denied and the second
        // granted. The snackbar must then begin with the location message.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(await(() -> main.findViewById(R.id.snackbar_text) != null));
        assertTrue(((TextView) main.findViewById(R.id.snackbar_text)).getText().toString().startsWith(Localization.getInstance().location()));
        // Everything is granted afterwards, so the rest of the test runs with full permissions.
        shadowOf(app).grantPermissions(asked);
        // the radio reports itself on: scanning starts and the results reach the list
        Intent enabled = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        enabled.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        enabled.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING);
        app.sendBroadcast(enabled);
        final ListView list = (ListView) main.findViewById(R.id.fragmentHome_lv_networks);
        // Two rows: both "Lounge" entries are merged into one, and the nameless network is left
        // out.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        NetworkCollection scanned = NetworkService.getInstance(app).getNetworkCollection();
        // "WPA2" is taken from the capabilities string "[WPA2-PSK-CCMP][ESS]".
        assertEquals("WPA2", scanned.getNetwork("Lounge").getSecurity());
        assertEquals("02:00:00:00:04:01", scanned.getNetwork("Airport Free").getBSSID());

        // a tap on the open network joins it without a dialog
        AlertDialog none = dialog();
        int open = position(list, "Airport Free");
        list.performItemClick(null, open, open);
        assertTrue(await(() -> configFor(app, "Airport Free") != null));
        // The same dialog object means that no dialog opened for the open network.
        assertTrue(none == dialog());
        assertNull(configFor(app, "Airport Free").preSharedKey);

        // a tap on the secured network asks for its key; the network is joined with it
        int lounge = position(list, "Lounge");
        list.performItemClick(null, lounge, lounge);
        assertTrue(await(() -> dialog() != none && dialog().isShowing()));
        ((EditText) dialog().findViewById(R.id.WiFiKeyID)).setText("s3cret-key");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> configFor(app, "Lounge") != null));
        // The stored key is wrapped in double quotes, the form a WifiConfiguration uses for a
        // passphrase.
        assertEquals("\"s3cret-key\"", configFor(app, "Lounge").preSharedKey);

        // long press on the network left behind, delete: it is forgotten
        assertTrue(await(() -> position(list, "Airport Free") >= 0));
        // The position is looked up again because the rows may have moved since the last tap.
        open = position(list, "Airport Free");
        list.getOnItemLongClickListener().onItemLongClick(list, null, open, open);
        dialog().findViewById(R.id.configWifiKey_tv_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> configFor(app, "Airport Free") == null));
        // Forgetting one network leaves the other network's key untouched.
        assertEquals("\"s3cret-key\"", configFor(app, "Lounge").preSharedKey);

        // long press, edit: the new key replaces that of the network being joined
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Row 0 is pressed here, and the check below expects the edit to land on "Lounge".
        dialog().findViewById(R.id.configWifiKey_tv_edit).performClick();
        ((EditText) dialog().findViewById(R.id.wkel_et_password)).setText("n3w-key");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "\"n3w-key\"".equals(configFor(app, "Lounge").preSharedKey)));
    }
}
