package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event with no fields that can cross a Parcel: OMEvent's writeToParcel writes nothing and the
 * Parcel constructor reads nothing, so both sides stay in step.
 */
public class OMBootCompletedEvent extends OMEvent implements Parcelable {

    public OMBootCompletedEvent() {
    }

    public OMBootCompletedEvent(Parcel in) {
    }

    /**
     * Android uses this to rebuild the event from a Parcel and to size arrays of events.
     */
    public static final Creator<OMBootCompletedEvent> CREATOR = new Creator<OMBootCompletedEvent>() {
        @Override
        public OMBootCompletedEvent createFromParcel(Parcel source) {
            return new OMBootCompletedEvent(source);
        }

        @Override
        public OMBootCompletedEvent[] newArray(int size) {
            return new OMBootCompletedEvent[size];
        }
    };
}
