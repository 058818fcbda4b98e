/*
 * WifiLinkEvent with a null name and network, built only by subclasses.
 */
package com.sollevel.conn.wlan.events;

public class LinkAuthenticateEvent extends WifiLinkEvent
{


    protected LinkAuthenticateEvent() {
        super(null, null);
    }

}
