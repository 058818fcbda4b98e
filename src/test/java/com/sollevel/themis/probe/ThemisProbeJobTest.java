package com.sollevel.themis.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.osplugin.OMEventRecorder;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.themis.ThemisAPResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import app.event.EventCenter;
import app.network2.NetworkService;
import standin.AmIOnServer;

/**
 * The Themis probe of the engine the app's start brings up: a scanned open network that the
 * Themis answer marks for probing is queued, and once the probe delay has passed the connection
 * manager probes it: it joins the network and checks the internet through it. (The Themis answer
 * is broadcast by the test: the lookup itself runs only once the app is activated.)
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisProbeJobTest
{
    @Test
    public void networkMarkedForProbingIsProbed() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final AmIOnServer internet = new AmIOnServer("hotspot-online");
        internet.start();
        try
        {
            ConnTestSupport.useAmIOnUrl(app, internet.checkUrl(), "hotspot-online");
            ConnTestSupport.startEngine(app);
            OMEventRecorder recorder = new OMEventRecorder().listen(OMThemisProbeEvent.class);
            // Granted before the scan results are set and Wi-Fi is reported enabled.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                    ConnTestSupport.scanResult("Airport Free", "02:00:00:00:04:01", "[ESS]", -52, 2437)));
            // Reporting Wi-Fi as enabled makes the engine pick up the scan results set above.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            // Moves the main looper's clock 16 s ahead, running any work posted with a delay up to
            // that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // Open networks are known by SSID and the security "Open".
            assertTrue(ConnTestSupport.await(() -> NetworkService.getInstance(app).getNetwork("Airport Free", "Open") != null));

            // the Themis answer for the scanned network: a GIS hotspot to probe
            ThemisAPResponse answer = new ThemisAPResponse(ThemisAPResponse.Source.REST);
            answer.prefix = "Airport Free";
            // The tag is the scanned BSSID without colons, tying the answer to that access point.
            answer.tags.add("020000000401");
            ApNetworkResult gis = new ApNetworkResult();
            gis.time = "GIS";
            gis.predictedSuccess = 90;
            gis.predictedBlob = 1;
            answer.themisNetworks.add(gis);
            ArrayList<ThemisAPResponse> answers = new ArrayList<ThemisAPResponse>();
            answers.add(answer);
            // The test broadcasts the answer itself with code 200; the request list can stay
            // empty.
            EventCenter.getInstance().broadcast(new OMThemisFindAPResponseEvent(new ArrayList<AccessPointInfo>(), answers, 200,
                    0, 0, 0, 0));
            // the probe waits five minutes before it starts
            long end = System.currentTimeMillis() + 60000L;
            // Each pass moves looper time 10 s ahead, so five minutes take 30 passes, about 1.5 s
            // of sleeps. The 60 s cap is wall-clock time.
            while (!recorder.seen(OMThemisProbeEvent.class) && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }

            // The first probe event recorded must be STARTED, and for the scanned network.
            OMThemisProbeEvent started = recorder.await(OMThemisProbeEvent.class);
            assertEquals(OMThemisProbeEvent.ProbeCompletionType.STARTED, started.getCompletionType());
            assertEquals("Airport Free", started.getProbingNetwork().getSSID());

            // the OS joins the probed network; the probe checks the internet through it (an open
            // internet needs no login, so the probe then disassociates without a login result)
            ConnTestSupport.osJoins(app, "Airport Free");
            // A predicate is needed because await would return the STARTED event recorded earlier.
            recorder.await(OMThemisProbeEvent.class, e -> e.getCompletionType() == OMThemisProbeEvent.ProbeCompletionType.ASSOCIATED);
            // Transport is granted only after association, so the probe's check goes through the
            // joined network.
            ConnTestSupport.grantWifiTransport(app);
            assertTrue(ConnTestSupport.await(() -> internet.checks() > 0));
        }
        finally
        {
            internet.stop();
        }
    }
}
