/*
 * Scales a bits-per-second rate to an SI unit from bps up to Tbps and formats it with one decimal.
 * The unit is found by dividing the truncated rate by 1000 until it reaches zero.
 */
package com.weldezo.flow.speedtest.format;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class SpeedRateFormatter {
  private static List<String> units = Arrays.asList(
      "bps", "kbps", "Mbps", "Gbps", "Tbps");

  @Inject
  public SpeedRateFormatter() {
  }

  public SpeedValue format(double speedInBps) {
    String value;
    long speedInSI = (long)speedInBps;
    int scale = 0;
    // 2,500,000 bps becomes 2500, then 2, then 0 at scale 2, giving "2.5" Mbps. A rate still above
    // zero after four divisions falls through to Tbps.
    for (; scale < units.size() - 1; ++scale) {
      long baseMultiplier = 1000;
      speedInSI /= baseMultiplier;
      if (speedInSI == 0) {
        value = String.format(Locale.US, "%.1f", speedInBps/Math.pow(10, scale*3));
        return SpeedValue.create(value, units.get(scale));
      }
    }
    value = String.format(Locale.US, "%.1f", speedInBps/Math.pow(10, scale*3) );
    return SpeedValue.create(value, units.get(scale));
  }
}
