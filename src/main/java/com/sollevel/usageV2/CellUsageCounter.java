/*
 * Tracks mobile-data bytes received and sent by feeding cumulative device counters into the
 * UsageCounter delta logic. The counters come from NetworkStatsManager when permitted, otherwise
 * from the TrafficStats mobile totals, and the chosen source is kept in the inherited source
 * field. For the NetworkStats source the latest counters are saved in ApplicationPrefs, so a new
 * instance can resume from them and still count usage made between instances. Callers drive it
 * with updateIncremental, read totals through updateBytesRx and updateBytesTx, and call reset to
 * start a new period.
 */
package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

public class CellUsageCounter extends UsageCounter {

    private long rxCounter;
    private long txCounter;
    private long initialRxCounter;
    private long initialTxCounter;
    private final Context context;

    ApplicationPrefs prefs;

    public CellUsageCounter(Context context) {
        this.context = context;

        prefs = ApplicationPrefs.getInstance(context);
        this.initialRxCounter = prefs.getCellRxCounter();
        this.initialTxCounter = prefs.getCellTxCounter();
        // Saved counters are used only when both are positive; they become the baseline, and the
        // next NetworkStats query measures usage since they were stored.
        if (initialRxCounter > 0 && initialTxCounter > 0) {
            this.rxCounter = initialRxCounter;
            this.txCounter = initialTxCounter;
            source = Source.NETWORK_STATS;
        } else {
            // NetworkStatsManager needs API 23; if the query is skipped or fails, source stays
            // DEFAULT and the TrafficStats mobile counters are read instead.
            if(DeviceInfo.getAndroidSdkVersion() >= 23) {
                queryNetworkStats();
            }

            if(source == Source.DEFAULT) {
                readTrafficStats();
            }
        }

        Logger.i("OM.Demeter.CellUsageCounter", "On Initial Cell Usages counter RxByte=" + String.format("%d, Txbytes=%d", rxCounter, txCounter));

        // With a zero or negative counter the inherited baseline stays at -1, so the first
        // updateUsages adds nothing and only records the baseline.
        if (this.txCounter > 0 && this.rxCounter > 0)
            updateInitial(txCounter, rxCounter);
    }

    @TargetApi(23)
    private boolean queryNetworkStats() {

        // Both permissions are required; without either one, counters and source stay unchanged
        // and false is returned.
        if(!SolleVel.getUsageTracker().hasNetworkStatsPermission(context) || !SolleVel.getUsageTracker().hasPhoneStatePermission(context))
            return false;

        try {

            NetworkStatsManager networkStatsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
            final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String subscriberId = "";
            if (telephony != null) {
                subscriberId = telephony.getSubscriberId();
            }

            Logger.d("OM.Demeter.CellUsageCounter", "subscriberId " + subscriberId );

            // The range from time 0 to now gives cumulative mobile bytes for the subscriber rather
            // than an amount for one interval.
            NetworkStats.Bucket cellUsageCounter = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE, subscriberId, 0, System.currentTimeMillis());

            rxCounter = cellUsageCounter.getRxBytes();
            txCounter = cellUsageCounter.getTxBytes();
            Logger.d("OM.Demeter.CellUsageCounter", String.format("Cell Usages counter RxByte=%d, Txbytes=%d", rxCounter, txCounter));
            source = Source.NETWORK_STATS;
            return  true;

        } catch (Exception e) {
            // Any failure, including one from getSubscriberId, is logged and leads to false with
            // counters and source unchanged.
            Logger.e("OM.Demeter.CellUsageCounter", e.getMessage());
        }

        return false;
    }

    private void readTrafficStats() {
        rxCounter = TrafficStats.getMobileRxBytes();
        txCounter = TrafficStats.getMobileTxBytes();
        source = Source.TRAFFIC_STATS;
    }

    public long getRxCounter() {
        return rxCounter;
    }

    public long getTxCounter() {
        return txCounter;
    }

    /*
     * Saves the current Cell Rx and Tx counters for the NetworkStats source, clears stored counters otherwise,
     * then resets the usage totals.
     */
    @Override
    public void reset() {
        // Storing the current counters makes them the resume point for the next instance; for
        // other sources, previously saved counters are zeroed so they are not reused.
        if(this.source == Source.NETWORK_STATS) {
            prefs.setCellRxCounter(rxCounter);
            prefs.setCellTxCounter(txCounter);
        } else if (initialRxCounter > 0 || initialTxCounter > 0) {
            prefs.setCellRxCounter(0);
            prefs.setCellTxCounter(0);
        }

        Logger.i("OM.Demeter.CellUsageCounter", "OnReset Cell Usages counter RxByte=" + String.format("%d, Txbytes=%d", rxCounter, txCounter));
        super.reset();
    }
    /*
     * We have to save Rx value to shared preference to track usages for NetworkStats counter
     */
    public long updateBytesRx() {
        if (this.source == Source.NETWORK_STATS)
            prefs.setCellRxCounter(rxCounter);

        return super.getBytesRx();
    }
    /*
     * We have to save Tx value to shared preference to track usages for NetworkStats counter
     */
    public long updateBytesTx() {
        if (this.source == Source.NETWORK_STATS)
            prefs.setCellTxCounter(txCounter);

        return super.getBytesTx();
    }

    /*
     * Update cell usages when is needed to record it
     */
    public void updateIncremental() {
        if(this.source == null )
            return;

        switch (this.source) {

            case NETWORK_STATS:

                // When NetworkStats stops working, the counter moves to TrafficStats, rebaselines
                // on its values and clears the saved counters, so counts from the two sources are
                // not subtracted from each other.
                if(!queryNetworkStats()) {
                    Logger.i("OM.Demeter.CellUsageCounter", "Counter source has changed and this counter cannot be updated, initialize again");
                    readTrafficStats();

                    if (txCounter > 0 && rxCounter > 0) {
                        updateInitial(txCounter, rxCounter);
                    } else {
                        // A -1 baseline makes the next updateUsages skip its delta.
                        updateInitial(-1, -1);
                    }

                    prefs.setCellRxCounter(0);
                    prefs.setCellTxCounter(0);
                    source = Source.TRAFFIC_STATS;

                }
            break;

            case TRAFFIC_STATS:
                readTrafficStats();
            break;

            case INTERNAL_FILE:
                break;
        }

        // Example: a baseline of rx 5000 and tx 2000 followed by counters of 5600 and 2300 adds
        // 600 and 300 to the totals; right after a source switch the delta is zero because the
        // baseline equals the counters.
        updateUsages(txCounter, rxCounter);

    }
}
