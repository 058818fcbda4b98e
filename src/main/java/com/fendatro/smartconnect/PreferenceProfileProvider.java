/*
 * Gives callers whichever preference profile is currently active, through one getter.
 */
package com.fendatro.smartconnect;

public interface PreferenceProfileProvider {
	public ISMCPreferenceProfile getActive();
}
