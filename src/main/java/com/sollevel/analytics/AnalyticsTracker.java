package com.sollevel.analytics;

import java.util.Map;

/**
 * Where the analytics helpers send their events and custom dimensions; the host that creates the
 * helpers hands one in.
 */
public interface AnalyticsTracker
{
    void sendEvent(String category, String action, String label, long value);

    void sendCustomDimension(int index, String value);

    /**
     * Sends several dimensions at once; each key is a dimension index, as in
     * sendCustomDimension(int, String).
     */
    void sendCustomDimension(Map<Integer, String> dimensions);

    void sendCustomDimensionWithEvent(int index, String value, String category, String action, String label, long eventValue);
}
