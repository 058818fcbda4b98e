/*
 * Three location priority constants trading accuracy against power, with no data.
 */
package com.sollevel.constants;

public enum EnumLocationPriority {
    PRIORITY_HIGH_ACCURACY,
    PRIORITY_BALANCED_POWER_ACCURACY,
    PRORITY_NO_POWER
}
