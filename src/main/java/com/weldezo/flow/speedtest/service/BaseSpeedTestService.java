/*
 * Runs a full speed test when an intent arrives and relays each progress update as a broadcast.
 * onHandleIntent starts the controller with this service as its listener. Each onNotify turns the
 * stats into SpeedTestData and broadcasts it with a finished flag. Once the test has failed or
 * completed, the controller is cancelled.
 */
package com.weldezo.flow.speedtest.service;

import android.app.IntentService;
import android.content.Intent;

import com.weldezo.model.SpeedTestData;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;

public class BaseSpeedTestService extends IntentService implements SpeedTestController.SpeedTestListener {
  /**
   * Action string of every broadcast this service sends; receivers register for this value.
   */
  public static final String PACKAGE_NAME = BaseSpeedTestService.class.getPackage().getName();

  private static final String TAG = BaseSpeedTestService.class.getSimpleName();
  private SpeedTestController speedTester = new SpeedTestController(this, true);

  public BaseSpeedTestService() {
    super(TAG);
  }

  private void broadcastResult(SpeedTestData data, boolean finished) {
    Intent intent = new Intent(PACKAGE_NAME);
    intent.putExtra("SPEED_TEST_RESULT", data);
    intent.putExtra("SPEED_TEST_STATUS", finished);
    sendBroadcast(intent);
  }

  @Override protected void onHandleIntent(Intent intent) {
    speedTester.startTest(this, ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
  }

  @Override public void onNotify(SMCSpeedTestStats stats) {
    String combinedStatus = "status is failed: " + "com.iPass.OpenMobile.CONNECTION_TEST_FAILED".equals(stats.getState());
    // True only for the failed or completed state, marking the last update of a run.
    boolean finished = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED".equals(stats.getState())
        || "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED".equals(stats.getState());
    broadcastResult(SpeedTestData.from(stats), finished);
    // Cancelling comes after the broadcast, so the final result still goes out.
    if (finished) { speedTester.cancel(); }
  }
}
