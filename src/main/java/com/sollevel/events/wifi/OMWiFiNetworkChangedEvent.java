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
     * Reads bssid, then detailed state, then state, matching the write order. A null enum field is
     * written as -1 and read back as null; any other ordinal outside the enum range
     * throws ArrayIndexOutOfBoundsException.
     */
    public OMWiFiNetworkChangedEvent(Parcel src)
    {
        bssid = src.readString();
        int detailedOrdinal = src.readInt();
        detailedState = detailedOrdinal < 0 ? null : EnumWifiNetworkDetailedState.values()[detailedOrdinal];
        int stateOrdinal = src.readInt();
        state = stateOrdinal < 0 ? null : EnumWifiNetworkState.values()[stateOrdinal];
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
     * Every field is always written; a null enum value is written as -1 so the read order is kept.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(bssid);
        dest.writeInt(null != detailedState ? detailedState.ordinal() : -1);
        dest.writeInt(null != state ? state.ordinal() : -1);
    }

}
