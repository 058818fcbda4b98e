package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * Event requesting that active wifi scanning be stopped.
 */
public class OMActiveWiFiScanEndRequestEvent extends OMEvent 
{
    public OMActiveWiFiScanEndRequestEvent()
    {
    }
    
    public OMActiveWiFiScanEndRequestEvent(Parcel src)
    {
    }
    
    /**
     * Creator used by the Parcelable machinery; this event carries no fields, so nothing is read
     * from the parcel.
     */
    public static final Parcelable.Creator<OMActiveWiFiScanEndRequestEvent> 
    CREATOR = new Parcelable.Creator<OMActiveWiFiScanEndRequestEvent>()
    {
        /**
         * Requests the creation of an OMActiveWiFiScanEndRequestEvent
         * object from a Parcel.
         *
         * @param src Parcel containing OMActiveWiFiScanEndRequestEvent object
         */
        @Override
        public OMActiveWiFiScanEndRequestEvent createFromParcel(Parcel src)
        {
            return new OMActiveWiFiScanEndRequestEvent(src);
        }

        /**
         * @param length Array length
         */
        @Override
        public OMActiveWiFiScanEndRequestEvent[] newArray(int length)
        {
            return new OMActiveWiFiScanEndRequestEvent[length];
        }
    };

}
