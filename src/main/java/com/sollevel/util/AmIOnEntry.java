package com.sollevel.util;

/**
 * One connectivity ("Am I on") test: the URL to fetch, the substring that the
 * response body holds when the Internet is reachable, and the User-Agent to send.
 */
public class AmIOnEntry
{
    private final String url;
    private final String response;
    private final String userAgent;

    /**
     * Stored as given, with no check for null or empty values, so callers must supply the URL and
     * the expected text.
     */
    public AmIOnEntry(String url, String response, String userAgent)
    {
        this.url = url;
        this.response = response;
        this.userAgent = userAgent;
    }

    public String getUrl()
    {
        return url;
    }

    public String getResponse()
    {
        return response;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
}
