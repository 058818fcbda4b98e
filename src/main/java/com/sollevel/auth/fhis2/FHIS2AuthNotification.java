/*
 * Auth notification that only passes its response code to AuthNotification.
 */
package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthNotification;

public class FHIS2AuthNotification extends AuthNotification
{
    public FHIS2AuthNotification(int responseCode)
    {
        super(responseCode);
    }
}
