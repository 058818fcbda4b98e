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
     * Error code first, then the supplicant state ordinal. An ordinal outside the enum range
     * throws ArrayIndexOutOfBoundsException.
     */
    public OMWiFiSupplicantStateEvent(Parcel src) {
        errorCode = src.readInt();
        supplicantState = EnumSupplicantState.values()[src.readInt()];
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
     * When supplicantState is null its ordinal is skipped, so the Parcel constructor reads one int
     * past the written data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        if (supplicantState != null)
            dest.writeInt(supplicantState.ordinal());
    }

}
