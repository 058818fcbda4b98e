/*
 * Event holding one RSSI integer that is fixed at construction and carried across a Parcel as a
 * single int.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

/***
 * Object used to represent the RSSI level of the network
 *
 */
public class OMWiFiRssiEvent extends OMEvent implements Parcelable
{
    private final int rssi;

    public OMWiFiRssiEvent(int rssi)
    {
        this.rssi = rssi;
    }

    public OMWiFiRssiEvent(Parcel src)
    {
        // Reads the one int that writeToParcel writes, so any field added later must be written
        // and read in the same order.
        this.rssi = src.readInt();
    }

    public int getRssi()
    {
        return rssi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(rssi);
    }

    public static final Parcelable.Creator<OMWiFiRssiEvent>
        CREATOR = new Parcelable.Creator<OMWiFiRssiEvent>()
    {
        @Override
        public OMWiFiRssiEvent createFromParcel(Parcel src)
        {
            return new OMWiFiRssiEvent(src);
        }

        @Override
        public OMWiFiRssiEvent[] newArray(int size)
        {
            return new OMWiFiRssiEvent[size];
        }
    };

}
