/*
 * Describes one VPN action, START, UPDATE or END, with its VpnInfo, received and sent byte counts,
 * a duration, a success flag and a failure reason, each read through its own getter.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.vpn.data.VpnInfo;

/**
 * Event describing a VPN action.
 */
public class OMVpnActionEvent extends OMEvent {

    public enum VpnActionType {
        START,
        UPDATE,
        END
    }

    private VpnActionType actionType;
    private VpnInfo vpnInfo;
    /**
     * Byte counts are doubles, so whole-byte precision is lost above 2^53.
     */
    private double bytesRx;
    private double bytesTx ;
    private double duration;
    private boolean connectionSuccess;
    private String failureReason;

    public VpnActionType getActionType() {
        return actionType;
    }

    public double getBytesRx() {
        return bytesRx;
    }

    public double getBytesTx() {
        return bytesTx;
    }

    public double getDuration() {
        return duration;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public VpnInfo getVpnInfo() {
        return vpnInfo;
    }

    public boolean isConnectionSuccess() {
        return connectionSuccess;
    }
}
