/*
 * Describes a location request: the fastest and normal intervals and a single-update flag come
 * from the constructor, and a force-update flag can be changed afterwards.
 */
package com.sollevel.events;

public class OMLocationRequestEvent extends OMEvent
{
    private int fastestInterval;
    private int interval;
    private float displacement;
    private boolean monoUpdate;
    /**
     * Starts false and is the only field with a setter, so it can change after the event is built.
     */
    private boolean forceUpdate = false;

    public OMLocationRequestEvent(int fastestInterval , int interval, boolean monoUpdate) {
        this.fastestInterval = fastestInterval;
        this.interval = interval;
        this.monoUpdate = monoUpdate;
    }

    public float getDisplacement() {
        return displacement;
    }

    public int getFastestInterval() {
        return fastestInterval;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isMonoUpate() {
        return monoUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
