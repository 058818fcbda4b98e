package com.mixpanel.android.util;

/**
 * Implementations report whether Mixpanel is currently in offline mode.
 */
public interface OfflineChecker {
	
	/**
	 * Returns true if Mixpanel is in offline mode or false otherwise.
	 * @return boolean indicating if Mixpanel is in offline mode or not
	 */
	public boolean isOffline();

}
