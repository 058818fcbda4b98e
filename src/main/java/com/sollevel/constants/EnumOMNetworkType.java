/*
 * Network type constants Undefined, WIFI and MDS; Undefined has ordinal zero.
 */
package com.sollevel.constants;

public enum EnumOMNetworkType {
	Undefined,
    WIFI,
    MDS
}
