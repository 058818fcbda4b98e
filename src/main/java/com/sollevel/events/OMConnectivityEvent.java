package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumConnectionState;
import com.sollevel.util.StringUtils;

/**
 * Event that reports a connectivity state and network type, and records whether the OS or the app
 * raised it.
 */
public class OMConnectivityEvent extends OMEvent {
    private EnumConnectionState connectionState;
    private String networkType;
    /**
     * Defaults to APP. Only the three-argument constructor and the Parcel constructor set a different source.
     */
    private EventSource source = EventSource.APP;

    public EnumConnectionState getConnectionState() {
        return connectionState;
    }


    public String getNetworkType() {
        return networkType;
    }
    
    /**
     * Required by Parcelable. Every object it creates is rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<OMConnectivityEvent> CREATOR
        = new Parcelable.Creator<OMConnectivityEvent>() {
            public OMConnectivityEvent createFromParcel(Parcel in) {
                return new OMConnectivityEvent(in);
            }

            public OMConnectivityEvent[] newArray(int size) {
                return new OMConnectivityEvent[size];
            }
        };

    public OMConnectivityEvent(EnumConnectionState connectionState, String networkType) {
        this.connectionState = connectionState;
        this.networkType = networkType;
    }

    public OMConnectivityEvent(EnumConnectionState connectionState, String networkType, EventSource source) {
        this.connectionState = connectionState;
        this.networkType = networkType;
        this.source = source;
    }

    public EventSource getSource() {
    	return source;
    }
    
	// Parcelable methods
    public OMConnectivityEvent(Parcel in) {
    	// Reads the state's ordinal (-1 for none), then the network type, then the source's ordinal
    	// (-1 for none), the same order writeToParcel
    	// uses. Reordering EnumConnectionState changes the ordinals, so both sides must be built
    	// from the same enum.
    	int state = in.readInt();
    	connectionState = state < 0 ? null : EnumConnectionState.values()[state];
    	networkType = in.readString();
    	int src = in.readInt();
    	source = src < 0 ? null : EventSource.values()[src];
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(connectionState != null ? connectionState.ordinal() : -1);
        out.writeString(networkType);
        out.writeInt(source != null ? source.ordinal() : -1);
    }

    /**
     * OS marks changes reported by the system. APP marks changes raised inside the app.
     */
    public enum EventSource { OS, APP }
}
