/*
 * Holds the six values of a SpeedTestData snapshot and supplies its accessors, text form, equality
 * and hash. The numeric fields accept any value, but state and speedQuality must be non-null, so
 * equals and hashCode can call methods on them without checks. Equality accepts any SpeedTestData
 * and reads the other side through its accessors, so two snapshots are equal when all six values
 * match.
 */
package com.weldezo.model;

abstract class $AutoValue_SpeedTestData extends SpeedTestData {

  private final float latencyValue;
  private final int packetLossValue;
  private final double downloadRateValue;
  private final double uploadRateValue;
  private final State stateValue;
  private final SpeedQuality speedQualityValue;

  $AutoValue_SpeedTestData(
      float latencyValue,
      int packetLossValue,
      double downloadRateValue,
      double uploadRateValue,
      State stateValue,
      SpeedQuality speedQualityValue) {
    this.latencyValue = latencyValue;
    this.packetLossValue = packetLossValue;
    this.downloadRateValue = downloadRateValue;
    this.uploadRateValue = uploadRateValue;
    if (stateValue == null) {
      throw new NullPointerException("Null state");
    }
    this.stateValue = stateValue;
    if (speedQualityValue == null) {
      throw new NullPointerException("Null speedQuality");
    }
    this.speedQualityValue = speedQualityValue;
  }

  @Override
  public float latency() {
    return latencyValue;
  }

  @Override
  public int packetLossPercentage() {
    return packetLossValue;
  }

  @Override
  public double downloadRate() {
    return downloadRateValue;
  }

  @Override
  public double uploadRate() {
    return uploadRateValue;
  }

  @Override
  public State state() {
    return stateValue;
  }

  @Override
  public SpeedQuality speedQuality() {
    return speedQualityValue;
  }

  @Override
  public String toString() {
    return "SpeedTestData{"
        + "latency=" + latencyValue + ", "
        + "packetLossPercentage=" + packetLossValue + ", "
        + "downloadRate=" + downloadRateValue + ", "
        + "uploadRate=" + uploadRateValue + ", "
        + "state=" + stateValue + ", "
        + "speedQuality=" + speedQualityValue
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SpeedTestData) {
      SpeedTestData that = (SpeedTestData) o;
      // Floats and doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0
      // differ, unlike ==.
      return (Float.floatToIntBits(this.latencyValue) == Float.floatToIntBits(that.latency()))
           && (this.packetLossValue == that.packetLossPercentage())
           && (Double.doubleToLongBits(this.downloadRateValue) == Double.doubleToLongBits(that.downloadRate()))
           && (Double.doubleToLongBits(this.uploadRateValue) == Double.doubleToLongBits(that.uploadRate()))
           && (this.stateValue.equals(that.state()))
           && (this.speedQualityValue.equals(that.speedQuality()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XORing. The doubles are first
    // reduced to an int by XORing the high 32 bits of their bit pattern into the low ones, which
    // matches Double.hashCode.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(latencyValue);
    h$ *= 1000003;
    h$ ^= packetLossValue;
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(downloadRateValue) >>> 32) ^ Double.doubleToLongBits(downloadRateValue);
    h$ *= 1000003;
    h$ ^= (Double.doubleToLongBits(uploadRateValue) >>> 32) ^ Double.doubleToLongBits(uploadRateValue);
    h$ *= 1000003;
    h$ ^= stateValue.hashCode();
    h$ *= 1000003;
    h$ ^= speedQualityValue.hashCode();
    return h$;
  }

}
