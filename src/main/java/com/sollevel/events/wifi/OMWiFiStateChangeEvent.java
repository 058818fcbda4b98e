/*
 * Event carrying the current and previous Wi-Fi state as raw ints. writeToParcel writes current
 * then previous, and the Parcel constructor reads them in that same order, which CREATOR relies on
 * when rebuilding the event.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

public class OMWiFiStateChangeEvent extends OMEvent
{
    private int previousWiFiState;
    private int currentWiFiState;

    /**
     * Takes current before previous, the reverse of the field declaration order; swapping
     * arguments at a call site silently swaps the two states.
     */
    public OMWiFiStateChangeEvent(int currentState, int previousState)
    {
        currentWiFiState = currentState;
        previousWiFiState = previousState;
    }

    public OMWiFiStateChangeEvent(Parcel src)
    {
        // Order must match writeToParcel: reading previous first would swap the two values without
        // any error.
        currentWiFiState = src.readInt();
        previousWiFiState = src.readInt();
    }

    public int getCurrentWiFiState()
    {
        return currentWiFiState;
    }

    public int getPreviousWiFiState()
    {
        return previousWiFiState;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        dest.writeInt(currentWiFiState);
        dest.writeInt(previousWiFiState);
    }
    
    public static final Parcelable.Creator<OMWiFiStateChangeEvent> 
    CREATOR = new Parcelable.Creator<OMWiFiStateChangeEvent>()
    {
        /**
        * Requests the creation of an OMWiFiStateChangeEvent
        * object from a Parcel.
        *
        * @param src Parcel containing OMWiFiStateChangeEvent object
        */
        @Override
        public OMWiFiStateChangeEvent createFromParcel(Parcel src)
        {
            return new OMWiFiStateChangeEvent(src);
        }

        /**
        * @param length Array length
        */
        @Override
        public OMWiFiStateChangeEvent[] newArray(int length)
        {
            return new OMWiFiStateChangeEvent[length];
        }
    };

}
