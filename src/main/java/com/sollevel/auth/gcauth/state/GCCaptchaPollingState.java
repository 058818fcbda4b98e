package com.sollevel.auth.gcauth.state;

import accumulator.LeafAccumulator;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gis.message.CaptchaMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.auth.gis.state.CaptchaPollingState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

/**
 * Polls the captcha page until it reports success, failure, too many retries, redirect limit, or
 * the 300 timeout.
 */
public class GCCaptchaPollingState extends CaptchaPollingState {

    protected String loginResultsUrl;
    protected int captchaRetryCount;

    public GCCaptchaPollingState(StateMachine fsm) {
        super("GCCaptchaPollingState: ", fsm);
    }
    
    @Override
    protected void continuePolling(String url) {
        super.continuePolling(url);
    }
    
    @Override
    public void onEnter() {
        if(getPayload() != null && getPayload() instanceof PollPayload) {
            PollPayload payload = (PollPayload) getPayload();
            // Seed the poll URL before the base onEnter, which may start polling with it.
            loginResultsUrl = payload.getPollURL();
        }
        super.onEnter();
        // Set after super.onEnter so the base entry cannot overwrite these values.
        amIOnEnabled = true;
        captchaRetryCount = 0;
    }
    
    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLog.i(ownerName, new Object[]{displayName, "Captcha timeout"});
        // 20002 is mapped to a Timeout captcha state by the authenticator.
        this.notifyCaptchaFailure(20002);
    }
    
    @Override
    /**
     * Parses the response from the gateway and determines 
     * either continue retrieving auth results from the login url or
     * get captcha response code if the retrieval was successful
     * @param response the gateway response
     */
    protected void processHttpResponse(HttpResponse response) {
        String resBody = response.getResponseBody();
        
        ConnectionLog.i(ownerName, new Object[]{displayName, "AP/Gateway response: ", CoreUtil.getLogFilteredString(resBody, 1)});
        
        GisUtil gisUtil = new GisUtil(ownerName);
        CaptchaMessage gcInfo = gisUtil.getGCInfo(resBody);
        if (gcInfo == null) {
            // Pre-increment: the seventh page without captcha tags fails with 17502; six redirects
            // are followed.
            if (++redirectCount > 6) {
                ConnectionLog.logDiagInfo(ownerName, displayName, "GIS failure, redirect count exceeded while polling for Captcha result!!!");   
                this.notifyCaptchaFailure(17502);
                return;
            }
            ConnectionLog.i(ownerName, new Object[]{displayName, "GIS/Captcha lookup tags not found, looking for redirect URL"});
            String redirectUrl = gisUtil.getRedirectURL(response);
            if (!StringUtils.isNullOrEmpty(redirectUrl)) {
                // Later polls continue from the redirect target.
                loginResultsUrl = redirectUrl;
                continuePolling(redirectUrl);
                return;
            } else {
                ConnectionLog.logDiagInfoEx(ownerName, displayName, "Protocol error, no redirect or metarefresh URL found"); 
                this.notifyCaptchaFailure(17302);
                return;
            }
        }
        // Only reached when the captcha tags were parsed.
        processCaptchaResponse(gcInfo);
    }
    
    /**
     * Goes through the Captcha response and determines what to do 
     * next based on the response/message type received.
     * This includes:
     * -Posting a captcha success event to proceed with authentication
     * -Continuing to poll the captcha state to wait for a result
     * @param captchaMessage the captcha message from the gateway
     */
    private void processCaptchaResponse(CaptchaMessage captchaMessage) {
        boolean captchaComplete = false, loginComplete = false;
        ConnectionLog.i(ownerName, new Object[]{displayName, captchaMessage.toString()});
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", captchaMessage.toString()));
        
        int messageType = captchaMessage.getMessageType();
        int responseCode = captchaMessage.getResponseCode();
        int captchaMessageType = captchaMessage.getCaptchaMessageType();
        int captchaResponseCode = captchaMessage.getCaptchaResponseCode();
        
        // Handle the case where we have reached the end of Captcha polling
        if (messageType == 140
                && (responseCode == 50 || responseCode == 100)) {
            if(captchaMessage.getLoginResultsURL() != null) {
                // Update the Login URL for future processing
                loginResultsUrl = captchaMessage.getLoginResultsURL();
            }
            // Proceed with auth polling
            loginComplete = true;
        // Handle the case where we are still in the middle of Captcha polling
        } else {
            // Only captcha type 140 is interpreted; other types just keep polling.
            if(captchaMessageType == 140) {
                switch (captchaResponseCode) {
                // Handle Captcha polling success
                case 50:
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha validation successful, will proceed with authentication polling.");
                    captchaComplete = true;
                    break;
                case 100:
                    // A failed captcha attempt keeps polling; the sixteenth failure ends with
                    // 20003.
                    ++captchaRetryCount;
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Failed. Retry Count = " + captchaRetryCount);
                    if (captchaRetryCount > 15) {
                        ConnectionLog.logDiagInfoEx(ownerName, "Max number of captcha attempts exceeded");
                        this.notifyCaptchaFailure(20003);
                        return;
                    }
                    break;
                // Placed before 102 and 255 but switch matching is by value, so those cases still
                // apply.
                default:
                    // We are still polling for captcha success... do nothing
                    ConnectionLog.i(ownerName, new Object[]{displayName,
                            String.format("captcha polling: got captchaResponseCode=%d", captchaResponseCode)});
                    break;
                // Handle Captcha polling failure status possibilities
                case 102:
                    ConnectionLog.e(ownerName, displayName,
                            String.format("Capthca failed with response code: %d", captchaResponseCode));
                    this.notifyCaptchaFailure(17102);
                    return;
                case 255:
                    ConnectionLog.e(ownerName, displayName,
                            String.format("Capthca failed with response code: %d", captchaResponseCode));
                    this.notifyCaptchaFailure(17255);
                    return;
                }
            } else {
                ConnectionLog.i(ownerName, new Object[]{displayName,
                        String.format("captcha polling: got captchaMessageType=%d captchaResponseCode=%d",
                            captchaMessageType, captchaResponseCode)});
            }
            // If none of the error conditions have occurred, schedule another timer for our next poll
            handleDelay(captchaMessage.getDelay(), 4);
            // make sure polling continues from the highest level URL in this message
            if(captchaMessage.getLoginResultsURL() != null) {
                // Update the Login URL for future processing
                loginResultsUrl = captchaMessage.getLoginResultsURL();
            }
        }
        // Login completion wins over captcha completion; only the former carries the message
        // onward.
        if (loginComplete) {
            GCCaptchaSuccessEvt evt = new GCCaptchaSuccessEvt(loginResultsUrl);
            evt.setAccumulator(accumulator);
            evt.setGISMessage(captchaMessage);
            super.postEvent(evt);
        } else if (captchaComplete) {
            GCCaptchaSuccessEvt evt = new GCCaptchaSuccessEvt(loginResultsUrl);
            evt.setAccumulator(accumulator);
            super.postEvent(evt);
        } else {
            continuePolling(loginResultsUrl);
        }
    }

}
