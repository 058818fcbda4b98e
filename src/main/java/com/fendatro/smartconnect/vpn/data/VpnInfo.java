package com.fendatro.smartconnect.vpn.data;

/**
 * The VPN a VPN action event is about: its server host and its tunnel name.
 */
public class VpnInfo {
    private final String host;
    private final String tunnelName;

    /**
     * Both fields are final and set only here, so an instance never changes.
     */
    public VpnInfo(String host, String tunnelName) {
        this.host = host;
        this.tunnelName = tunnelName;
    }

    public String getHost() {
        return host;
    }

    public String getTunnelName() {
        return tunnelName;
    }
}
