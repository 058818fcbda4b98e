/*
 * Notification that carries a PRP login's final status code.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthNotification;

public class PRPAuthNotification extends AuthNotification {

    PRPAuthNotification(int responseCode) {
        super(responseCode);
    }

}
