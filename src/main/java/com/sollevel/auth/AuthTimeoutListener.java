package com.sollevel.auth;

/**
 * Called from the AuthTimer thread, not the caller's thread.
 */
public interface AuthTimeoutListener
{
    /**
     * notify timeout listeners about timeout event
     */
    public void onAuthTimeout();
}
