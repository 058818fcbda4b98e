/*
 * Authentication state entered after captcha success that finishes GIS authentication. On entry it
 * resets the base state. It then processes the GIS message handed over in its GCPollPayload, or
 * resumes polling at the payload's poll URL when there is none. Failures routed through
 * handleAuthFailure first post a CloseCaptchaEvent, which the authenticator turns into a
 * login-failure captcha notification for the connection manager.
 */
package com.sollevel.auth.gcauth.state;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.gcauth.payload.GCPollPayload;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

public class GCPollState extends AuthenticateState {

    public GCPollState(StateMachine fsm) {
        super("GCAuthPollState: ", fsm);
    }

    /**
     * call to continuePolling with the poll URL
     */
    private void resumePolling() {
        GCPollPayload payload = (GCPollPayload) getPayload();
        // Stores the URL in the base resultsUrl field before polling. Requires a GCPollPayload, or
        // the cast throws.
        resultsUrl = payload.getPollURL();
        super.continuePolling(resultsUrl);
    }

    @Override
    protected void handleAuthFailure(int errorCode) {
        super.postEvent(new CloseCaptchaEvent(CaptchaNotification.CaptchaState.CloseCaptchaLoginFail));
        super.handleAuthFailure(errorCode);
    }

    @Override
    public void onEnter() {
        super.reset();
        GisMessage gisInfo = null;
        if(getPayload() != null && getPayload() instanceof GCPollPayload) {
            GCPollPayload payload = (GCPollPayload) getPayload();
            gisInfo = payload.getGISMessage();
        }
        // If the captcha polling state passed on a GIS message, process it directly
        if (gisInfo != null) {
            ConnectionLog.i(ownerName, new Object[]{displayName, "Processing GISMessage from CaptchaPoll state"});
            super.processGISInfo(gisInfo);
        // Otherwise start polling with the poll URL from the payload
        } else {
            resumePolling();
        }
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.e(ownerName, displayName,
                "GIS authentication timeout occurred!");
        // Routes the timeout through handleAuthFailure, so failure 17504 also posts the captcha
        // close event.
        handleAuthFailure(17504);
    }
}
