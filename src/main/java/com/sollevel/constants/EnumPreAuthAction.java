/*
 * Two actions taken before authentication, DISCONNECT or ASSOCIATE, as plain constants.
 */
package com.sollevel.constants;

public enum EnumPreAuthAction {
    DISCONNECT,
    ASSOCIATE
}
