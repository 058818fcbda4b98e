package com.sollevel.events.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.constants.EnumWifiNetworkState;
import com.sollevel.events.OMEvent;

public class OMWiFiNetworkChangedEvent extends OMEvent{
    private EnumWifiNetworkState state;
    private String bssid;
    private EnumWifiNetworkDetailedState detailedState;
    /**
     * Set only by the NetworkInfo constructor and never parcelled, so it is null after
     * unparcelling.
     */
    private NetworkInfo networkInfo;

    /**
     * Creates a OMWiFiNetworkChangedEvent object and populates its bssid, state and detailedState.
     * The wifiInfo argument is not stored.
     *
     * @param aBssid
     * @param aState
     * @param aDetailedState
     * @param wifiInfo
     */
    public OMWiFiNetworkChangedEvent(String  aBssid, EnumWifiNetworkState aState, EnumWifiNetworkDetailedState aDetailedState, WifiInfo wifiInfo)
    {
        bssid = aBssid;
        state = aState;
        detailedState = aDetailedState;
    }

    public OMWiFiNetworkChangedEvent(String  aBssid, EnumWifiNetworkState aState, EnumWifiNetworkDetailedState aDetailedState, NetworkInfo networkInfo)
    {
        bssid = aBssid;
        state = aState;
        detailedState = aDetailedState;
        this.networkInfo = networkInfo;
    }

    /**
     * Reads bssid, then detailed state, then state, matching the write order. A null field skipped
     * on write shifts later reads or runs past the data, and an ordinal outside the enum range
     * throws ArrayIndexOutOfBoundsException.
     */
    public OMWiFiNetworkChangedEvent(Parcel src)
    {
        bssid = src.readString();
        detailedState = EnumWifiNetworkDetailedState.values()[src.readInt()];
        state = EnumWifiNetworkState.values()[src.readInt()];
    }

    public String getBssid()
    {
        return bssid;
    }

    public EnumWifiNetworkDetailedState getDetailedState()
    {
        return detailedState;
    }

    public NetworkInfo getNetworkInfo()
    {
        return networkInfo;
    }

    public static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new Parcelable.Creator<OMWiFiNetworkChangedEvent>()
    {
        @Override
        public OMWiFiNetworkChangedEvent createFromParcel(Parcel src)
        {
            return new OMWiFiNetworkChangedEvent(src);
        }

        @Override
        public OMWiFiNetworkChangedEvent[] newArray(int length)
        {
            return new OMWiFiNetworkChangedEvent[length];
        }
    };

    /**
     * Fields are written only when non-null, so a null value leaves no placeholder in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if ( null != bssid)
            dest.writeString(bssid);
        if ( null != detailedState)
            dest.writeInt(detailedState.ordinal());
        if ( null != state)
            dest.writeInt(state.ordinal());
    }

}
