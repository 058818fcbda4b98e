/*
 * Drives one scanned access point through ThemisHandler against a ThemisServer that knows one
 * hotspot. It then checks the request body, the response event, the cache row the answer leaves
 * and two cleanups of the networks_cache table in themis_db. Provisioning points the engine at the
 * server's base URL, and the engine is started before the handler is made and posts. The cache
 * table is read and written through a second SQLite connection on the same file, so rows can be
 * planted and counted directly.
 */
package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.demeter.EngineTestSupport;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.osplugin.OMEventRecorder;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.update.ProvisionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.event.EventCenter;
import standin.ThemisServer;

/**
 * Themis as NetworkService runs it: the REST lookup of scanned access points against the Kronos
 * server, the caching of the answer, and the daily cache maintenance that the alarm starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisLookupJobTest
{
    @Test
    public void restLookupIsAnsweredCachedAndMaintained() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        final ThemisServer kronos = new ThemisServer();
        try
        {
            // The four arguments come back in the answer checked below: the name as prefix, "GIS"
            // as time, 90 as predictedSuccess and 1 as predictedBlob.
            kronos.addHotspot("StandIn Cafe", "GIS", 90, 1);
            EngineTestSupport.provision(app, null, kronos.baseUrl(), null);
            ConnTestSupport.startEngine(app);
            OMEventRecorder recorder = new OMEventRecorder().listen(OMThemisFindAPResponseEvent.class);
            ThemisHandler handler = new ThemisHandler(app);

            AccessPointInfo scanned = new AccessPointInfo();
            scanned.ssid = "StandIn Cafe";
            // The BSSID is given without colons, the form the request's b array is expected to
            // carry. updateCache later takes the colon-separated form of the same address.
            scanned.bssids.add("001122334455");
            // An open access point must go out with se equal to 0, as asserted below.
            scanned.open = true;
            ArrayList<AccessPointInfo> requests = new ArrayList<AccessPointInfo>();
            requests.add(scanned);
            // on mobile data (the engine's state after the start) the DNS query comes first; without
            // the native Themis library none is built, and the query goes by REST over mobile data (the default transport when Wi-Fi is not associated)
            handler.postNewNetworksFound(requests, new ArrayList<CellularNetworkHolder>());
            // The lookup runs asynchronously, so the test polls until the server has recorded a
            // request before parsing it.
            assertTrue(ConnTestSupport.await(() -> !kronos.getRequests().isEmpty()));

            JSONObject sent = new JSONObject(kronos.getRequests().get(0)).getJSONArray("aps").getJSONObject(0);
            // The SSID is sent encoded. Lowercasing makes the comparison independent of the letter
            // case the encoder uses.
            assertEquals("5374616e64496e2043616665", sent.getString("s").toLowerCase());
            assertEquals("001122334455", sent.getJSONArray("b").getString(0));
            assertEquals(0, sent.getInt("se"));
            OMThemisFindAPResponseEvent event = recorder.await(OMThemisFindAPResponseEvent.class);
            assertEquals(200, event.getResponseCode());
            ThemisAPResponse answer = event.getScanListResponse().get(0);
            assertEquals("StandIn Cafe", answer.prefix);
            assertEquals("GIS", answer.themisNetworks.get(0).time);
            assertEquals(90, answer.themisNetworks.get(0).predictedSuccess);
            assertEquals(1, answer.themisNetworks.get(0).predictedBlob);

            handler.updateCache(new WiFiNetwork("StandIn Cafe", "00:11:22:33:44:55", "[ESS]", -55, 2437, "OPEN"), answer);
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("themis_db").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            ContentValues expired = new ContentValues();
            // The id follows the ssid-mac pattern of the table. An expiry_time and ttl of 1 lie
            // far in the past, so maintenance must treat the row as expired.
            expired.put("id", "Old Spot-aabbccddeeff");
            expired.put("mac", "aabbccddeeff");
            expired.put("ssid", "Old Spot");
            expired.put("ap_response", "{}");
            expired.put("expiry_time", 1L);
            expired.put("eval_res", "ipass_unknown");
            expired.put("ttl", 1L);
            db.insert("networks_cache", null, expired);

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Only the alarm whose PendingIntent carries cache_maintenance_action is fired.
            // Sending it directly runs the maintenance without waiting for the alarm time.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                if ("cache_maintenance_action".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                    alarm.operation.send();
            assertTrue(ConnTestSupport.await(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return DatabaseUtils.queryNumEntries(db, "networks_cache", "ssid=?", new String[] { "Old Spot" }) == 0;
                }
            }));
            // The answer cached by updateCache has not expired, so maintenance must leave exactly
            // one row for it.
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "networks_cache", "ssid=?", new String[] { "StandIn Cafe" }));

            // a profile update drops the rows that expired over 30 days ago and keeps the current answer
            expired.put("id", "Gone Spot-aabbccddeeff");
            // The same values are reused with a new id and ssid, which plants a second row that
            // expired long ago. The mac, ap_response and times stay as before.
            expired.put("ssid", "Gone Spot");
            db.insert("networks_cache", null, expired);
            // A successful PROVISION_COMPLETED event acts as the profile update that triggers the
            // second cleanup.
            EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED,
                    ProvisionManager.ProvisionResult.SUCCESS, false, false));
            assertTrue(ConnTestSupport.await(() -> DatabaseUtils.queryNumEntries(db, "networks_cache", "ssid=?", new String[] { "Gone Spot" }) == 0));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "networks_cache", "ssid=?", new String[] { "StandIn Cafe" }));
            db.close();
        }
        finally
        {
            kronos.stop();
        }
    }
}
