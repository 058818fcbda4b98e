/*
 * Extends AuthNotification, passing the integer error code unchanged to its constructor and adding
 * no behavior.
 */
package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

public class FHISAuthNotification extends AuthNotification {

    public FHISAuthNotification(int error)
    {
        super(error);
    }
}
