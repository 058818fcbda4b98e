/*
 * Activity type constants such as IN_VEHICLE, ON_FOOT and STILL, without any data.
 */
package com.sollevel.constants;

public enum EnumActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    UNKNOWN,
    TILTING,
    WALKING,
    RUNNING
}
