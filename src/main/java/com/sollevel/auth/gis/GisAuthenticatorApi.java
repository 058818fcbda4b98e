package com.sollevel.auth.gis;

import com.sollevel.auth.AuthService;

/**
 * API needed for the control of an external authentication state machine.
 */
public interface GisAuthenticatorApi extends AuthService
{
    /**
     * Returns the logoff URL recorded from the last successful authentication, or null before one
     * has happened.
     */
    String getLogOffURL();
}
