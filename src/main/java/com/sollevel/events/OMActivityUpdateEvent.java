/*
 * Carries one activity detection: the chosen DetectedActivity, a list of probable alternatives and
 * two time values, all set once in the constructor and read through getters.
 */
package com.sollevel.events;

import com.sollevel.util.DetectedActivity;

import java.util.List;

public class OMActivityUpdateEvent extends OMEvent {

    private DetectedActivity detectedActivity;
    /**
     * The list reference is stored as passed, not copied, so later changes by the sender show
     * through getProbableActivities.
     */
    private List<DetectedActivity> probableActivities;
    private long detectionTime;
    /**
     * A second time value kept alongside detectionTime; both are returned exactly as the sender
     * supplied them.
     */
    private long elapsedRealTimeMillis;
    public OMActivityUpdateEvent (DetectedActivity detectedActivity, List<DetectedActivity> probableActivities,
                                  long detectionTime, long elapsedRealTimeMillis)
    {
        this.detectedActivity = detectedActivity;
        this.probableActivities = probableActivities;
        this.detectionTime = detectionTime;
        this.elapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public DetectedActivity getDetectedActivity() {
        return detectedActivity;
    }

    public long getDetectionTime() {
        return detectionTime;
    }

    public long getElapsedRealTimeMillis() {
        return elapsedRealTimeMillis;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
