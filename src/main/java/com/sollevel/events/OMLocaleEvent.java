/*
 * Event with no fields that can cross a Parcel: OMEvent's writeToParcel writes nothing and the
 * Parcel constructor reads nothing, so both sides stay in step.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OMLocaleEvent extends OMEvent
                           implements Parcelable {
    public OMLocaleEvent() {
    }

    public OMLocaleEvent(Parcel in) {
    }

    /**
     * Android uses this to rebuild the event from a Parcel and to size arrays of events.
     */
    public static final Creator<OMLocaleEvent> CREATOR
    	= new Creator<OMLocaleEvent>() {
            public OMLocaleEvent createFromParcel(Parcel in) {
            	return new OMLocaleEvent(in);
            }
  
            public OMLocaleEvent[] newArray(int size) {
                return new OMLocaleEvent[size];
            }
        };
}
