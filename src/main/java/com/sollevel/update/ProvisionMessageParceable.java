package com.sollevel.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a provision operation state and its result.
 */
public class ProvisionMessageParceable implements Parcelable {

    private ProvisionManager.ProvisionOperationState operationState;
    private ProvisionManager.ProvisionResult result;

    public static final Creator<ProvisionMessageParceable> CREATOR = new Creator<ProvisionMessageParceable>() {

        @Override
        public ProvisionMessageParceable createFromParcel(Parcel in) {
            return new ProvisionMessageParceable(in);
        }

        @Override
        public ProvisionMessageParceable[] newArray(int size) {
            return new ProvisionMessageParceable[size];
        }
    };

    public ProvisionMessageParceable(Parcel in) {
        // Fields are read back as enum ordinals in declaration order, so reordering either enum
        // changes what an existing parcel decodes to.
        operationState = ProvisionManager.ProvisionOperationState.values()[in.readInt()];
        result = ProvisionManager.ProvisionResult.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field writes nothing, which shifts the following read and leaves the reader one
        // int short.
        if (operationState != null) {
            dest.writeInt(operationState.ordinal());
        }

        if (result != null) {
            dest.writeInt(result.ordinal());
        }
    }
}
