/*
 * Event class that exposes an email address through a getter.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaEmailAddressProvidedEvent extends OMEvent {

    private String emailAddress;
    
    public String getEmailAddress() {
        return emailAddress;
    }
}
