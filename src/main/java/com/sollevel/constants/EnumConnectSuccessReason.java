/*
 * Reasons a connection counts as successful, as three plain constants without data.
 */
package com.sollevel.constants;

public enum EnumConnectSuccessReason {
    WALLED_GARDEN,
    AM_I_ON,
    LOGIN_SUCCESS;       
}
