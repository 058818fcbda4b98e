/*
 * Wraps one RecentConnectionRecord given to the constructor; the getter returns that same object,
 * so changes to it are seen by every holder.
 */
package com.sollevel.events;

import com.sollevel.data.RecentConnectionRecord;

public class OMRecentConnectionHistoryEvent extends OMEvent {
    private RecentConnectionRecord connectionRecord;

    public OMRecentConnectionHistoryEvent(RecentConnectionRecord connectionRecord) {
        this.connectionRecord = connectionRecord;
    }

    public RecentConnectionRecord getConnectionRecord() {
        return connectionRecord;
    }
}
