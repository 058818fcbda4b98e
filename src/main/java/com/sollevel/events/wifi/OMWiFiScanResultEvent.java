/*
 * Event carrying a list of Wi-Fi ScanResult objects, built either from a caller's list or from a
 * Parcel. The list is never null after either constructor, and writeToParcel sends it with
 * Parcel.writeList for the Parcel constructor to read back.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.List;

public class OMWiFiScanResultEvent extends OMEvent{
     private List<ScanResult> networkScanList;
    /**
     * Creates a OMWiFiScanResultEvent object and populates it with a list of ScanResult objects
     *
     * @param aScanList
     */
    public OMWiFiScanResultEvent(List<ScanResult> aScanList)
    {
        // Starts with an empty list so a null argument yields an empty list; a non-null argument
        // is stored itself, not copied, so later changes by the caller show through.
        networkScanList = new ArrayList<ScanResult>();
        if(aScanList != null)
        {
            networkScanList = aScanList;
        }
    }

    public OMWiFiScanResultEvent(Parcel src)
    {
        networkScanList = new ArrayList<ScanResult>();
        src.readList(networkScanList, null);
    }

    public List<ScanResult> getNetworkScanList()
    {
        return networkScanList;
    }

    public static final Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new Parcelable.Creator<OMWiFiScanResultEvent>()
    {
        @Override
        public OMWiFiScanResultEvent createFromParcel(Parcel src)
        {
            return new OMWiFiScanResultEvent(src);
        }

        @Override
        public OMWiFiScanResultEvent[] newArray(int length)
        {
            return new OMWiFiScanResultEvent[length];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if ( null != networkScanList )
            dest.writeList(networkScanList);   
    } 
}
