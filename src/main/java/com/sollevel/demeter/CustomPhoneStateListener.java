/*
 * Caches the latest signal strength and cell info list that the telephony service pushes through
 * its callbacks, so other code can poll them through the two getters; cell location changes are
 * only logged. Each callback replaces its field with the object it was given, and a field stays
 * null until its first callback arrives.
 */
package com.sollevel.demeter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.sollevel.util.Logger;

import java.util.List;

public class CustomPhoneStateListener extends PhoneStateListener {

    private static String TAG = "OM.CustomPhoneStateListener";
    private SignalStrength signalStrength; // latest signal strength readings;

    private List<CellInfo> cellInfos; // latest list of CellInfo objects (for different cellular tower types)

    public CustomPhoneStateListener(Context context) {
    }

    /**
     * This method should be used to obtain signalStrength readings.
     * @return latest signalStrength object.
     */
    public SignalStrength getSignalStrength() {
        return signalStrength;
    }

    /**
     * Returns the list reference handed to the most recent onCellInfoChanged call, or null if that
     * callback has not fired yet.
     */
    public List<CellInfo> getCurrentCellInfo() {
        return cellInfos;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Logger.i(TAG, "onSignalStrengthsChanged: " + signalStrength);
        this.signalStrength = signalStrength;
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        Logger.i(TAG, "onCellLocationChanged: "+ cellLocation);
    }

    /**
     * Tells lint that this callback needs API level 17 or above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        Logger.i(TAG, "onCellInfoChanged: "+ cellInfo);
        this.cellInfos = cellInfo;
    }

}
