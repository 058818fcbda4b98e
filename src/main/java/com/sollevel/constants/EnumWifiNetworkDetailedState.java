package com.sollevel.constants;

/**
 * Detailed Wi-Fi link states; UNKNOWN is the value for a state not listed here.
 */
public enum EnumWifiNetworkDetailedState {
    UNKNOWN,

    LINK_AUTHENTICATING,

    LINK_BLOCKED,

    LINK_CAPTIVE_PORTAL_CHECK,

    /**
     * Data connection is active.
     */
    LINK_CONNECTED,

    /**
     * Network link establishment is in progress.
     */
    LINK_CONNECTING,

    /**
     * Network link is disconnected.
     */
    LINK_DISCONNECTED,

    LINK_DISCONNECTING,

    /**
     * Network link is in failed state.
     */
    LINK_FAILED,

    LINK_IDLE,

    LINK_OBTAINING_IPADDR,

    LINK_SCANNING,

    LINK_SUSPENDED,

    VERIFYING_POOR_LINK
}
