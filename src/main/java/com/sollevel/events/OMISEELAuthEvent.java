package com.sollevel.events;

/**
 * Result of an ISEEL authentication: the NAI and password that were used, and whether the login
 * succeeded. ISEELAccessHelper keeps the NAI of a failed login for a later recheck.
 */
public class OMISEELAuthEvent extends OMEvent
{
    private String naiString;
    private String password;
    private boolean success;

    /**
     * Values are kept as given. The password travels with the event, so any subscriber to this
     * event type can read it.
     */
    public OMISEELAuthEvent(String naiString, String password, boolean success)
    {
        this.naiString = naiString;
        this.password = password;
        this.success = success;
    }

    public String getNaiString()
    {
        return naiString;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
