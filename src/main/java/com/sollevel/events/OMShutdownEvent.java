/*
 * Adds no data of its own; CREATOR rebuilds it through the Parcel constructor, which reads nothing
 * from the parcel in its body.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

public class OMShutdownEvent extends OMEvent implements Parcelable {

    public OMShutdownEvent() {
    }

    public static final Parcelable.Creator<OMShutdownEvent> CREATOR
            = new Parcelable.Creator<OMShutdownEvent>() {
        public OMShutdownEvent createFromParcel(Parcel in) {
            return new OMShutdownEvent(in);
        }

        // Returns an array of the given size with every slot null.
        public OMShutdownEvent[] newArray(int size) {
            return new OMShutdownEvent[size];
        }
    };

    public OMShutdownEvent(final Parcel parcel) {

    }


}
