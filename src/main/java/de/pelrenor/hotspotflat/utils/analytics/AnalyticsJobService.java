/*
 * Runs one network measurement as a scheduled job. Starting the job launches a background
 * reverse-geocode of the stored location and a full speed test. When the test reports a terminal
 * state, the job builds a payload from the results and current network info, tracks it as an event
 * and reports completion. The job parameters are kept in a field because completion happens later,
 * in the test callback.
 */
package de.pelrenor.hotspotflat.utils.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.weldezo.model.SpeedTestData;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;

import org.json.JSONObject;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

public class AnalyticsJobService extends JobService implements SpeedTestController.SpeedTestListener {
    private static final String tag = AnalyticsJobService.class.getSimpleName();
    private SpeedTestController speedTest;
    private SharedSettings prefs;
    private MixpanelAPI mixpanel;
    private JobParameters jobParams;


    @Override
    public void onNotify(SMCSpeedTestStats speedTestStats) {
        String state = speedTestStats.getState();
        boolean final_state = false;
        // Only the failed, canceled and completed states end the job; any other state is ignored
        // and the test keeps running.
        if ("com.iPass.OpenMobile.CONNECTION_TEST_FAILED".equals(state) || "com.iPass.OpenMobile.CONNECTION_TEST_CANCELED".equals(state) || "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED".equals(state))
            final_state = true;

        if (final_state) {
            speedTest.cancel();
            SpeedTestData data = SpeedTestData.from(speedTestStats);

            JSONObject payload = AnalyticsPayloadBuilder.buildPayload(prefs, data, this);
            // A null payload means JSON building failed, so nothing is tracked, but the job still
            // finishes.
            if (payload != null) {
                mixpanel.track("MH_EVENT", payload);
            }

            // The job finishes by reporting completion to the scheduler.
            jobFinished(jobParams, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        jobParams = jobParameters;
        speedTest = new SpeedTestController(this, true);
        ReactiveLocationProvider geocoder = new ReactiveLocationProvider(this);
        prefs = IPassApplication.getSharedPref();
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // Address lookup starts before the test so it can complete while the test runs; if it has
        // not finished by then, the payload uses whatever location is stored in the builder at
        // that moment.
        AnalyticsPayloadBuilder.resolveLocation(geocoder, prefs);

        if (speedTest != null) {
            speedTest.startTest(this, ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
        }

        // Returning true tells the scheduler that the work continues asynchronously, so the job
        // stays alive until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing.
        return true;
    }
}
