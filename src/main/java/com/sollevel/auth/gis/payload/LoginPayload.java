/*
 * Carries the inputs for one GIS login: the login URL, originating server, TLS protocol list and a
 * flag for whether non-https login is allowed, all set at construction. Credentials and the retry
 * flag are filled in later through setters, so they stay null or false until setUserCreds and
 * setAuthRetry are called. AuthenticateState reads all of these when it builds and sends the login
 * POST.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.Payload;

public class LoginPayload extends Payload
{
    /**
     * Read by AuthenticateState to decide whether a quick invalid-credentials failure may be
     * retried once.
     */
    private boolean authRetry;
    private final String loginURL;
    private final String originatingServer;

    private String username;
    private String password;
    private boolean dynPassword;
    /**
     * When true, login proceeds even when the login URL is not https.
     */
    private final boolean allowedInSecureLogin;
    private String[] tlsProtocols;

    public LoginPayload(String originatingServer, String loginURL, String amIOn, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.originatingServer = originatingServer;
        this.loginURL = loginURL;
        this.tlsProtocols = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public boolean getAllowedInSecureLogin()
    {
        return allowedInSecureLogin;
    }

    public boolean getAuthRetry()
    {
        return authRetry;
    }

    public String getLoginURL()
    {
        return loginURL;
    }

    public String getOriginatingServer()
    {
        return originatingServer;
    }

    public String getPassword()
    {
        return password;
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }

    public String getUsername()
    {
        return username;
    }

    public boolean hasDynPassword()
    {
        return dynPassword;
    }

    public void setAuthRetry(boolean authRetry)
    {
        this.authRetry = authRetry;
    }

    /**
     * Sets all three credential fields together, so a later call replaces any earlier username,
     * password or dynamic-password flag.
     */
    public void setUserCreds(String username, String password, boolean hasDynamicPassword)
    {
        this.username = username;
        this.password = password;
        this.dynPassword = hasDynamicPassword;
    }
}
