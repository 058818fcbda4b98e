/*
 * Pairs a formatted number with its unit or label; the formatters build it through create.
 */
package com.weldezo.flow.speedtest.format;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SpeedValue {
  public static SpeedValue create(String value, String description) {
    return new SpeedValueImpl(value, description);
  }

  public abstract String value();
  public abstract String description();
}
