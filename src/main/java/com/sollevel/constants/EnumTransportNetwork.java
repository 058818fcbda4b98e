/*
 * Transport network constants: NONE, Wi-Fi or cellular, with no attached data.
 */
package com.sollevel.constants;

public enum EnumTransportNetwork {
    NONE,
    TRANSPORT_NETWORK_WIFI, 
    TRANSPORT_NETWORK_CELLULAR
}
