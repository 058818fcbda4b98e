/*
 * Checks the speed-test job end to end, with the analytics client shadowed by RecordingMixpanel,
 * whose static TRACKED list holds each tracked event name and payload. The shared preferences are
 * set to a logged-in, onboarded user with a key and an ad id before the main activity is set up.
 * The test reads back the job that activity scheduled, runs that job service by hand and inspects
 * the single tracked event.
 */
package de.pelrenor.hotspotflat.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.feature.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The speed-test analytics: the main screen schedules the job, which runs a speed test and sends
 * its result with the device and account data to Mixpanel, then stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMixpanel.class, instrumentedPackages = "com.mixpanel.android")
public class AnalyticsTest {

    @Test
    public void scheduledJobTracksTheSpeedTest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // TRACKED is static and outlives a single test, so it is cleared before anything can be
        // tracked.
        RecordingMixpanel.TRACKED.clear();
        IPassApplication.getSharedPref().setLoggedIn(true);
        IPassApplication.getSharedPref().setOnboardingCompleted(true);
        IPassApplication.getSharedPref().setLoggedUserIpassKey("ann-ipass-key");
        IPassApplication.getSharedPref().setDeviceAdId("ad-123");
        // setup takes the activity through create, start and resume; with the preferences above,
        // it must leave this job service pending.
        Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AnalyticsJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        ServiceController<AnalyticsJobService> job = Robolectric.buildService(AnalyticsJobService.class).create();
        // The job is started with null parameters. A return of true means the work stays open
        // until jobFinished is called, which getIsJobFinished confirms at the end.
        assertTrue(job.get().onStartJob(null));

        assertEquals(1, RecordingMixpanel.TRACKED.size());
        assertEquals("MH_EVENT", RecordingMixpanel.TRACKED.get(0)[0]);
        JSONObject payload = (JSONObject) RecordingMixpanel.TRACKED.get(0)[1];
        assertEquals("ann-ipass-key", payload.getString("IPASS_KEY"));
        assertEquals("ad-123", payload.getString("AD_ID"));
        // No location is available in the test, so the address falls back to the not-available
        // string. With no network name, that key is left out of the payload.
        assertEquals(app.getString(R.string.location_not_available), payload.getString("ADDRESS"));
        assertFalse(payload.has("NETWORK_NAME"));
        assertNotNull(payload.getString("LATENCY"));
        assertTrue(shadowOf(job.get()).getIsJobFinished());
    }
}
