package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/**
 * Event requesting active wifi scanning at the given interval.
 */
public class OMActiveWiFiScanRequestEvent extends OMEvent 
{
    private long interval;
    
    /**
     * The interval is stored unchecked, so zero or negative values pass through to whoever handles
     * the request.
     */
    public OMActiveWiFiScanRequestEvent( long interval)
    {
        this.interval = interval;
    }
    
    /**
     * Reads the single long written by writeToParcel; the read order must match the write order.
     */
    public OMActiveWiFiScanRequestEvent(Parcel src)
    {
        this.interval = src.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(interval);
    }
    
    public long getInterval()
    {
        return interval;
    }
    
    /**
     * Creator that rebuilds the event from the long interval written to the parcel.
     */
    public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> 
    CREATOR = new Parcelable.Creator<OMActiveWiFiScanRequestEvent>()
    {
        /**
        * Requests the creation of an OMActiveWiFiScanRequestEvent
        * object from a Parcel.
        *
        * @param src Parcel containing OMActiveWiFiScanRequestEvent object
        */
        @Override
        public OMActiveWiFiScanRequestEvent createFromParcel(Parcel src)
        {
            return new OMActiveWiFiScanRequestEvent(src);
        }

        /**
        * @param length Array length
        */
        @Override
        public OMActiveWiFiScanRequestEvent[] newArray(int length)
        {
            return new OMActiveWiFiScanRequestEvent[length];
        }
    };

}
