/*
 * Holds a snapshot of one cellular connection's details, copied from an MdsNetwork and read back
 * through getters. EnvironmentMonitor uses its mdsNetworkType as the key of its QoE cache, so
 * snapshots with the same type share cached results.
 */
package com.fendatro.smartconnect.network;

import com.sollevel.conn.mds.MdsNetwork;

public class MobileNetwork extends Network {
    private String cellId;
    private String countryIso;
    private String deviceId;
    private String networkTypeStr;
    private int mdsNetworkType;
    private boolean roaming;
    private String simOperator;
    private String simOperatorName;
    private String subscriberId;

    /**
     * Leaves every field at its default (null, 0 or false); clone fills them in afterwards.
     */
    MobileNetwork() {
        super("mobile");
    }

    MobileNetwork(MdsNetwork n) {
        super("mobile");
        this.networkTypeStr = n.getMdsNetworkTypeStr();
        this.cellId = n.getCellId();
        this.countryIso = n.getNetworkCountryIso();
        this.deviceId = n.getDeviceId();
        this.subscriberId = n.getSubscriberId();
        this.simOperator = n.getSimOperator();
        this.simOperatorName = n.getSimOperatorName();
        this.mdsNetworkType = n.getMdsNetworkType();
        this.roaming = n.isRoaming();
    }

    @Override
    public synchronized MobileNetwork clone() {
        // The copy is built with the no-argument constructor instead of super.clone(), so only the
        // fields assigned below carry over, and any new field must be added here too. Sharing the
        // String references is harmless because strings are immutable.
        MobileNetwork copy = new MobileNetwork();
        copy.networkTypeStr = this.getNetworkTypeStr();
        copy.cellId = this.getCellId();
        copy.countryIso = this.getCountryIso();
        copy.deviceId = this.getDeviceId();
        copy.subscriberId = this.getSubscriberId();
        copy.simOperator = this.getSimOperator();
        copy.simOperatorName = this.getSimOperatorName();
        copy.mdsNetworkType = this.getMdsNetworkType();
        copy.roaming = this.isRoaming();
        return copy;
    }

    public String getCellId() {
        return cellId;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMdsNetworkType() {
        return mdsNetworkType;
    }

    public String getNetworkTypeStr() {
        return networkTypeStr;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean isRoaming() {
        return roaming;
    }

    @Override
    public String toString() {
        // Returns null for an instance made with the no-argument constructor and never filled.
        return networkTypeStr;
    }
}
