/*
 * Wi-Fi network state constants from UNKNOWN to SUSPENDED, without data or behavior.
 */
package com.sollevel.constants;

public enum EnumWifiNetworkState {
    UNKNOWN,
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    SUSPENDED;
}
