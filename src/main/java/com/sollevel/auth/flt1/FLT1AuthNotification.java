/*
 * Carries the connect status code that FLT1Authenticator broadcasts after authentication.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

public class FLT1AuthNotification extends AuthNotification
{
    public FLT1AuthNotification(int connectStatus)
    {
        super(connectStatus);
    }
}
