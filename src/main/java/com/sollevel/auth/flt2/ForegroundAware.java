/*
 * Callback that passes the visibility-listener, foreground and user-initiated flags to an
 * implementer.
 */
package com.sollevel.auth.flt2;

public interface ForegroundAware
{
    void setForegroundInfo(boolean listenerRegistered, boolean foreground, boolean userInitiated);
}
