/*
 * Three connection states, CONNECTED, ONLINE and DISCONNECTED, with no attached data.
 */
package com.sollevel.constants;

public enum EnumConnectionState {
    CONNECTED,
    ONLINE,
    DISCONNECTED;
}
