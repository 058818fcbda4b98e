/*
 * Formats a millisecond duration as a one-decimal string with a unit: seconds from 1000 ms up,
 * otherwise milliseconds.
 */
package com.weldezo.flow.speedtest.format;

import java.util.Locale;

import javax.inject.Inject;

public class DurationFormatter {
  @Inject public DurationFormatter() {}

  public SpeedValue format(float durationInMs) {
    String value;
    String unit;
    // 1500 gives "1.5" s, and 250 gives "250.0" ms.
    if (durationInMs >= 1000) {
      value = String.format(Locale.US, "%.1f", durationInMs / 1000);
      unit = "s";
    } else {
      value = String.format(Locale.US, "%.1f", durationInMs);
      unit = "ms";
    }
    return SpeedValue.create(value, unit);
  }
}
