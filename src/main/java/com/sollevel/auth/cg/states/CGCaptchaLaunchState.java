/*
 * On entry, reads the CGLoginRequest payload and posts a CGCaptchaPollEvt carrying its
 * PreLoginMessage and this state's accumulator; CGAuthenticator maps that event from this state to
 * the polling state.
 */
package com.sollevel.auth.cg.states;

import com.sollevel.auth.cg.data.CGLoginRequest;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.state.NamedAuthState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class CGCaptchaLaunchState extends NamedAuthState
{
    public CGCaptchaLaunchState(final StateMachine stateMachine)
    {
        super("CGCaptchaLaunchState: ", stateMachine);
    }

    /**
     * Initiates polling for Gateway captcha HTML page
     */
    protected void initiateCaptchaPolling()
    {
        // The cast requires a CGLoginRequest payload; any other type throws ClassCastException.
        CGLoginRequest loginRequest = (CGLoginRequest)getPayload();
        PreLoginMessage preLoginMsg = loginRequest.getCGMessage();

        StateMachineEvent evt = new CGCaptchaPollEvt(preLoginMsg);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        // Base entry runs before the event is posted.
        super.onEnter();
        initiateCaptchaPolling();
    }
}
