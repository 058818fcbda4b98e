package com.weldezo.flow.speedtest.service;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.fendatro.smartconnect.connection.speedtest.SpeedTestControllerTest;
import com.mazuma.wifi.R;
import com.sollevel.data.Config;
import com.sollevel.data.DataTestSupport;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

import standin.SpeedTestServer;

/**
 * The speed test screen starts the speed test service, which measures against the provisioned
 * server; the screen shows the measured figures and the quality.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {

    private static String shown(MainActivity main, int figure) {
        return ((TextView) main.findViewById(figure).findViewById(R.id.txtSpeed)).getText().toString();
    }

    @Test
    public void startRunsATestAgainstTheServerAndShowsItsResults() throws Exception {
        SpeedTestServer server = new SpeedTestServer(2 * 1024 * 1024);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DataTestSupport.writeProfileFiles(app, Collections.singletonMap("ConnectionsProfiler.xml",
                    SpeedTestControllerTest.profiler(server.baseUrl())));
            Config.getInstance(app).loadConfig(true, false);
            IPassApplication.getSharedPref().setLoggedIn(true);
            IPassApplication.getSharedPref().setOnboardingCompleted(true);
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_speed));
            assertTrue(await(() -> main.findViewById(R.id.btnStartTest) != null));
            final Button start = (Button) main.findViewById(R.id.btnStartTest);

            start.performClick();
            assertEquals(app.getString(R.string.restart_test), start.getText().toString());
            Intent service = shadowOf(app).getNextStartedService();
            while (service != null && !service.getComponent().getClassName().equals(BaseSpeedTestService.class.getName())) {
                service = shadowOf(app).getNextStartedService();
            }
            Robolectric.buildService(BaseSpeedTestService.class, service).create().get().onHandleIntent(service);

            // the final broadcast (after about 10 s of measuring) puts the button back and shows the figures and the quality
            assertTrue(await(() -> app.getString(R.string.start_test).equals(start.getText().toString())));
            assertTrue(server.getBytesSent() > 1024 && server.getBytesReceived() > 0);
            assertTrue(shown(main, R.id.txtDownload), shown(main, R.id.txtDownload).matches("[0-9.]+ [kMGT]?bps"));
            assertFalse(shown(main, R.id.txtDownload).startsWith("0.0 "));
            assertFalse(shown(main, R.id.txtUpload).startsWith("0.0 "));
            assertEquals("0 %", shown(main, R.id.txtPacketLoss));
            assertEquals(app.getString(R.string.excelent_quality),
                    ((TextView) main.findViewById(R.id.qualityText)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
