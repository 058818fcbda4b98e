package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.events.OMEvent;

public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable {

    private EnumSupplicantState supplicantState;
    private int errorCode;

    /**
     * Creates a OMWiFiSupplicantStateEvent object and populates its supplicantState and errorCode.
     *
     * @param aErrorCode
     * @param aSupplicantState
     */
    public OMWiFiSupplicantStateEvent(int aErrorCode, EnumSupplicantState aSupplicantState) {
        supplicantState = aSupplicantState;
        errorCode = aErrorCode;
    }

    /**
     * Error code first, then the supplicant state ordinal (-1 for a null state). Any other
     * ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
     */
    public OMWiFiSupplicantStateEvent(Parcel src) {
        errorCode = src.readInt();
        int stateOrdinal = src.readInt();
        supplicantState = stateOrdinal < 0 ? null : EnumSupplicantState.values()[stateOrdinal];
    }

    public static final Parcelable.Creator<OMWiFiSupplicantStateEvent> CREATOR = new Parcelable.Creator<OMWiFiSupplicantStateEvent>() {

        @Override
        public OMWiFiSupplicantStateEvent createFromParcel(Parcel src) {
            return new OMWiFiSupplicantStateEvent(src);
        }

        @Override
        public OMWiFiSupplicantStateEvent[] newArray(int length) {
            return new OMWiFiSupplicantStateEvent[length];
        }
    };

    public int getErrorCode() {
        return errorCode;
    }

    public EnumSupplicantState getSupplicantState() {
        return supplicantState;
    }
    
    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * When supplicantState is null, -1 is written in place of its ordinal.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeInt(supplicantState != null ? supplicantState.ordinal() : -1);
    }

}
