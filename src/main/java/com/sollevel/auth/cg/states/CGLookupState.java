package com.sollevel.auth.cg.states;

import accumulator.LeafAccumulator;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.message.PreLoginMessage;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;

/**
 * This state looks for Captive Gateway information.
 */
public class CGLookupState extends LookupState
{
    public CGLookupState(final StateMachine stateMachine)
    {
        super("CGLookupState", stateMachine);
    }

    /**
     * Displays Captive Gateway parameters.  Post events if want to
     * launch Captcha page.
     */
    protected void processCGMessage(final PreLoginMessage message)
    {
        ConnectionLog.i(ownerName, String.format("Parsed info: %s", message.toString()));
        super.addLeafAccumulator(new LeafAccumulator("GISMessage",
                message.toString()));
        super.addLeafAccumulator(new LeafAccumulator("CaptchaURL",
                message.getPreLoginUrl()));

        StateMachineEvent evt;
        final int messageType = message.getMessageType();
        final int responseCode = message.getResponseCode();
        int errorCode = 20001;

        // Lookup only handles message type 200; any other type fails with 20001.
        if (messageType != 200)
        {
            ConnectionLog.e(ownerName, "encountered unhandled messageType= ",
                    messageType, " and responseCode=", responseCode);

            notifyLookupFailure(errorCode);
            return;
        }

        switch(responseCode)
        {
            // 201 means a captcha is required. Without a page URL there is nothing to launch, so
            // it fails with 17309.
            case 201:
            {
                if (!StringUtils.isNullOrEmpty(message.getPreLoginUrl()))
                {
                    evt = new CGCaptchaLaunchEvt(message);
                    evt.setAccumulator(accumulator);
                    super.postEvent(evt);
                }
                else
                {
                    errorCode = 17309;
                    notifyLookupFailure(errorCode);
                }
                break;
            }
            // Other response codes neither post an event nor report failure, so the state stays
            // put until something else moves it.
            default:
            {   
                break;
            }
        }
            
    }

    /**
     * Parse the response from the HTTP response
     */
    @Override
    protected void processHttpResponse(final HttpResponse response)
    {
        String responseBody = response.getResponseBody();

        ConnectionLog.i(ownerName, "AP/Gateway response: ",
                CoreUtil.getLogFilteredString(responseBody, 1));

        addGisResponseDataToLoginInfoAccumulator("lookup", response);

        //
        // First, parse the Captive gateway information.
        // This info may or may not be present in the response here.  If it is not present, then
        // proceeed with the rest of the base lookup processing.
        //
        GisUtil gisUtil = new GisUtil(ownerName);
        PreLoginMessage CGMessage = gisUtil.getCGInfo(responseBody);
        
        // When CG info is present, base lookup processing is skipped entirely, including its
        // redirect handling.
        if (CGMessage != null)
        {
            processCGMessage(CGMessage); 
            return;
        }

        //Next, we look for the regular redirect info
        super.processHttpResponse(response);
        return;
    }
}
