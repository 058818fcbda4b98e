/*
 * Extends the base notification with optional GIS data that travels alongside the error or
 * response code: credentials, a redirection URL and a post-authentication flag. The name and
 * password are stored together in one inner object, so they are either both present or both
 * absent. GisAuthenticator fills these fields on login failure or success and then broadcasts the
 * notification.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * GisAuthNotification adds the NAI string and password accessors
 * to the AuthNotification.
 */
public class GisAuthNotification extends AuthNotification
{
    private class Credentials {
        final String naiString;
        final String password;
        Credentials(String naiString, String password)
        {
            this.naiString = naiString;
            this.password = password;
        }
    }
    /**
     * Stays null until setCreds is first called, so both credential getters return null until
     * then.
     */
    private Credentials creds = null;
    private String redirectionUrl;
    private boolean performPostAuthAmIOn = false;

    public GisAuthNotification(int errorCode)
    {
        super(errorCode);
    }

    public String getNAIString()
    {
        if(null != creds)
            return creds.naiString;
        return null;
    }

    public String getPassword()
    {
        if(null != creds)
            return creds.password;
        return null;
    }

    public String getRedirectionUrl()
    {
        return redirectionUrl;
    }

    public boolean isPerformPostAuthAmIOn()
    {
        return performPostAuthAmIOn;
    }

    public void setCreds(String naiString, String password)
    {
        // Only the first call takes effect; setCreds("a","b") followed by setCreds("c","d") still
        // returns "a" and "b".
        if(null == creds)
            creds = new Credentials(naiString, password);
    }

    public void setPerformPostAuthAmIOn(boolean performPostAuthAmIOn)
    {
        this.performPostAuthAmIOn = performPostAuthAmIOn;
    }

    public void setRedirectionUrl(String redirectionUrl)
    {
        this.redirectionUrl = redirectionUrl;
    }
}
