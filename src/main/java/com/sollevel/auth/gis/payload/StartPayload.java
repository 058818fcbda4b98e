/*
 * Carries the start data for the GIS flow: either an already received HTTP response or a start
 * URL, plus the amIOn result, the TLS protocol list and the non-https login permission. The first
 * constructor fills only the response, so getStartUrl returns null. The second fills only the URL,
 * so getHttpResonseData returns null. Readers must therefore check which of the two is present.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.Payload;

public class StartPayload extends Payload
{
    private HttpResponse httpResponse;
    private String startUrl;
    private final String amIOnResponse;
    private final boolean allowedInSecureLogin;
    private String[] tlsProtocols;

    /**
     * Use when the start page has already been fetched; startUrl stays null.
     */
    public StartPayload(HttpResponse httpResponse, String amIOnResult, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.httpResponse = httpResponse;
        this.amIOnResponse = amIOnResult;
        this.tlsProtocols = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    /**
     * Use when only the URL is known; httpResponse stays null.
     */
    public StartPayload(String startUrl, String amIOnResult, String[] tlsProtocols, boolean allowedInSecureLogin)
    {
        this.startUrl = startUrl;
        this.amIOnResponse = amIOnResult;
        this.tlsProtocols = tlsProtocols;
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    public boolean getAllowedInSecureLogin()
    {
        return allowedInSecureLogin;
    }

    public String getAmIOnresponse()
    {
        return amIOnResponse;
    }

    public HttpResponse getHttpResonseData()
    {
        return httpResponse;
    }

    public String getStartUrl()
    {
        return startUrl;
    }

    public String[] getTLSProtocols()
    {
        return tlsProtocols;
    }
}
