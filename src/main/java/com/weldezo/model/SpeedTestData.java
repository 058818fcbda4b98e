/*
 * One speed-test progress update, built from the controller's stats and Parcelable so it can be
 * put into a broadcast intent. from maps the stats' state string to a phase, takes live or average
 * figures depending on that phase, and translates the quality rating.
 */
package com.weldezo.model;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class SpeedTestData implements Parcelable {
  /**
   * Maps the controller's action strings to phases. A string with no entry, such as the
   * failed-test action, falls back to LATENCY in from.
   */
  private static Map<String, State> stateByAction = new HashMap<String, State>() {{
    put("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED", State.LATENCY);
    put("com.iPass.OpenMobile.LATENCY_TEST_STARTED", State.LATENCY);
    put("com.iPass.OpenMobile.LATENCY_UPDATE", State.LATENCY);
    put("com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED", State.DOWNLOAD);
    put("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED", State.DOWNLOAD);
    put("com.iPass.OpenMobile.DOWNLOAD_STATISTICS", State.DOWNLOAD);
    put("com.iPass.OpenMobile.UPLOAD_TEST_STARTED", State.UPLOAD);
    put("com.iPass.OpenMobile.UPLOAD_STATISTICS", State.UPLOAD);
    put("com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED", State.FINISHED);
  }};

  private static SpeedQuality toSpeedQuality(SMCSpeedTestStats.SPEED_QUALITY quality ) {
    switch (quality) {
      case FAIR: return SpeedQuality.EMAIL;
      case GOOD: return SpeedQuality.WEB;
      case VERY_GOOD: return SpeedQuality.VOICE;
      case EXCELLENT: return SpeedQuality.VIDEO;
    }
    // Reached only for quality constants not listed above, which count as EMAIL.
    return SpeedQuality.EMAIL;
  }

  public static SpeedTestData from(SMCSpeedTestStats update) {
    State state = stateByAction.get(update.getState());
    if (state == null) {
      state = State.LATENCY;
    }

    // The current phase reports its live value and the others their averages. During DOWNLOAD, for
    // example, downloadRate is the current rate while latency and uploadRate are averages.
    float latency = state == State.LATENCY ?
        update.getLatencyUpdate() : update.getAverageRttTime();
    double downloadRate = state == State.DOWNLOAD ?
        update.getDownloadRate() : update.getAverageDownloadRate();
    double uploadRate = state == State.UPLOAD ?
        update.getUploadRate() : update.getAverageUploadRate();
    return new AutoValue_SpeedTestData(
        latency, update.getPacketLossPercentage(),
        downloadRate, uploadRate ,
        state, toSpeedQuality(update.getSpeedQuality()));
  }
  /**
   * FINISHED comes only from the completed-test action in the map above.
   */
  public enum State {LATENCY, DOWNLOAD, UPLOAD, FINISHED}

  public abstract float latency();
  public abstract int packetLossPercentage();
  public abstract double downloadRate();
  public abstract double uploadRate();
  public abstract State state();
  public abstract SpeedQuality speedQuality();
}
