package com.sollevel.demeter;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AmIOnServer;
import standin.DataCollectorServer;

/**
 * Demeter records of a Wi-Fi session made by the connection engine that the app's start brings
 * up: the active record, uploaded once the connection is up, and the session record queued when
 * it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterSessionJobTest
{
    @Test
    public void connectionGivesActiveAndSessionRecords() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        final DataCollectorServer collector = new DataCollectorServer();
        AmIOnServer internet = new AmIOnServer("hotspot-online");
        internet.start();
        try
        {
            EngineTestSupport.provision(app, collector.baseUrl(), null, null);
            ConnTestSupport.useAmIOnUrl(app, internet.checkUrl(), "hotspot-online");
            final ConnectionManagerSM cm = ConnTestSupport.startEngine(app);
            final List<EnumConnectionStatus> statuses = ConnTestSupport.recordStatuses();

            assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN,
                    new WiFiNetwork("CafeOpen", "02:00:00:00:01:01", "[ESS]", -48, 2412, "Open")));
            ConnTestSupport.osJoins(app, "CafeOpen");
            ConnTestSupport.grantWifiTransport(app);
            // Waits for an upload whose active record names CafeOpen and whose extAttr1 names
            // profile P300.V1.
            assertTrue(ConnTestSupport.await(new Callable<Boolean>()
            {
                public Boolean call() throws Exception
                {
                    // the heartbeat records of the start may go first
                    for (String upload : collector.getUploads("/sqm/connectionquality"))
                    {
                        // optJSONObject returns null for uploads without an active record, such as
                        // heartbeats.
                        JSONObject active = EngineTestSupport.decodePayload(upload).optJSONObject("active");
                        if (upload.contains("<extAttr1>P300.V1</extAttr1>") && active != null
                                && "CafeOpen".equals(active.getJSONObject("net").getString("s")))
                            return true;
                    }
                    return false;
                }
            }));

            // Ending the connection is what queues the session record.
            assertTrue(cm.disconnect(ConnectionManagerSM.Action.NONE, false, null));
            final File queue = new File(app.getDir("Demeter", Context.MODE_PRIVATE), "Queued/Records");
            assertTrue(ConnTestSupport.await(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    String[] names = queue.list();
                    // Exactly one file may be queued, and it must be the session record.
                    return names != null && names.length == 1 && names[0].startsWith("demeter_session_");
                }
            }));
        }
        finally
        {
            internet.stop();
            collector.stop();
        }
    }
}
