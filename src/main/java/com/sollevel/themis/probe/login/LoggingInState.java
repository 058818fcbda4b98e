/*
 * Runs a probe login on the network handed over by the am-i-on step and reports the outcome by
 * posting a DisassociateEvent. On entry it reads the payload, takes a new session id, attaches an
 * auth accumulator and starts the login with the request object the chosen auth method needs.
 * Results return through the per-method notification handlers, which mostly pass the status code
 * to finishProbe. finishProbe works on a new thread: it may run an am-i-on check that records code
 * 25001 on failure, then posts the event. The sessionId set in onEnter is shared with
 * disassociate, so onEnter must run before any event is posted.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.FhisLoginContext;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.FhisConfigBundle;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisLoginRequest;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.requests.AmIOnResponsePayload;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LoggingInState extends AuthenticatorState implements HttpCallback
{
    /**
     * Set in onEnter and read by disassociate, so an event posted before onEnter would carry the
     * empty string.
     */
    private String  sessionId = "";
    /**
     * Filled by checkAmIOn from the configured am-i-on list and read only there.
     */
    private AmIOnEntry amIOnEntry;
    /***
     * Directory id recorded in the authentication accumulator for each auth method.
     */
    private String getDirectoryId(EnumAuthenticationMethod authMethod)
    {
        switch(authMethod)
        {
            case DS:
                return "-109";
            case GIS:
                return "-108";
            case FHIS:
                return "-111";
            case FHIS2:
                return "FH.2";
            // An unlisted method gets an empty directory id, so its accumulator's directoryId leaf
            // is blank and the log line is the only trace.
            default:
                Logger.i(super.ownerName, super.displayName, "Unknown auth method : " , authMethod);
                return "";
        }
    }
    /**
     * The same object passed to the superclass, kept with its concrete type so finishProbe can ask
     * whether the probe was aborted.
     */
    private ThemisProbeStateMachine themisProbe;
    public LoggingInState(ThemisProbeStateMachine stateMachine){
        super("LoggingInState: " , stateMachine);
        this.themisProbe = stateMachine;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload must be an AmIOnResponsePayload; any other type fails this cast.
        AmIOnResponsePayload nwInfo = (AmIOnResponsePayload)super.getPayload();
        WiFiNetwork networkToLoginTo = nwInfo.getProbingNetwork();
        EnumAuthenticationMethod probeNetworkAuthMethod = nwInfo.getAuthMethod();
        HttpResponse amionResponse = nwInfo.getAmIOnResponse();
        sessionId = ThemisUtil.getIncrementedSessionId(appContext);
        String nai = String.format("VENDOR/%s/probe@vendor.example", sessionId);
        AuthService authenticator = AuthenticatorFactory.getAuthenticator(probeNetworkAuthMethod, appContext);
        //Set up the  accumulator here
        if( authenticator != null ) {
            addAuthAccumulator(super.getAccumulator(), probeNetworkAuthMethod, nai, sessionId, authenticator);
        } else {
            Logger.e(ownerName, "Invalid authenticator for authMethod = ", probeNetworkAuthMethod);
            disassociate(false);
            return;
        }
        // This list is passed to the DS, GIS and FHIS request objects; FHIS2 builds its configs
        // from the network record instead.
        ArrayList<AmIOnEntry> amionEntryList = Config.getInstance(super.appContext).getAmIOnList();

        ConfigFetchResult configFetchResult = nwInfo.getAmIOnResult();
        switch( probeNetworkAuthMethod ) {
            case DS:
                    // The DS request reuses the HTTP response captured by the am-i-on step,
                    // together with the am-i-on list.
                    AuthResult ixvirioAuthResult = new AuthResult(amionResponse ,amionEntryList);

                    authenticator.setAuthRetryEnabled(false);
                    authenticator.login( ixvirioAuthResult );
                    Logger.i(super.ownerName, super.displayName,
                            String.format("initiated themis probe login for network=%s with method: %s", networkToLoginTo.getSSID(), probeNetworkAuthMethod));
                break;

            case GIS:
                    // GIS takes credentials, so the probe NAI is paired with a fixed literal
                    // password and given both to the authenticator and to the request.
                    String password = "dummypwd";
                    GisLoginRequest gisLoginRequest = new GisLoginRequest( networkToLoginTo.getSSID(), nwInfo.getAmIOnResponse(),
                            configFetchResult.getConfigResponse(), nai, password, amionEntryList);

                    authenticator.setUserCreds( nai, password, false);
                    authenticator.setAuthRetryEnabled(false);
                    authenticator.login( gisLoginRequest );
                    Logger.i(super.ownerName, super.displayName, String.format("initiated themis probe login for network=%s with method: %s", networkToLoginTo.getSSID(), probeNetworkAuthMethod));
                break;
            case FHIS:
                // Any exception while building the FHIS context or starting its login ends the
                // probe with disassociate(false), rather than leaving the state waiting.
                try {
                    FhisWifiNetwork nw = new FhisWifiNetwork();
                    nw.setSsid(networkToLoginTo.getSSID());
                    nw.setBssid(networkToLoginTo.getBSSID());
                    FhisLoginContext fhisCtx = new FhisLoginContext(nw,amionEntryList);
                    authenticator.login(fhisCtx);
                    Logger.i(super.ownerName, super.displayName, String.format("initiated themis probe login for network=%s with method: %s", networkToLoginTo.getSSID(), probeNetworkAuthMethod));
                }catch(Exception ex){
                   Logger.e(super.ownerName, super.displayName, ex.getMessage());
                    disassociate(false);
                }
                break;

            case FHIS2:
                // The configs come from the network record. Blob ids select configs by id; with no
                // blob ids the wildcard flag selects them by SSID, and otherwise the bundle is
                // marked completed. A missing FHIS2 config also marks it completed, while a
                // missing record leaves it empty and not completed.
                FhisConfigBundle ctx = new FhisConfigBundle(networkToLoginTo.getSSID());
                List<FHISConfig> configList = new LinkedList<FHISConfig>();
                IpassNwRecord record = networkToLoginTo.nwRecord;
                if (record != null) {
                    IpassNwRecord.Fhis2AuthConfig cfg = record.getFHIS2AuthConfig();
                    if (cfg != null) {
                        if (cfg.getBlobIds().size() > 0) {
                            configList = FhisV2DbHelper.getInstance(appContext).createConfigByID(cfg.getBlobIds());
                            ctx.configs.addAll(configList);
                        } else {
                            if (!cfg.useWildcard()) {
                                ctx.completed = true;
                            } else {
                                configList = FhisV2DbHelper.getInstance(appContext)
                                        .createConfigBySSID(networkToLoginTo.getSSID());
                                ctx.configs.addAll(configList);
                            }
                        }
                    } else {
                        ctx.completed = true;
                    }
                }

                // Login starts even when the bundle is already marked completed; the outcome comes
                // back through onFHIS2AuthNotification.
                authenticator.login(ctx);
                Logger.i(ownerName, String.format("Initiated probe for network = %s with authMethod = %s",
                        networkToLoginTo.getSSID(),
                        probeNetworkAuthMethod));
                return;
            default:
                // Methods with no request shape here end the probe at once.
                Logger.i(super.ownerName, super.displayName,
                        String.format("Will not initiate login for %s.. Disassociating", probeNetworkAuthMethod));
                disassociate(false);
                break;
        }
    }
    @Override
    public void  onExit()
    {
        super.onExit();
    }
    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification authEvent) {
        // Codes 27050, 27051, 27052 and 27056 run the am-i-on check before disassociating; every
        // other code goes straight to disassociation, still on the background thread.
        int authStatusCode = authEvent.getResponseCode();
        boolean probeDone = false;
        switch(authStatusCode){
            case 27050:
            case 27051:
            case 27052:
            case 27056:
                probeDone = true;
                break;
            default:
                probeDone = false;
        }
        finishProbe( authEvent.getResponseCode(), probeDone);
    }
    @Override
    protected void onDSAuthNotification(DSAuthNotification authEvent)
    {
        // A null notification is only logged, and no event is posted for it.
        if(authEvent == null)
        {
            Logger.e(super.ownerName, super.displayName,
                    "received null Ixvirio auth notification during login");
            return;
        }

        int authStatusCode = authEvent.getResponseCode();
        Logger.i(super.ownerName, super.displayName,
                String.format("received Ixvirio code=%d", authStatusCode));

        // We will always disassociate.
        finishProbe(authStatusCode, isTerminalCode(authStatusCode));

    }
    @Override
    protected void onFHISAuthNotification(FHISAuthNotification authEvent)
    {
        if( authEvent != null)
        {
            Logger.i(super.ownerName, super.displayName,
                    String.format("FHIS Auth result : StatusCode - %s",authEvent.getResponseCode()));

        }
        // FHIS results bypass finishProbe: there is no am-i-on check and no abort check.
        // disassociate(true) is posted on the calling thread whatever the status.
        disassociate(true);
    }
    @Override
    protected void onCaptchaNotification(CaptchaNotification captchaNotif)
    {
        //we are not expecting a captcha in this state
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification authEvent)
    {
        if( authEvent != null)
        {
            Logger.i(super.ownerName, super.displayName,
                    String.format("GIS Auth result : StatusCode - %s",authEvent.getResponseCode()));

        }
        int code = authEvent.getResponseCode();
        // Only code 17050 runs the am-i-on check before disassociating.
        finishProbe( code,
                17050 == code? true : false);
    }

    /***
     * Optionally runs the post-auth am-i-on check, then disassociates on a background thread.
     */
    private void finishProbe(final int statusCode, final boolean disassociate ) {
        // The work runs on its own thread because checkAmIOn sends an HTTP request and reads its
        // status right afterwards, which would otherwise hold up the thread that delivered the
        // notification.
        new NamedThread( new Runnable() {
            @Override
            public void run() {
                try{
                    if( disassociate ){
                        checkAmIOn(statusCode);
                    }
                    // An aborted probe posts disassociate(false), otherwise disassociate(true). An
                    // exception here is logged and ends the probe with disassociate(false).
                    if(themisProbe != null && themisProbe.isThemisProbeAborted()){
                        Logger.i(ownerName, displayName, "probe is aborted");
                        disassociate(false);
                    }else {
                        Logger.i( ownerName, displayName, "probe is not aborted");
                        disassociate( true );
                    }
                }catch( Exception ex){
                    Logger.e( ownerName, displayName, ex.getMessage());
                    disassociate(false);
                }
            }
        }).start();
    }

    /***
     * Codes 50 to 53 are treated as terminal and trigger the am-i-on check.
     */
    private boolean isTerminalCode(int code){
        boolean result = false;
        switch(code){
            case 50:
            case 51:
            case 52:
            case 53:
                result = true;
                break;
            }
        // Any other code, e.g. 49 or 54, gives false, and the probe disassociates without the
        // check.
        return result;
    }

    private void checkAmIOn(int statusCode){
        boolean amIOnSuccess = false;
        // Only the first configured am-i-on entry is checked.
        List<AmIOnEntry> amIOnList = Config.getInstance( appContext ).getAmIOnList();
        if(amIOnList.size() > 0 ) {
            amIOnEntry = amIOnList.get(0);
        }
        Logger.i(ownerName, displayName,"starting post-auth am-i-on check");
        OMHttpClient httpClient = new OMHttpClient(this, amIOnEntry.getUserAgent());
        httpClient.setAllowHtmlRedirect(true);
        // Redirects in HTML are followed. The status and body are read from the client straight
        // after this call, so httpInterfaceCallback is not needed for the result.
        httpClient.sendHttpRequest(amIOnEntry.getUrl(), 0, "", true, 20);
        if(httpClient.getStatusCode() == 200) {
            String responseData = httpClient.getResponseData();
            // Success needs status 200 and a body containing the entry's expected response text; a
            // 200 page without that text, such as a login page, counts as failure.
            if (!StringUtils.isNullOrEmpty(responseData)
                    && responseData.contains(amIOnEntry.getResponse())) {
                Logger.i(ownerName, displayName,
                        "post auth success am-i-on check succeeded");
                amIOnSuccess = true;
            }
        }
        if(!amIOnSuccess) {
            Logger.i(ownerName, displayName,
                    "post auth success am-i-on failed");
            // On failure, connectionStatusCode becomes 25001 on every method accumulator under
            // Authentication, not only the one created in onEnter.
            setConnectionStatusCode(super.getAccumulator(), 25001);
        }
    }

    /**
     * Sets connectionStatusCode on every accumulator under "Authentication".
     *
     * @param code-  This is the connection state value from the AuthAgent or the landing page detection.
     */
    private void setConnectionStatusCode(CompositeAccumulator parentAccumulator, int code) {
        CompositeAccumulator accumulator = parentAccumulator.getAccumulator("Authentication");
        if( accumulator != null)
        {
            // The children are cast to CompositeAccumulator, and null entries are skipped.
            List<CompositeAccumulator> list = (List) accumulator.getList();
            for(CompositeAccumulator cAccumulator : list)
            {
                if (cAccumulator != null )
                {
                    cAccumulator.updateValue("connectionStatusCode", String.valueOf(code));
                }
            }
        }
    }
    private void  addAuthAccumulator(CompositeAccumulator parentAccumulator,
                                  EnumAuthenticationMethod authMethod,
                                  String nai,
                                  String sessionId,
                                  AuthService authService){

        // An existing Authentication node is reused, otherwise one is created; either way it is
        // added to the parent and gets one new child named after the method.
        CompositeAccumulator accumulator = parentAccumulator.getAccumulator("Authentication");
        if( accumulator == null ){
            accumulator = new CompositeAccumulator("Authentication");

        }
        //Change name to the auth method
        String accumulatorName = authMethod.toString();
        CompositeAccumulator authAccumulator = new CompositeAccumulator(accumulatorName);
        accumulator.addAccumulator( authAccumulator );
        parentAccumulator.addAccumulator(accumulator);
        // The authenticator receives this child, not the Authentication node, so anything it
        // records sits beside these leaves.
        LeafAccumulator loginStartTimeMillis = new LeafAccumulator("loginStartTimeMillis", Long.toString( System.currentTimeMillis()) );
        authAccumulator.addLeafAccumulator(loginStartTimeMillis);
        authAccumulator.addLeafAccumulator( new LeafAccumulator("NAIString", nai));
        String directoryId = getDirectoryId( authMethod );
        authAccumulator.addLeafAccumulator(new LeafAccumulator("directoryId", directoryId));
        authAccumulator.addLeafAccumulator( new LeafAccumulator("sessionId", sessionId));
        authAccumulator.addLeafAccumulator(new LeafAccumulator("accessProcedure", NetworkUtil.getAccessProcedure( authMethod )));
        authAccumulator.addLeafAccumulator( new LeafAccumulator("authMethod", authMethod.toString()));
        authService.setAccumulator( authAccumulator );
    }
    /**
     * The flag travels in the DisassociateEvent; false is used for failures and aborted
     * probes.
     */
    private void disassociate(boolean disassociateNetwork)
    {
        AmIOnResponsePayload nwInfo = (AmIOnResponsePayload)super.getPayload();

        // The network and method are read from the payload again. Attaching the accumulator lets
        // the receiver of the event get the probe's recorded data.
        StateMachineEvent event = new DisassociateEvent(nwInfo.getProbingNetwork(), nwInfo.getAuthMethod(), sessionId, disassociateNetwork);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    @Override
    public void httpInterfaceCallback(OMHttpRequest httpRequest) {

        // just drop it on the floor
    }
}
