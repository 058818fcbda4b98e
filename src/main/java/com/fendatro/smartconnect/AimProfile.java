package com.fendatro.smartconnect;

/**
 * Active interface monitoring settings of a preference profile (AIM WiFi or Cellular): the
 * interface counts as in use above these byte thresholds.
 */
public class AimProfile {
    private final boolean enabled;
    private final int outBytesThreshold;
    private final int inBytesThreshold;

    /**
     * Thresholds are byte counts, one for sending out and one for receiving in. They are stored as
     * given.
     */
    public AimProfile(boolean enabled, int outBytesThreshold, int inBytesThreshold) {
        this.enabled = enabled;
        this.outBytesThreshold = outBytesThreshold;
        this.inBytesThreshold = inBytesThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOutBytesThreshold() {
        return outBytesThreshold;
    }

    public int getInBytesThreshold() {
        return inBytesThreshold;
    }
}
