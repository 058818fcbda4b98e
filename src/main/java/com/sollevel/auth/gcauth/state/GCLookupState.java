/*
 * Lookup state that retries when the gateway answers with a 503 error and follows 302 redirects
 * that carry no GIS tags. The HTTP-level 503 path and the login-URL 503 path share one counter,
 * retryCount503, so together they allow at most maxRetries retries per entry. onEnter resets the
 * counter.
 */
package com.sollevel.auth.gcauth.state;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtils;

public class GCLookupState extends LookupState {

    protected int retryCount503;

    public GCLookupState(StateMachine fsm) {
        this("GCLookupState", fsm);
    }

    public GCLookupState(String name, StateMachine fsm) {
        super(name, fsm);
        retryCount503 = 0;
    }

    @Override
    protected boolean canHandle503Errors() {
        return true;
    }

    @Override
    protected void handle503Retry(HttpResponse response, String proxyUrl) {
        // Example: with maxRetries of 3, the first three 503s each wait via handleDelay(4) and
        // repeat the lookup at proxyUrl, and the fourth reports lookup failure 26011.
        if (retryCount503 < maxRetries) {
            retryCount503++;
            ConnectionLog.i(ownerName, new Object[]{displayName,
                    String.format("Attempt %d, URL : %s", retryCount503, proxyUrl)});
            handleDelay(4);
            continueLookup(proxyUrl);
        } else {
            ConnectionLog.i(ownerName, new Object[]{displayName, "Max retry attempts exceeded"});
            handleLookupFailed(response, 26011);
            return;
        }
    }

    @Override
    protected void handleNoGisTags(HttpResponse response) {
        // Only a 302 is handled here. It counts toward redirectCount and the lookup continues at
        // the redirect URL, or fails with 17302 when none is found. Other codes go to the base.
        if (response.getResponseCode() == 302) {
            ++redirectCount;
            String newProxyUrl = null;
            GisUtil util = new GisUtil(ownerName);
            newProxyUrl = util.getRedirectURL(response);
            if(newProxyUrl != null && !StringUtils.isNullOrEmpty(newProxyUrl)){
                super.continueLookup(newProxyUrl);
                return;
            }
            ConnectionLog.logDiagInfoEx(ownerName, "Error: 302 Location header not found");
            this.notifyLookupFailure(17302);
            return;
        }
        super.handleNoGisTags(response);
    }

    @Override
    public void onEnter() {
        retryCount503 = 0;
        super.onEnter();
    }

    @Override
    /**
     * Retries the lookup when the login URL reports a 503 error
     */
    protected void processFinalResponse(GisMessage gisInfo, HttpResponse response) {        
        String loginUrl = gisInfo.getLoginURL();
        ConnectionLog.i(ownerName, new Object[]{displayName, "loginURL = ", loginUrl});
        // A login URL containing the text Error 503 counts against the same retry budget. Once
        // that budget is spent, the case is only logged and the message goes on to base
        // processing.
        if(loginUrl != null && loginUrl.contains("Error 503")){
            if(retryCount503 < maxRetries) {
                retryCount503++;
                handleDelay(4);
                continueLookup(proxyUrl);
                return;
            } else {
                ConnectionLog.e(ownerName, "Max 503 attempts exceeded");
            }
        }
        super.processFinalResponse(gisInfo, response);
    }

    @Override
    protected boolean responseContains503(HttpResponse response) {
        // Guards against a null body, so a response without one is not treated as a 503.
        return response.getResponseBody() != null && response.getResponseBody().contains("Error 503");
    }

}
