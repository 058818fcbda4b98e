/*
 * Carries whether the screen is on and can travel in a Parcel: writeToParcel stores the flag as
 * one int and the Parcel constructor reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The purpose of this event is to provide an ON/OFF screen status
 */
public class OMScreenEvent extends OMEvent {
    private boolean screenOn;

    public OMScreenEvent(boolean on) {
        screenOn = on;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public static final Parcelable.Creator<OMScreenEvent> CREATOR
            = new Parcelable.Creator<OMScreenEvent>() {
        public OMScreenEvent createFromParcel(Parcel in) {
            return new OMScreenEvent(in);
        }

        public OMScreenEvent[] newArray(int size) {
            return new OMScreenEvent[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // True is written as 1 and false as 0.
        dest.writeInt(screenOn ? 1 : 0);
    }

    public OMScreenEvent(final Parcel parcel) {

        // Only the value 1 reads as true; 0 or any other int gives false, so writing true and
        // reading back yields 1 and then true.
        screenOn = parcel.readInt() == 1;
    }
}
