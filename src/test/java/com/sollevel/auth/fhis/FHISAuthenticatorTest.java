package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.mazuma.wifi.R;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.util.AmIOnEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.FreeHotspotPortalServer;

@RunWith(RobolectricTestRunner.class)
public class FHISAuthenticatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FreeHotspotPortalServer portal = new FreeHotspotPortalServer("Free Cafe WiFi", "online");

    @After
    public void tearDown() {
        AuthenticatorFactory.closeAuthenticators();
        portal.stop();
    }

    /** The provisioned fhis_config row for an SSID: the landing page's title leads to one HTTP action. */
    private void provision(SQLiteDatabase db, String ssid, String actionUrl) throws Exception {
        JSONObject config = new JSONObject()
                .put("footprints", new JSONArray().put(new JSONObject().put("regex", "Free Cafe WiFi").put("actionid", "A1")))
                .put("actions", new JSONArray().put(new JSONObject().put("id", "A1").put("actionType", "http")
                        .put("action", actionUrl).put("method", "get").put("respregex", "now connected")));
        ContentValues row = new ContentValues();
        row.put("ssid", ssid);
        row.put("level", 1);
        row.put("config", config.toString());
        db.insert("fhis_config", null, row);
    }

    private void start(String ssid) {
        AuthService fhis = AuthenticatorFactory.getAuthenticator(EnumAuthenticationMethod.FHIS, app);
        AuthTestSupport.prepare(fhis);
        FhisWifiNetwork network = new FhisWifiNetwork();
        network.setSsid(ssid);
        network.setBssid("02:00:00:00:00:01");
        ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
        amIOnList.add(new AmIOnEntry(portal.checkUrl(), "online", "fhis-test"));
        fhis.login(new FhisLoginContext(network, amIOnList));
    }

    /**
     * One method, as FhisDbHelper keeps the first context's database for the process: an SSID
     * without a config goes to the WebView, a matched footprint runs its HTTP action.
     */
    @Test
    public void webViewWithoutAConfigElseTheMatchedFootprintsHttpAction() throws Exception {
        portal.start();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fhis.sqlite"), null);
        db.execSQL("CREATE TABLE fhis_config (id INTEGER PRIMARY KEY, ssid TEXT, level INTEGER, config TEXT)");
        db.setVersion(1);
        provision(db, "CafeBadAction", portal.baseUrl() + "/landing");
        provision(db, "Cafe", portal.baseUrl() + "/accept?terms=yes");
        db.close();
        List<AuthNotification> got = AuthTestSupport.record();

        start("Unknown");
        Intent shown = AuthTestSupport.startedActivity();
        assertEquals(FHISWebViewActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("submitFirstForm", false));
        assertEquals(22101, shown.getIntExtra("errorCode", 0));
        FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, shown).setup().get();
        WebView webView = activity.findViewById(R.id.webkit);
        assertEquals(portal.baseUrl() + "/landing", shadowOf(webView).getLastLoadedUrl());
        assertTrue(got.isEmpty());
        AuthenticatorFactory.closeAuthenticators();

        // the action's reply lacks its response regex
        start("CafeBadAction");
        assertEquals(22500, AuthTestSupport.next(got, 0, 30).getResponseCode());
        assertFalse(portal.isOpen());

        AuthenticatorFactory.closeAuthenticators();
        start("Cafe");
        assertEquals(22000, AuthTestSupport.next(got, 1, 30).getResponseCode());
        assertTrue(portal.isOpen());
    }
}
