/*
 * Marker interface that adds no members of its own to GisAuthenticatorApi.
 */
package com.sollevel.auth;

import com.sollevel.auth.gis.GisAuthenticatorApi;

public interface AuthGisSession extends GisAuthenticatorApi
{
    
}
