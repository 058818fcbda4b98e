/*
 * Tests the FHIS authenticator against a local captive-portal server and a provisioning server. It
 * checks the response code of each login and whether the portal ends up open. The portal field
 * adds a /moved check page that redirects to /amion by meta refresh while the portal is closed.
 * start logs in with a context of one network and one am-I-online entry. The test closes the
 * authenticators before each later login, and tearDown closes them again and stops both servers.
 */
package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.mazuma.wifi.R;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.constants.ActivationMode;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.DataTestSupport;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.AmIOnEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.FreeHotspotPortalServer;
import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class FHISAuthenticatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance initialiser runs after the server's constructor, so /moved is routed before the
     * test starts the server.
     */
    private final FreeHotspotPortalServer portal = new FreeHotspotPortalServer("Free Cafe WiFi", "online") {
        {
            // a check page that, while the portal is closed, refreshes to /amion by a URL in single quotes
            route("/moved", exchange -> send(exchange, 200, "text/html", isOpen() ? "<html><body>online</body></html>"
                    : "<html><head><meta http-equiv=\"refresh\" content=\"0; url='/amion'\"></head></html>"));
        }
    };
    private final ProvisioningServer provisioning = new ProvisioningServer();

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        portal.stop();
        provisioning.stop();
    }

    private void start(String ssid) {
        start(ssid, portal.checkUrl());
    }

    /**
     * The entry's expected text, online, is what both the portal's check page and /moved serve
     * once the portal is open.
     */
    private void start(String ssid, String checkUrl) {
        AuthService fhis = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FHIS, app);
        AuthTestSupport.prepare(fhis);
        FhisWifiNetwork network = new FhisWifiNetwork();
        network.setSsid(ssid);
        network.setBssid("02:00:00:00:00:01");
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(checkUrl, "online", "fhis-test"));
        fhis.login(new FhisLoginContext(network, amIOnList));
    }

    /**
     * One method, as FhisDbHelper keeps the first context's database for the process: with the
     * profile's FHIS database in place, an SSID without a config goes to the WebView, an action
     * whose reply lacks its response regex fails, the directory hotspot's provisioned footprint
     * runs its HTTP action, also when a meta refresh leads to the portal, and a WebView page that
     * fails to load on the open network reports its error.
     */
    @Test
    public void webViewWithoutAConfigElseTheProvisionedFootprintsHttpAction() throws Exception {
        portal.start();
        // The provisioning server serves profile P600 with this portal as its free hotspot. The
        // app is provisioned from it, and activated state 2 is awaited to mark provisioning as
        // finished.
        provisioning.putProfile("P600", "C7", null, 1);
        provisioning.setFreeHotspot(portal);
        DataTestSupport.useServerConfig(app, provisioning, "P600");
        ProvisionManager.getInstance(app).doProvision("P600", null, null, false, null, false, ActivationMode.NONE);
        assertTrue(ConnTestSupport.await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2));
        // The notifications are recorded from here on, so the indices passed to next count across
        // every scenario below: 0, 1, 2, then 3.
        List<AuthNotification> got = AuthTestSupport.record();

        start("Unknown");
        Intent shown = AuthTestSupport.startedActivity();
        assertEquals(FHISWebViewActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("submitFirstForm", false));
        // The intent asks the activity to submit the first form and carries error code 22101.
        assertEquals(22101, shown.getIntExtra("errorCode", 0));
        FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, shown).setup().get();
        WebView webView = activity.findViewById(R.id.webkit);
        assertEquals(portal.baseUrl() + "/landing", shadowOf(webView).getLastLoadedUrl());
        // The WebView path has recorded no notification at this point.
        assertTrue(got.isEmpty());
        AuthenticatorFactory.closeAuthenticators();

        // a config added beside the provisioned one, whose action's reply lacks its response regex
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("fhis.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Bound parameters keep the JSON's quotes intact. The footprint's regex matches the
        // portal's name and names action A1: a GET of /landing whose reply must match now
        // connected, which the landing page does not contain.
        db.execSQL("INSERT INTO fhis_config (ssid, level, config) VALUES (?, ?, ?)", new Object[] {"CafeBadAction", 1,
                "{\"footprints\":[{\"regex\":\"Free Cafe WiFi\",\"actionid\":\"A1\"}],\"actions\":[{\"id\":\"A1\",\"actionType\":\"http\","
                        + "\"action\":\"" + portal.baseUrl() + "/landing\",\"method\":\"get\",\"respregex\":\"now connected\"}]}"});
        db.close();
        start("CafeBadAction");
        // next waits up to 30 for notification 0. 22500 is expected when the reply lacks the
        // regex, and the portal stays closed.
        assertEquals(22500, AuthTestSupport.next(got, 0, 30).getResponseCode());
        assertFalse(portal.isOpen());

        AuthenticatorFactory.closeAuthenticators();
        // The directory SSID uses the provisioned footprint, whose HTTP action opens the portal
        // and reports 22000.
        start(ProvisioningServer.DIRECTORY_SSID);
        assertEquals(22000, AuthTestSupport.next(got, 1, 30).getResponseCode());
        assertTrue(portal.isOpen());

        AuthenticatorFactory.closeAuthenticators();
        // endAccess closes the portal again, so this login has to open it afresh.
        portal.endAccess();
        // With /moved as the check URL, the login first meets the meta refresh whose target /amion
        // is in single quotes, and it must still reach the portal and report 22000.
        start(ProvisioningServer.DIRECTORY_SSID, portal.baseUrl() + "/moved");
        assertEquals(22000, AuthTestSupport.next(got, 2, 30).getResponseCode());
        assertTrue(portal.isOpen());

        AuthenticatorFactory.closeAuthenticators();
        start("Unknown");
        activity = Robolectric.buildActivity(FHISWebViewActivity.class, AuthTestSupport.startedActivity()).setup().get();
        webView = activity.findViewById(R.id.webkit);
        // Simulates a load failure for /landing using -2, the value of
        // WebViewClient.ERROR_HOST_LOOKUP. The activity must report 22011.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_FAILED", portal.baseUrl() + "/landing");
        assertEquals(22011, AuthTestSupport.next(got, 3, 30).getResponseCode());
    }
}
