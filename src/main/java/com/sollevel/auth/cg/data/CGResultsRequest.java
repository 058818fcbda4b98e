package com.sollevel.auth.cg.data;

import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.PollPayload;

/**
 * A CGResultsRequest contains the retry limit and the Results URL for
 * Captive Gateway CAPTCHA polling.
 * <p/>
 * See {@link com.sollevel.auth.cg.states.CGCaptchaPollingState}
 */
public class CGResultsRequest extends PollPayload
{
    /**
     * The getters below still guard against null, but the constructor has already dereferenced it,
     * so it is never null after construction.
     */
    private final PreLoginMessage cgMessage;

    public CGResultsRequest(final PreLoginMessage CGMessage)
    {
        super(CGMessage.getPreLoginResultsURL());
        cgMessage = CGMessage;
    }

    public String getPreLoginResultsURL()
    {
        if (cgMessage == null)
        {
            return null;
        }
        return cgMessage.getPreLoginResultsURL();
    }

    /**
     * Returns 0 with no message, so any retry count of 0 or more already meets the limit in the
     * polling state.
     */
    public int getPreLoginRetryLimit()
    {
        if (cgMessage == null)
        {
            return 0;
        }
        return cgMessage.getPreLoginRetryLimit();
    }
}
