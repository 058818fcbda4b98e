/*
 * Parcelable form of SpeedTestData: writeToParcel writes the six values in a fixed order and
 * CREATOR reads them back in exactly that order, so both sides must change together.
 */
package com.weldezo.model;

import android.os.Parcel;

final class AutoValue_SpeedTestData extends $AutoValue_SpeedTestData {
  public static final Creator<AutoValue_SpeedTestData> CREATOR = new Creator<AutoValue_SpeedTestData>() {
    @Override
    public AutoValue_SpeedTestData createFromParcel(Parcel in) {
      float latency = in.readFloat();
      int packetLossPercentage = in.readInt();
      double downloadRate = in.readDouble();
      double uploadRate = in.readDouble();
      // Enums travel as their names. valueOf throws IllegalArgumentException for a name that is
      // not a constant of this enum, and NullPointerException for a null string.
      State state = State.valueOf(in.readString());
      SpeedQuality speedQuality = SpeedQuality.valueOf(in.readString());
      return new AutoValue_SpeedTestData(
          latency, packetLossPercentage, downloadRate, uploadRate, state, speedQuality);
    }

    @Override
    public AutoValue_SpeedTestData[] newArray(int size) {
      return new AutoValue_SpeedTestData[size];
    }
  };

  AutoValue_SpeedTestData(
      float latency,
      int packetLossPercentage,
      double downloadRate,
      double uploadRate,
      State state,
      SpeedQuality speedQuality) {
    super(latency, packetLossPercentage, downloadRate, uploadRate, state, speedQuality);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(latency());
    dest.writeInt(packetLossPercentage());
    dest.writeDouble(downloadRate());
    dest.writeDouble(uploadRate());
    dest.writeString(state().name());
    dest.writeString(speedQuality().name());
  }
}
