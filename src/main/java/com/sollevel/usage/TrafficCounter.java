package com.sollevel.usage;

import com.sollevel.util.Logger;

/*
 * Class used to track tx and rx byte counts for a network interface. 
 * 
 */
public class TrafficCounter extends DataUsage {

    public static String mdsType = "MDS";
    public static String wifiType = "WiFi";
    public static String logTag = "OM.TrafficCounter";

    /**
     * A value of -1 marks that no baseline has been captured yet, so the first update only records
     * counters.
     */
    private long lastTxBytes = -1;
    private long lastRxBytes = -1;
    private String description = "";
    private String networkName = "";

    public TrafficCounter(String networkName, String description) {

        super();
        this.networkName = networkName;
        this.description = description;
    }

    public void setLastCounters(DataUsage dataUsage) {

        // Replaces the baseline without touching the accumulated totals, so traffic from before
        // this point is not charged.
        lastTxBytes = dataUsage.getBytesTx();
        lastRxBytes = dataUsage.getBytesRx();
        Logger.verbose(logTag, String.format("setLastCounters: tx/rx %d/%d", lastTxBytes, lastRxBytes));
    }

    /*
     * Adds the change since the last counters to the totals. The first
     * call only records the counters.
     */
    public void updateCounters(DataUsage current) {

        long currTxBytes = current.getBytesTx();
        long currRxBytes = current.getBytesRx();
              
        // Only the tx baseline is checked; both baselines are always set together, so rx is valid
        // whenever tx is.
        if (lastTxBytes != -1) {
            
            // deltas represent data change since the last counters captured
            long txDelta = currTxBytes - lastTxBytes;
            long rxDelta = currRxBytes - lastRxBytes;
                        
            // For example a baseline of 1000/500 and current values of 1300/500 add 300 to tx and
            // 0 to rx.
            if (txDelta == 0 && rxDelta == 0) {           
                Logger.verbose(logTag, "No bytes changed");
            } else if (txDelta < 0 || rxDelta < 0) {
                // a decreased counter is not added to the totals
                Logger.verbose(logTag, String.format("%s:%s counter DECREASED tx/rx %d/%d", networkName, description, currTxBytes, currRxBytes));
            } else {                    
                // A delta is only added when neither counter went down, so a counter reset after
                // reboot loses that interval instead of adding a negative amount.
                addBytesTx(txDelta);
                addBytesRx(rxDelta);
                Logger.verbose(logTag, String.format("%s:%s counters tx/rx %d/%d delta tx/rx %d/%d interval tx/rx %d/%d", 
                        networkName, description, currTxBytes, currRxBytes, txDelta, rxDelta, this.getBytesTx(), this.getBytesRx()));
            }
        } else {
            // first counters seen, nothing to compare against yet
            Logger.verbose(logTag, String.format("%s:%s INITIAL counters tx/rx %d/%d", networkName, description, currTxBytes, currRxBytes));
        }          

        // always maintain current counters for comparison to the next set
        lastTxBytes = currTxBytes;
        // The baseline moves forward even after a decrease, so the next delta is measured from the
        // lower value.
        lastRxBytes = currRxBytes;     
    }    
}
