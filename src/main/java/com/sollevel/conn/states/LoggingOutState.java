/*
 * Logs out of the network named by the entering AuthMethodEvent payload and turns the
 * authenticator's reply into a LogoutCompleteEvent. onEnter broadcasts LOGGING_OUT and starts
 * logout through an AuthService chosen by authentication method. The reply comes back later
 * through one of the AuthNotificationState handlers. Only the DS, FLT2 and GIS handlers post
 * LogoutCompleteEvent, and they do so whatever the response code, even for a null notification.
 * The other handlers ignore their notification. The posted event carries this state's accumulator
 * and the network that is active at that moment.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthService;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.payload.AuthMethodEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.LogOffUrlStore;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

import app.network2.NetworkService;

public class LoggingOutState extends AuthNotificationState {

    public LoggingOutState(ConnectionManagerSM stateMachine) {
        super("LoggingOutState", stateMachine);
    }


    /**
     * The network is cast to WiFiNetwork, so the payload must carry one.
     */
    private void logoutFromPayload(AuthMethodEvent payload) {
        EnumAuthenticationMethod authMethod = payload.getAuthenticationMethod();
        WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
        initiateLogout(authMethod, network);
    }

    /**
     * Picks the logout route by authentication method. Any method outside the listed cases only
     * logs an error, and no logoff request is sent for it.
     */
    private void initiateLogout(EnumAuthenticationMethod authMethod, WiFiNetwork network) {
        AuthService authService = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
        String logOffUrl = null;
        switch(authMethod) {
            case GIS:
            case GC:
            case FLT2:
            case CG:
                //The stored logoff URL may be null
                LogOffUrlStore logOffUrlStore = new LogOffUrlStore();
                // The store must be loaded from appContext before the lookup, and the URL is keyed
                // by the network's SSID.
                logOffUrlStore.load(appContext);
                logOffUrl = logOffUrlStore.getLogOffUrl(network.ssid);
                // The TLS protocols come from policy for the same SSID and are set on the service
                // before logoff is called.
                authService.setTLSProtocols(CMPolicyManager.getInstance().getTLSProtocols(network.ssid));
                authService.logoff(logOffUrl);
                ConnectionLog.i(ownerName,
                        new Object[]{String.format("initiated logout for method: %s", authMethod)});
                break;

            case DS:
                // DS logs off with a null URL and skips both the stored URL lookup and the TLS
                // policy step.
                authService.logoff(null);
                ConnectionLog.i(ownerName, new Object[]{"initiated logout for method: DS"});
                break;

            default:
                ConnectionLog.e(ownerName, String.format("invalid logout call for method: %s", authMethod));
                break;
        }
    }

    private void logNetworkProperties() {
        // The connection mode comes from the entry payload. The network is whatever NetworkService
        // reports as active when the reply arrives, not the payload's network.
        AuthMethodEvent payload = (AuthMethodEvent) super.getPayload();
        WiFiNetwork network = NetworkService.getInstance(appContext).getActiveNetwork();
        EnumConnectionMode mode = payload.getConnectionMode();
        StateMachineEvent event = new LogoutCompleteEvent(mode, network);
        event.setAccumulator(this.accumulator);
        super.postEvent(event);
    }


    //---- Auth result handlers from AuthNotificationState ----------
    @Override
    protected void onCaptchaNotification(CaptchaNotification capchaNotification) {
        // nothing to be done during logoff
    }

    @Override
    protected void onDSAuthNotification(DSAuthNotification dsAuthNotification) {
        // A null notification is logged, but control still reaches the completion event below.
        if (dsAuthNotification == null) {
            ConnectionLog.e(ownerName, "received null Ixvirio auth result during logff");

        } else {
            int responseCode = dsAuthNotification.getResponseCode();
            String msg;
            switch(responseCode) {
                // Response code 20 is the only DS code logged as success. Every other code gets a
                // generic message, and both paths complete logout the same way.
                case 20:
                    msg =  "Ixvirio logof success";
                    break;

                default:
                    msg = String.format("Sending logout succes for unhandled Ixvirio response code= %d",
                            responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, new Object[]{msg});
        }

        // Posted for every DS notification, null or not, so logout completes whatever the reply.
        logNetworkProperties();
    }

    @Override
    protected void onFHISAuthNotification(FHISAuthNotification dsAuthNotification) {
       //nothing to be done during LoggingOut State
    }

    @Override
    protected void onFHIS2AuthNotification(FHIS2AuthNotification dsAuthNotification) {
        //nothing to be done during LoggingOut State
    }

    @Override
    protected void onFLT1AuthNotification(FLT1AuthNotification flt1AuthNotification) {
        //nothing to be done during LoggingOut State
    }

    @Override
    protected void onFLT2AuthNotification(FLT2AuthNotification flt2Notification) {
        // Code 150 is logged as success. A null or unknown result only changes the log line, and
        // every case ends in the completion event below.
        if (flt2Notification == null) {
            ConnectionLog.e(ownerName, "received null gis auth result during logoff");
        } else {
            int responseCode = flt2Notification.getResponseCode();
            String msg;
            switch(responseCode) {
                case 150:
                    msg =  "FLT2 logoff success";
                    break;

                default:
                    msg = String.format("Sending logout success for unhandled GIS response code= %d",
                            responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, new Object[]{msg});
        }

        logNetworkProperties();
    }

    @Override
    protected void onGisAuthNotification(GisAuthNotification gisAuthNotification) {
        // Same pattern as FLT2: 150 is logged as success, and every case, null included, completes
        // logout.
        if (gisAuthNotification == null) {
            ConnectionLog.e(ownerName, "received null gis auth result during logoff");
        } else {
            int responseCode = gisAuthNotification.getResponseCode();
            String msg;
            switch(responseCode) {
                case 150:
                    msg =  "GIS logoff success";
                    break;

                default:
                    msg = String.format("Sending logout succes for unhandled GIS response code= %d",
                            responseCode);
                    break;
            }
            ConnectionLog.i(ownerName, new Object[]{msg});
        }

        logNetworkProperties();
    }

    @Override
    protected void onPRP1AuthNotification(PRPAuthNotification prpAuthNotification) {
        //nothing to be done during LoggingOut State
    }

    @Override
    public void onEnter() {
        super.onEnter();
        AuthMethodEvent payload = (AuthMethodEvent) super.getPayload();
        // With no payload there is no method or network to log out from, so the state logs and
        // returns without broadcasting LOGGING_OUT or starting logout.
        if (payload == null) {
            ConnectionLog.e(ownerName, "received null LoginResultPayload");
            return;
        }
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        // LOGGING_OUT is broadcast before the logoff request is made.
        broadcastConnectionEvent(EnumConnectionStatus.LOGGING_OUT, network);

        logoutFromPayload(payload);
    }
}
