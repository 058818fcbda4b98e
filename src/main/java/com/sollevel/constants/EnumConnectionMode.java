/*
 * Connection mode constants, with UNINITIALIZED first so its ordinal is zero.
 */
package com.sollevel.constants;

public enum EnumConnectionMode {
    UNINITIALIZED,
    OS_CONN,
    USER_CONN,
    AUTO_CONN,
    THEMIS_PROBE
}
