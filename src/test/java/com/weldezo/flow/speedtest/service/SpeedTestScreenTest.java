package com.weldezo.flow.speedtest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.Await;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The speed test screen starts the speed test service and follows its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {

    @Test
    public void startRunsTheServiceAndShowsItsBroadcasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IPassApplication.getSharedPref().setLoggedIn(true);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_speed));
        Await.until(() -> main.findViewById(R.id.btnStartTest) != null);
        final Button start = (Button) main.findViewById(R.id.btnStartTest);

        start.performClick();
        assertEquals(app.getString(R.string.restart_test), start.getText().toString());
        Intent service = shadowOf(app).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(BaseSpeedTestService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(BaseSpeedTestService.class.getName(), service.getComponent().getClassName());

        // No speed-test server is provisioned, so the run ends at once as failed; its final
        // broadcast puts the screen back to its start state.
        Robolectric.buildService(BaseSpeedTestService.class, service).create().get().onHandleIntent(service);
        Await.until(() -> app.getString(R.string.start_test).equals(start.getText().toString()));
        Intent result = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (BaseSpeedTestService.PACKAGE_NAME.equals(broadcast.getAction())) result = broadcast;
        }
        assertTrue(result.getBooleanExtra("SPEED_TEST_STATUS", false));
    }
}
