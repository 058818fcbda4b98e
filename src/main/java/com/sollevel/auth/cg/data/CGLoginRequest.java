/*
 * Wraps a PreLoginMessage as a CaptchaPayload keyed by its prelogin URL, keeping the message for
 * the launch state.
 */
package com.sollevel.auth.cg.data;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class CGLoginRequest extends CaptchaPayload
{
    private final PreLoginMessage cgMessage;

    public CGLoginRequest(final PreLoginMessage CGMessage)
    {
        // A null message fails here with NullPointerException.
        super(CGMessage.getPreLoginUrl());
        cgMessage = CGMessage;
    }

    public final PreLoginMessage getCGMessage()
    {
        return cgMessage;
    }
}
