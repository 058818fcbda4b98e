/*
 * Wraps one Wi-Fi usage counter and one cellular usage counter, both built from the same Context
 * in the constructor, and forwards every call to one of them. The Wi-Fi side fulfils the
 * WifiSessionCounter interface. The cellular side adds its own byte, counter and timestamp
 * accessors.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.usageV2.CellUsageCounter;
import com.sollevel.usageV2.WifiUsageCounter;

/**
 * Returns Wi-Fi and cellular byte counters.
 */
public class CombinedTrafficCounter implements WifiSessionCounter {
    /**
     * Both counters are assigned once in the constructor and never replaced, so every call on this
     * object reaches the same two instances.
     */
    private CellUsageCounter cellCounter;
    private WifiUsageCounter wifiCounter;

    public CombinedTrafficCounter(Context context) {
        wifiCounter = new WifiUsageCounter(context);
        cellCounter = new CellUsageCounter(context);

    }

    /**
     * Delegates to updateBytesRx rather than a plain getter, unlike the counter and timestamp
     * accessors below.
     */
    public long getCellBytesRx() {
        return cellCounter.updateBytesRx();
    }

    public long getCellBytesTx() {
        return cellCounter.updateBytesTx();
    }

    public long getCellEndTimeStamp() {
        return cellCounter.getEndTimeStamp();
    }

    public long getCellRxCounter() {
        return cellCounter.getRxCounter();
    }

    public long getCellStartTimeStamp() {
        return cellCounter.getStartTimeStamp();
    }

    public long getCellTxCounter() {
        return cellCounter.getTxCounter();
    }

    @Override
    public long getWifiSessionRx() {
        return wifiCounter.getBytesRx();
    }

    @Override
    public long getWifiSessionTx() {
        return wifiCounter.getBytesTx();
    }

    public void resetCellCounter() {
        // Resets and incremental updates of both counters lock this same object, so none of them
        // can interleave with another; the getters read without the lock.
        synchronized (this) {
            cellCounter.reset();
        }
    }

    @Override
    public void resetWiFiCounter() {
        synchronized (this) {
            wifiCounter.reset();
        }
    }

    public void updateCellTrafficCounter() {
        synchronized (this) {
            cellCounter.updateIncremental();
        }
    }

    @Override
    public void updateWifiTrafficCounter() {
        synchronized (this) {
            wifiCounter.updateIncremental();
        }
    }
}
