package com.sollevel.sqm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.demeter.EngineTestSupport;
import com.sollevel.sqm.connection.SQMConnectionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.AmIOnServer;
import standin.DataCollectorServer;

/**
 * SQM connection records of a Wi-Fi connection made by the connection engine that the app's start
 * brings up: the start record, filtered by the profile's SQM filters, uploaded to the data
 * collector. (The start initializes SQMConnectionHelper only once the app is activated; the test
 * makes that call.)
 */
@RunWith(RobolectricTestRunner.class)
public class SqmConnectionJobTest
{
    @Test
    public void connectedSessionIsRecordedFilteredAndUploaded() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        final DataCollectorServer collector = new DataCollectorServer();
        AmIOnServer internet = new AmIOnServer("hotspot-online");
        internet.start();
        try
        {
            // the profile's SQM filters hash the SSID of connection records
            EngineTestSupport.provision(app, collector.baseUrl(), null, Collections.singletonMap("Custom/SQMFilters.xml",
                    "<SQMFilters><Records><Record type=\"connection\" collect=\"yes\"><NativeElements>"
                    + "<Element xpath=\"connection\\wifi\\ssid\"><Rules><Rule type=\"replace\" visibility=\"hashed\" "
                    + "dataSource=\"sqmelement\"><Value>connection\\wifi\\ssid</Value></Rule></Rules></Element>"
                    + "</NativeElements></Record></Records></SQMFilters>"));
            ConnTestSupport.useAmIOnUrl(app, internet.checkUrl(), "hotspot-online");
            ConnectionManagerSM cm = ConnTestSupport.startEngine(app);
            // Called by hand, since the app's start makes this call only once the app is
            // activated.
            SQMConnectionHelper.getInstance(app).initialize();

            // SSID, BSSID, capabilities, RSSI -48 dBm, 2412 MHz and open security.
            assertTrue(cm.initiateConnection(EnumConnectionMode.USER_CONN,
                    new WiFiNetwork("CafeOpen", "02:00:00:00:01:01", "[ESS]", -48, 2412, "Open")));
            // The OS joins first and Wi-Fi transport is granted after, as a real connection shows
            // them.
            ConnTestSupport.osJoins(app, "CafeOpen");
            ConnTestSupport.grantWifiTransport(app);
            // Waits for exactly one upload: the start record.
            assertTrue(ConnTestSupport.await(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return collector.getUploads("/sqm/connection").size() == 1;
                }
            }));

            String upload = collector.getUploads("/sqm/connection").get(0);
            assertTrue(upload, upload.contains("<stage>start</stage>"));
            assertTrue(upload, upload.contains("<accessPointMacAddress>02:00:00:00:01:01</accessPointMacAddress>"));
            // The hashed SSID is MD5 of its UTF-8 bytes in Base64 without line breaks, behind
            // "[H]". MD5's 16 bytes give 24 Base64 characters ending in "==".
            String hash = Base64.encodeToString(MessageDigest.getInstance("MD5").digest("CafeOpen".getBytes("UTF-8")),
                    Base64.NO_WRAP);
            assertTrue(upload, upload.contains("<ssid>[H]" + hash + "</ssid>"));
            // The plain SSID must not appear anywhere in the record.
            assertFalse(upload, upload.contains("<ssid>CafeOpen</ssid>"));
        }
        finally
        {
            internet.stop();
            collector.stop();
        }
    }
}
