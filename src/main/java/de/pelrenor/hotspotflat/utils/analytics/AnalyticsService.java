/*
 * Performs the same measurement as the job version, but as a started service. Creation starts the
 * address lookup and a full speed test; the terminal test callback builds and tracks the event,
 * and the service then stops itself. Stopping runs onDestroy, which flushes queued analytics
 * events. Because the work happens in onCreate, further start requests while the service is
 * running do not start another test.
 */
package de.pelrenor.hotspotflat.utils.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldezo.model.SpeedTestData;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;

import org.json.JSONObject;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

public class AnalyticsService extends Service implements SpeedTestController.SpeedTestListener {
    private static final String tag = AnalyticsService.class.getSimpleName();
    private SpeedTestController speedTest;

    private SharedSettings prefs;
    private MixpanelAPI mixpanel;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        speedTest = new SpeedTestController(this, true);
        ReactiveLocationProvider geocoder = new ReactiveLocationProvider(this);
        prefs = IPassApplication.getSharedPref();
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        AnalyticsPayloadBuilder.resolveLocation(geocoder, prefs);

        if (speedTest != null) {
            speedTest.startTest(this, ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
        }
    }

    @Override
    public void onDestroy() {
        if (mixpanel != null)
            mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public void onNotify(SMCSpeedTestStats speedTestStats) {
        String state = speedTestStats.getState();
        boolean final_state = false;
        // Any non-terminal state keeps both the test and the service running.
        if ("com.iPass.OpenMobile.CONNECTION_TEST_FAILED".equals(state) || "com.iPass.OpenMobile.CONNECTION_TEST_CANCELED".equals(state) || "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED".equals(state))
            final_state = true;

        if (final_state) {
            speedTest.cancel();
            SpeedTestData data = SpeedTestData.from(speedTestStats);

            JSONObject payload = AnalyticsPayloadBuilder.buildPayload(prefs, data, this);
            if (payload != null) {
                mixpanel.track("MH_EVENT", payload);
            }

            // Runs after track so the event is already queued when onDestroy flushes; a null
            // payload still stops the service.
            stopSelf();
        }
    }
}
