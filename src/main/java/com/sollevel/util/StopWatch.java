package com.sollevel.util;

import android.os.SystemClock;

/**
 * Measures the time between start() and stop(); while running, up to now.
 */
public class StopWatch
{
    private long startTime;
    private long stopTime;
    private boolean running;

    public void start()
    {
        // elapsedRealtime counts through deep sleep and ignores wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
        running = true;
    }

    public void stop()
    {
        stopTime = SystemClock.elapsedRealtime();
        running = false;
    }

    public long getElapsedTime()
    {
        // Before any start() both times are 0, so the result is 0.
        return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }

    public long getElapsedTimeSecs()
    {
        return getElapsedTime() / 1000;
    }
}
