/*
 * Carries a provision state and result across a Parcel as two enum ordinals. writeToParcel writes
 * them, and the Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.sollevel.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a provision operation state and its result.
 */
public class ProvisionMessageParcelable implements Parcelable {

    private ProvisionManager.ProvisionOperationState operationState;
    private ProvisionManager.ProvisionResult result;

    /**
     * Android looks up this static CREATOR field to rebuild the object from a parcel.
     */
    public static final Creator<ProvisionMessageParcelable> CREATOR = new Creator<ProvisionMessageParcelable>() {

        @Override
        public ProvisionMessageParcelable createFromParcel(Parcel in) {
            return new ProvisionMessageParcelable(in);
        }

        @Override
        public ProvisionMessageParcelable[] newArray(int size) {
            return new ProvisionMessageParcelable[size];
        }
    };

    public ProvisionMessageParcelable(Parcel in) {
        // Fields are read back as enum ordinals in declaration order, so reordering either enum
        // changes what an existing parcel decodes to.
        operationState = ProvisionManager.ProvisionOperationState.values()[in.readInt()];
        // An ordinal out of range for the enum throws ArrayIndexOutOfBoundsException here.
        result = ProvisionManager.ProvisionResult.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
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
            // Example: a state with ordinal 2 and a result with ordinal 0 write the ints 2 then 0,
            // which the constructor reads back in that order.
            dest.writeInt(result.ordinal());
        }
    }
}
