package com.sollevel.auth.cg.states;

import accumulator.LeafAccumulator;
import com.sollevel.auth.cg.data.CGResultsRequest;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.payload.PollPayload;
import com.sollevel.auth.gis.state.CaptchaPollingState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

/**
 * This state polls for the captcha result and continues
 * to poll for response if necessary.
 * If polling fails, times out or succeeds, the state generates
 * either a failed event or a successful event.
 */
public class CGCaptchaPollingState extends CaptchaPollingState
{
    int retryLimit;
    String resultsUrl;
    /**
     * Separate from the inherited redirectCount: this counts response code 50 (go to the next
     * captcha) within this state, while redirectCount counts HTTP redirects. CGAuthenticator's
     * login resets it, so the limit holds for each login.
     */
    public int captchaRedirectCount = 0;

    public CGCaptchaPollingState(final StateMachine stateMachine)
    {
        super("CGCaptchaPollingState: ", stateMachine);
    }
    
    /**
     * Process the information from the CGMessage
     *
     * @param  CGMessage  the interpreted gateway message
     */
    void processCaptchaInfo(final PreLoginMessage CGMessage)
    {
        ConnectionLog.logDiagInfoEx(ownerName, displayName, "processCaptchaInfo: " + CGMessage.toString());
        super.addLeafAccumulator(new LeafAccumulator("GISMessage",
                CGMessage.toString()));

        final int messageType = CGMessage.getMessageType();
        final int responseCode = CGMessage.getResponseCode();
        int errorCode = 0;

        // Only message type 201 is a polling result; any other type ends polling with 20001.
        if (messageType != 201)
        {
            ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Failed: unhandled messageType= ",
                    messageType, " reponseCode=", responseCode);
            errorCode = 20001;
        }
        else
        {
            switch(responseCode)
            {
                case 50:
                {
                    // Code 50 counts as captcha success, allowed three times; the fourth fails
                    // with 20001 to break a loop of gateway redirects.
                    captchaRedirectCount++;
                    if (captchaRedirectCount > 3)
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, displayName, "Exceeded captcha redirects");
                        super.addLeafAccumulator(new LeafAccumulator("DiagMessage",
                                "Exceeded captcha redirects, maybe due to malfunctioned gateway response"));
                        errorCode = 20001;
                    }
                    else
                    {
                        StateMachineEvent evt = new CaptchaSuccessEvt();
                        evt.setAccumulator(accumulator);
                        super.postEvent(evt);
                        return;
                    }
                    break;
                }
                case 100:
                {
		            ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha!!! Login Failed");   
                    // Login failed: ends polling and reports the failure.
                    errorCode = 20001;
                    break;
                }
                case 102:
                {
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
                    errorCode = 17102;
                    break;
                }
                case 105:
                {
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Failed: Server Disabled response code (105)");
                    errorCode = 17105;
                    break;
                }
                case 201:
                {
                    // Pending: wait the delay the gateway gives before deciding whether to poll
                    // again.
                    handleDelay(CGMessage.getDelay(), 4);
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Authentication: Pending");
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Retry Count = " + CGMessage.getPreLoginRetryCount());
                    // A retry limit of 0, such as from a null message, fails on the first pending
                    // reply.
                    if (CGMessage.getPreLoginRetryCount() >= retryLimit)
                    {
                        ConnectionLog.logDiagInfoEx(ownerName, displayName, "Exceeded captcha max retry limit");
                        //generating a waring message here as CG login most probably was rejected by the gateway
                        if (getCaptchaPollCount()==1) 
                        {
                        	ConnectionLog.logDiagInfoEx(ownerName, displayName, "gateway has rejected the login attempt");
                        }
                        super.addLeafAccumulator(new LeafAccumulator("DiagMessage",
                                "Exceeded captcha max retry limit"));
                        errorCode = 20003;
                    }
                    else
                    {
                    	// Caps polling at 60 rounds; after that it reports timeout 20002 even if
                    	// the state timer has not fired.
                    	if (getCaptchaPollCount() < 60)
                    	{
                        // if it is the first pending response, the process is just
                        // initiated.  do not continue polling.
                        if (getCaptchaPollCount() != 0)
                            super.continuePolling(resultsUrl);
                        return;
	                    } 
                    	ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha timed-out");
						super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "Captcha timed-out"));
						errorCode = 20002;                    	
                    	
                    }
                    break;
                }
                default:
                {
                    ConnectionLog.logDiagInfoEx(ownerName, displayName, "Captcha Failed: unhandled reponseCode", responseCode);
                    errorCode = 20001;
                }
            }
        }

        // Reached only by the break paths; every success or continue path returns earlier.
        notifyCaptchaFailure(errorCode);
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLog.i(ownerName, displayName, "Timeout during captcha polling state");

        notifyCaptchaFailure(20002);
    }

    /**
     * Process the response from the Gateway and see if a redirect is sent.
     * If it is, continue.  Otherwise invoke processCaptchaInfo.
     *
     * @param  response  the response from the Gateway
     */
    @Override
    protected void processHttpResponse(final HttpResponse response)
    {
        String responseBody = response.getResponseBody();
        
        ConnectionLog.i(ownerName, displayName, "AP/Gateway response: ",
                CoreUtil.getLogFilteredString(responseBody, 1));

        GisUtil gisUtil = new GisUtil(ownerName);

        PreLoginMessage CGMessage = gisUtil.getCGInfo(responseBody);

        if (CGMessage == null)
        {
            int errorCode = 17302; 
            // Up to 6 responses without CG tags are followed as redirects; the 7th fails with
            // 17502. Without a redirect URL the failure is 17302.
            if ( ++redirectCount > 6)
            {
                errorCode = 17502;
                ConnectionLog.logDiagInfo(ownerName, displayName, 
                    "GIS failure, redirect count exceeded while polling for Captcha result!!!");
            }
            else
            {               
	            // If we don't find the CG-Authenticated tag in the response, it may be that
	            // the response contains a redirect. Check for one; the redirected URL should
	            // produce it.
	            ConnectionLog.i(ownerName, displayName, "Captcha tags not found, looking for redirect/metarefresh URL");
	            String newURL = gisUtil.getRedirectURL(response);
	            if (!StringUtils.isNullOrEmpty(newURL))
	            {
	                // continue next polling
	                super.continuePolling(newURL);
	                return;
	            }
	            
	            ConnectionLog.i(ownerName, displayName, "Protocol error, no redirect or metarefresh URL found");
            }

            notifyCaptchaFailure(errorCode);
        }
        else
        {
            // Continue on, a CG tag was found.  Now validate the information.
            processCaptchaInfo(CGMessage);
        }
    }
    
    @Override
    protected void startPolling(final PollPayload payload)
    {
        // The payload must be a CGResultsRequest; retryLimit and resultsUrl are read before the
        // base class starts polling, because response handling needs them.
        final CGResultsRequest resultsPayLoad = (CGResultsRequest)payload;
        retryLimit = resultsPayLoad.getPreLoginRetryLimit();
        resultsUrl = resultsPayLoad.getPreLoginResultsURL();
        super.startPolling(payload);
    }
}
