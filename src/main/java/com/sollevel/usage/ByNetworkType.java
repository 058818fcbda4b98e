package com.sollevel.usage;

/*
 * An object used to record how much data has been sent/received from
 * a particular network interface for an app period.
 */
public class ByNetworkType extends DataUsage {

    /**
     * The network type is taken but never stored; only the period string and the two byte counts
     * are kept.
     */
    public ByNetworkType(String appPeriod, String networkType, long bytesTx, long bytesRx) {
        super(appPeriod, bytesTx, bytesRx);
    }
}
