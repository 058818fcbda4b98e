package com.sollevel.util;

import com.sollevel.constants.EnumActivityType;

/**
 * One activity the activity recognition reported, with its confidence (0-100). The type is given
 * as the Play services code and read as an EnumActivityType.
 */
public class DetectedActivity {

    /**
     * Kept as the raw Play services code and mapped only when read.
     */
    private final int type;
    private final int confidence;

    /**
     * The confidence is stored without a range check.
     */
    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public EnumActivityType getActivityType() {
        // Codes not listed here, including the Play services UNKNOWN code and any unrecognised
        // value, map to UNKNOWN.
        switch (type) {
            case com.google.android.gms.location.DetectedActivity.IN_VEHICLE:
                return EnumActivityType.IN_VEHICLE;
            case com.google.android.gms.location.DetectedActivity.ON_BICYCLE:
                return EnumActivityType.ON_BICYCLE;
            case com.google.android.gms.location.DetectedActivity.ON_FOOT:
                return EnumActivityType.ON_FOOT;
            case com.google.android.gms.location.DetectedActivity.STILL:
                return EnumActivityType.STILL;
            case com.google.android.gms.location.DetectedActivity.TILTING:
                return EnumActivityType.TILTING;
            case com.google.android.gms.location.DetectedActivity.WALKING:
                return EnumActivityType.WALKING;
            case com.google.android.gms.location.DetectedActivity.RUNNING:
                return EnumActivityType.RUNNING;
            default:
                return EnumActivityType.UNKNOWN;
        }
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        // Prints the mapped type, so an unlisted code shows as UNKNOWN rather than its number.
        return "DetectedActivity [type=" + getActivityType() + ", confidence=" + confidence + "]";
    }
}
