package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthService;

/**
 * Marker type that ties Ixvirio authenticators to AuthService without adding any methods.
 */
public interface DSAuthenticatorApi extends AuthService
{
}
