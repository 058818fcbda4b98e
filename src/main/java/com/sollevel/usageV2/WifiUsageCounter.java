/*
 * Tracks Wi-Fi bytes received and sent through the UsageCounter delta logic, and picks one
 * cumulative counter source at construction. It uses NetworkStatsManager on API 23 and up when
 * permitted, otherwise TrafficStats on API 24 and up, otherwise the wlan0 sysfs statistics files,
 * with TrafficStats as the last resort. updateIncremental re-reads only the chosen source and
 * passes the counters to updateUsages.
 */
package com.sollevel.usageV2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

public class WifiUsageCounter extends UsageCounter {

    private long rxCounter;
    private long txCounter;
    private final Context context;

    public WifiUsageCounter(Context context) {
        this.context = context;
        if(DeviceInfo.getAndroidSdkVersion() >= 23) {
            queryNetworkStats();
        }

        if(source == Source.DEFAULT) {

            // The TrafficStats methods used here return totals for all interfaces, not for Wi-Fi
            // alone.
            if(DeviceInfo.getAndroidSdkVersion() >= 24) {
                readTrafficStats();
            } else {
                readSysfsCounters(true);
            }
        }

        Logger.i("OM.Demeter.WifiUsageCounter", "WiFi Usages counter RxByte=" + String.format("%d, Txbytes=%d", rxCounter, txCounter));
        // Unlike the cell counter, the baseline is set even when the counters are zero.
        updateInitial(txCounter, rxCounter);
    }

    private void readSysfsCounters(boolean fallbackNeeded) {
        long rxCounter = readCounterFile("/sys/class/net/wlan0/statistics/rx_bytes");
        long txCounter = readCounterFile("/sys/class/net/wlan0/statistics/tx_bytes");
        // A file reading is accepted only when both reads succeed; readCounterFile returns -1 on
        // any read or parse failure.
        if(rxCounter != -1 && txCounter != -1){
            this.rxCounter = rxCounter;
            this.txCounter = txCounter;
            source = Source.INTERNAL_FILE;
        } else {

            // With fallbackNeeded false, a failed read leaves the previous counters in place, so
            // the next delta is zero.
            if(fallbackNeeded)
                readTrafficStats();
        }
    }

    @TargetApi(23)
    private boolean queryNetworkStats() {

        if(!SolleVel.getUsageTracker().hasNetworkStatsPermission(context) || !SolleVel.getUsageTracker().hasPhoneStatePermission(context))
            return false;

        try {

            NetworkStatsManager networkStatsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
            // TYPE_WIFI with an empty subscriber id and the range from 0 to now yields cumulative
            // Wi-Fi bytes for the device.
            NetworkStats.Bucket wifiUsageCounter = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());

            rxCounter = wifiUsageCounter.getRxBytes();
            txCounter = wifiUsageCounter.getTxBytes();
            source = Source.NETWORK_STATS;
            return  true;

        } catch (Exception e) {
            return false;
        }
    }

    private void readTrafficStats() {
        rxCounter = TrafficStats.getTotalRxBytes();
        txCounter = TrafficStats.getTotalTxBytes();
        source = Source.TRAFFIC_STATS;
    }

    @Override
    public long getBytesRx() {
        return super.getBytesRx();
    }

    @Override
    public long getBytesTx() {
        return super.getBytesTx();
    }

    @Override
    public void reset() {
        super.reset();
    }

    public void updateIncremental() {

        if(source != null) {

            switch (source) {

                case NETWORK_STATS:
                    // On failure the old counters stay and the source does not change, so
                    // updateUsages adds nothing until a later query succeeds.
                    if(!queryNetworkStats()) {
                        Logger.i("OM.Demeter.WifiUsageCounter", "Counter source has changed and this counter cannot be updated. Retaining old values");
                    }
                    break;

                case TRAFFIC_STATS:
                    readTrafficStats();
                    break;

                case INTERNAL_FILE:
                    readSysfsCounters(false);
                    break;
            }
        }

        updateUsages(txCounter, rxCounter);
    }
}
