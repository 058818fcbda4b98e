/*
 * Holds the outcome of a login as an optional HTTP response plus an AmIOn entry list, with no
 * setters; any part a constructor does not take stays null.
 */
package com.sollevel.auth;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Result of a login, holding:
 * 1) The response payload result (if present)
 * 2) The amIOn list
 *
 */
public class AuthResult
{
    private HttpResponse response;
    private ArrayList<AmIOnEntry> amIOnList;
    
    public AuthResult()
    {
    }
    
    public AuthResult(HttpResponse response, ArrayList<AmIOnEntry> amIOnList)
    {
        this.response = response;
        this.amIOnList = amIOnList;
    }

    /**
     * Leaves the response null, so getResponse callers must handle null.
     */
    public AuthResult(ArrayList<AmIOnEntry> amIOnList)
    {
        this.amIOnList = amIOnList;
    }
    
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    public HttpResponse getResponse()
    {
        return response;
    }
}
