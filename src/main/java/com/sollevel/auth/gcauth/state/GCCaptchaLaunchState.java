/*
 * On entry, the captcha launch state immediately posts a GCCaptchaPollEvt built from the GIS
 * message in its GCLaunchPayload. The authenticator's table maps that event to the captcha polling
 * state.
 */
package com.sollevel.auth.gcauth.state;

import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gcauth.payload.GCLaunchPayload;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.state.NamedAuthState;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

public class GCCaptchaLaunchState extends NamedAuthState {
    
    public GCCaptchaLaunchState(StateMachine fsm) {
        super("GCCaptchaLaunchState: ", fsm);
    }
    
    /**
     * Send a CaptchaPoll event to kick off polling since the captcha has now launched
     */
    protected void initiateCaptchaPolling() {
        // Requires a GCLaunchPayload, or the cast throws.
        GCLaunchPayload payload = (GCLaunchPayload) getPayload();
        GisMessage gisInfo = payload.getGisInfo();
        StateMachineEvent evt = new GCCaptchaPollEvt(gisInfo);
        // Hands this state's accumulator to the event so it travels with the transition.
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }
    
    @Override
    public void onEnter() {
        super.onEnter();
        initiateCaptchaPolling();
    }
    
}
