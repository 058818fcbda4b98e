/*
 * Callback interface with one method, refreshProfile, taking no arguments.
 */
package de.pelrenor.hotspotflat.e;

public interface ProfileRefreshListener {
    void refreshProfile();
}
