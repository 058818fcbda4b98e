/*
 * Carries the logout URL and the TLS protocol list to use for the logout request; both are fixed
 * at construction.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class LogoutPayload extends Payload
{
    private final String logoutUrl;
    private final String[] tlsProtocols;

    public LogoutPayload(String logoutUrl, String[] tlsProtocols)
    {
        this.logoutUrl = logoutUrl;
        this.tlsProtocols = tlsProtocols;
    }

    public String getLogoutUrl()
    {
        return logoutUrl;
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }
}
