/*
 * Authentication state that clears the WebView cookie store before the base authentication entry
 * runs, and intercepts the GIS reply that asks for a captcha. A message of type 120 with response
 * 201 that carries a redirection URL becomes a GCCaptchaLaunchEvt, which the authenticator's table
 * maps to the captcha launch state. Other messages go to the base handling.
 */
package com.sollevel.auth.gcauth.state;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtils;
import accumulator.LeafAccumulator;

public class GCAuthenticateState extends AuthenticateState {

    public GCAuthenticateState(StateMachine fsm) {
        super("GCAuthenticateState", fsm);
    }
    
    @Override
	public void onEnter() {
        // Runs before super.onEnter, so the base entry work sees the prepared cookie store.
        setupCookie();
		super.onEnter();		
	}
    
    @Override
    /**
     * Overrides the default processGISInfo method to handle
     * Captcha as needed.
     */
    protected void processGISInfo(GisMessage gisInfo) {
        ConnectionLog.logDiagInfoEx(ownerName, 
                   "processGISInfo started with GIS Message: "+ gisInfo.toString());
        int messageType = gisInfo.getMessageType();
        int responseCode = gisInfo.getResponseCode();
        if (messageType == 120 && responseCode == 201) {
            super.handleDelay(gisInfo.getDelay());
            super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisInfo.toString()));
            super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", gisInfo.getRedirectionURL()));
            // With a redirection URL, the captcha launch event is posted and the return skips base
            // processing. Without one, failure 17309 is reported and the message still falls
            // through to super.processGISInfo below.
            if (!StringUtils.isNullOrEmpty(gisInfo.getRedirectionURL())) {
                StateMachineEvent evt = new GCCaptchaLaunchEvt(gisInfo);
                evt.setAccumulator(accumulator);
                super.postEvent(evt);
                return;
            }
            this.notifyAuthFailure(17309, false);
        } 
        super.processGISInfo(gisInfo);
    }

    /**
     * Sets up the cookies for the login URL
     */
    protected void setupCookie() {
        // Throws ClassCastException unless the state's payload is a LoginPayload.
        LoginPayload payload = (LoginPayload) getPayload();
        String loginURL = payload.getLoginURL();
        
        CookieSyncManager.createInstance(appContext).sync();
        CookieManager cm = CookieManager.getInstance();
        
        cm.setAcceptCookie(true);
        cm.removeAllCookie();
        cm.setCookie(loginURL, cm.getCookie(loginURL));
    }

}
