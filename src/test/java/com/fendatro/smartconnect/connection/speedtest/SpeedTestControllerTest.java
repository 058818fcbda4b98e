/*
 * Tests a full speed test through SpeedTestController against a local HTTP server. Each test
 * writes a generated ConnectionsProfiler.xml whose download and upload servers point at that
 * server and reloads the config. runFullTest is the shared path: it subscribes to
 * OMSpeedTestCompleteEvent before starting the test, collects every state the listener reports,
 * and waits for a completion whose status code is 1. assertDownloadCompletesWith edits the
 * generated profile by plain string replacement, to check that the download is still measured when
 * part of the profile is removed or changed.
 */
package com.fendatro.smartconnect.connection.speedtest;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.event.EventCenter;
import standin.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest {

    /** A connections profiler whose speed-test servers are the stand-in at base. */
    public static String profiler(String base) {
        // Download and upload share these two grades: 1 Mbit/s and above scores 100, and anything
        // from 0 up scores 10.
        String grades = "<Grades><Grade MinThreshold=\"1\" Score=\"100\" Unit=\"MEGABITSPERSECOND\"/>"
                + "<Grade MinThreshold=\"0\" Score=\"10\" Unit=\"MEGABITSPERSECOND\"/></Grades>";
        // Latency and packet loss each have one grade that starts at 0 and scores 100, so any
        // measured value scores 100. When download and upload also reach 1 Mbit/s, every param
        // scores 100, and the test expects that to rate Excellent, whose minimum score is 80.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConnectionsProfiler><MonitorQuality EnableManualTest=\"yes\"/>"
                + "<ProfilerProperties><Quality><Range><Value Type=\"Excellent\" MinScore=\"80\"/>"
                + "<Value Type=\"Good\" MinScore=\"50\"/><Value Type=\"Fair\" MinScore=\"0\"/></Range><Params>"
                + "<Param Type=\"Download\" Weight=\"2\">" + grades + "</Param>"
                + "<Param Type=\"Upload\" Weight=\"1\">" + grades + "</Param>"
                + "<Param Type=\"Latency\" Weight=\"1\"><Grades><Grade MinThreshold=\"0\" Score=\"100\" Unit=\"ms\"/></Grades></Param>"
                + "<Param Type=\"PacketLoss\" Weight=\"1\"><Grades><Grade MinThreshold=\"0\" Score=\"100\" Unit=\"PERCENT\"/></Grades></Param>"
                + "</Params></Quality><SpeedTestConfig><Providers><HTTP>"
                + "<DownloadServers><Server URL=\"" + base + "\"/></DownloadServers>"
                + "<UploadServers><Server URL=\"" + base + "/upload\"/></UploadServers>"
                + "<FullTest MaxDownloadTime=\"00:00:05\" MaxUploadTime=\"00:00:02\">speedtest/download.bin</FullTest>"
                + "</HTTP></Providers></SpeedTestConfig></ProfilerProperties></ConnectionsProfiler>\n";
    }

    @Test
    public void fullTestMeasuresLatencyDownloadAndUploadAndRatesTheQuality() throws Exception {
        SpeedTestServer server = new SpeedTestServer(2 * 1024 * 1024);
        server.start();
        try {
            // A CopyOnWriteArrayList lets the listener add states while this thread reads them,
            // even if the two run on different threads.
            List<String> states = new CopyOnWriteArrayList<String>();
            OMSpeedTestCompleteEvent done = runFullTest(profiler(server.baseUrl()), states);
            // The completed state must have been reported through the listener, not only through
            // the completion event.
            assertTrue(states.contains("com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED"));
            SMCSpeedTestStats stats = done.getSMCSpeedTestStats();
            assertTrue(stats.getLatency() > 0);
            assertTrue(stats.getAverageDownloadRate() > 0);
            assertTrue(stats.getAverageUploadRate() > 0);
            // the client ends the upload without reading the reply: the server counts the body once it has read it all
            assertTrue(await(() -> server.getBytesSent() > 1024 && server.getBytesReceived() > 0));
            // Excellent needs download and upload both at or above 1 Mbit/s. A slower link would
            // score 10 on those params and rate lower.
            assertEquals(SMCSpeedTestStats.SPEED_QUALITY.EXCELLENT, stats.getSpeedQuality());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void fullTestWithoutUploadServersCompletesOnTheDownload() throws Exception {
        // String.format puts the server URL in place of %s, and replacing the result with nothing
        // removes the upload servers from the profile.
        assertDownloadCompletesWith("<UploadServers><Server URL=\"%s/upload\"/></UploadServers>", "");
    }

    @Test
    public void gradeWithoutMinThresholdStillLoadsTheProfiler() throws Exception {
        // The latency grade loses its MinThreshold attribute, and the profile must still load and
        // yield a measured download.
        assertDownloadCompletesWith("<Grade MinThreshold=\"0\" Score=\"100\" Unit=\"ms\"/>", "<Grade Score=\"100\" Unit=\"ms\"/>");
    }

    /** Runs a full test on the profiler with part (its server URL as %s) replaced, and checks the download was measured. */
    private static void assertDownloadCompletesWith(String part, String replacement) throws Exception {
        SpeedTestServer server = new SpeedTestServer(2 * 1024 * 1024);
        server.start();
        try {
            // Formatting before replace makes part match the generated text exactly; a part
            // without %s passes through format unchanged. If part is not found, the profile stays
            // as generated.
            String profiler = profiler(server.baseUrl()).replace(String.format(part, server.baseUrl()), replacement);
            assertTrue(runFullTest(profiler, new CopyOnWriteArrayList<String>()).getSMCSpeedTestStats().getAverageDownloadRate() > 0);
        } finally {
            server.stop();
        }
    }

    /** Runs a full test with this ConnectionsProfiler.xml and returns its completion, which reports success. */
    private static OMSpeedTestCompleteEvent runFullTest(String profiler, final List<String> states) throws Exception {
        Context context = SolleVel.getApplicationContext();
        DataTestSupport.writeProfileFiles(context, Collections.singletonMap("ConnectionsProfiler.xml", profiler));
        // Reloads the config so that the profile just written is the one the controller reads.
        Config.getInstance(context).loadConfig(true, false);
        final List<OMSpeedTestCompleteEvent> done = new CopyOnWriteArrayList<OMSpeedTestCompleteEvent>();
        // Subscribing before startTest means a completion broadcast soon after the start cannot be
        // missed.
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new OMEventReceiver<OMSpeedTestCompleteEvent>() {
            @Override
            public void onEvent(OMSpeedTestCompleteEvent event) {
                done.add(event);
            }
        });

        new SpeedTestController(context, false).startTest(new SpeedTestController.SpeedTestListener() {
            @Override
            public void onNotify(SMCSpeedTestStats stats) {
                states.add(stats.getState());
            }
        }, ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);

        // The states seen so far become the failure message, showing how far the test got before
        // the wait timed out.
        assertTrue(states.toString(), await(() -> !done.isEmpty()));
        // Only the first completion is checked, and status code 1 is the one these tests take as
        // success.
        assertEquals(states.toString(), 1, done.get(0).getStatusCode());
        return done.get(0);
    }
}
