/*
 * Handles the end of a failed connection attempt, choosing a path by the type of the payload
 * delivered on entry. An AssociationFailEvent writes end data into the accumulator and demotes the
 * network. It maps the failure reason to a status, can bump the base session id, broadcasts status
 * and result events, and can remove or disable the network config. It ends by broadcasting
 * DISCONNECTED and posting DisconnectDoneEvent. A PreAuthResultEvent records a fixed failure code,
 * broadcasts PRE_AUTH_RESULT_ACTION and then posts a DisconnectRequestEvent or a captive-portal
 * WalledGardenEvent depending on the action. A null payload posts DisconnectDoneEvent at once, and
 * an unknown payload is only logged.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.ConnectionManagerSM.Action;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.AssociationFailEvent;
import com.sollevel.conn.payload.PreAuthResultEvent;
import com.sollevel.conn.status.FailoverErrors;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumPreAuthAction;
import com.sollevel.data.UserPreferences;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtils;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;

public class ConnectionFailedState extends BaseConnectionState
{

    public ConnectionFailedState(ConnectionManagerSM connectionManager)
    {
        super("ConnectionFailedState", connectionManager);
    }

    /**
     * Adds the end time as a string and in milliseconds as leaf accumulators, then sets the
     * connection status; Integer.parseInt("0") is simply 0.
     */
    private void recordConnectionEnd(int error) {
        String time = TimeUtils.getCurrentTime();
        this.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", time));
        this.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        this.setConnectionStatus(Integer.parseInt("0"), error);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        JsonLog.ConnectionLog.debug(ownerName, getName(), " enter");

        Payload stateData = super.getPayload();
        if (stateData == null) {
            JsonLog.ConnectionLog.error(ownerName, "null payload during ConnectionFailedState, will send disconnect done");
            // No payload means no network or mode is known, so the manager's own connect mode and
            // a null network are used to still end the flow.
            super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), null));
            return;
        }

        if (stateData instanceof AssociationFailEvent) {
            processAssociationFailurePayload((AssociationFailEvent) stateData);
        } else if (stateData instanceof PreAuthResultEvent) {
            handlePreAuthResult((PreAuthResultEvent) stateData);
        } else {
            JsonLog.ConnectionLog.error(ownerName, "unknwon payload during ConnectionFailedState");
        }
    }

    /**
     * 802.1X records the failure both in the EAP sub-accumulator and at top level. Other methods
     * record only the top level, and then check for a false positive after the end data is
     * written.
     */
    protected void setAssociationFailedData(int failureCode, WiFiNetwork wifiNetwork) {
        if (wifiNetwork.getAccessType() == EnumAuthenticationMethod.X8021) {
            recordEapFailure(failureCode);
            recordConnectionEnd(failureCode);
        } else {
            recordConnectionEnd(failureCode);
            // check for a possible false positive
            super.evaluatePossibleFalsePositive(wifiNetwork);
        }
    }

    protected void processAssociationFailurePayload(AssociationFailEvent payload)
    {
        int failureCode = payload.getFailureCode();
        WiFiNetwork wifiNetwork = (WiFiNetwork) payload.getNetwork();
        EnumConnectionMode connectMode = payload.getConnectionMode();
        setAssociationFailedData(failureCode, wifiNetwork);

        // Demote the network after an association failure
        BaseConnectionState.recordConnectionEvent(wifiNetwork, Action.DEMOTE);

        // Reasons not listed in the switch keep CONNECTION_FAILED; for example FAILED_TO_OBTAIN_IP
        // becomes IP_CONFIG_FAILED and EAP_AUTHENTICATION_FAILURE becomes LOGIN_FAILED.
        EnumConnectionStatus connStatus = EnumConnectionStatus.CONNECTION_FAILED;
        EnumAssociationFailReason associationFailReason = payload.getAssociationFailureReason();
        switch(associationFailReason) {
            case ASSOCIATION_FAILED:
                connStatus = EnumConnectionStatus.ASSOCIATION_FAILED;
                break;
            case FAILED_TO_OBTAIN_IP:
                connStatus = EnumConnectionStatus.IP_CONFIG_FAILED;
                break;
            case EAP_CERTIFICATE_FAILURE:
                connStatus = EnumConnectionStatus.CERTIFICATE_EXPIRED;
                break;
            case EAP_AUTHENTICATION_FAILURE:
                connStatus = EnumConnectionStatus.LOGIN_FAILED;
                break;
            case WIFI_KEY_INVALID:
                connStatus = EnumConnectionStatus.WIFI_KEY_INVALID;
                break;
            default:
                break;
        }

        // Entered for AUTO_CONN or USER_CONN, and for LOGIN_FAILED in any mode; for example,
        // OS_CONN with EAP_AUTHENTICATION_FAILURE still gets here.
        if (connectMode == EnumConnectionMode.AUTO_CONN
                || connectMode == EnumConnectionMode.USER_CONN
                || connStatus == EnumConnectionStatus.LOGIN_FAILED) {
            // bump the base session id unless the auth record is 802.1x
            EnumAuthenticationMethod authMethod = EnumAuthenticationMethod.Unknown;
            // A network with no auth record counts as Unknown, so it is incremented with a null
            // record.
            if (wifiNetwork.getCurrentAuthRecord() != null) {
                authMethod = wifiNetwork.getCurrentAuthRecord().getAuthMethod();
            }
            // X8021 is skipped here; ConnectingState.initiateConnection increments the id for
            // 802.1X access types before connecting.
            if (authMethod != EnumAuthenticationMethod.X8021) {
                connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
            }
            CompositeAccumulator tempAccumulator = super.getAccumulator();
            // With no accumulator, the new session id is still incremented but not recorded in
            // connectionFlow.
            if (tempAccumulator != null) {
                CompositeAccumulator connectionFlow = tempAccumulator.getAccumulator("connectionFlow");
                ConnectionAccumulatorHelper.getInstance(appContext).addSessionId(getAccumulator(), connectionFlow, connectionManager.getCurrentSessionId());
            }
        }

        if (connStatus == EnumConnectionStatus.LOGIN_FAILED) {
            JsonLog.ConnectionLog.info(ownerName, "login failed for 8021x ");
            // Credentials count as auto-assigned only when the user preference says so and they
            // did not come from the API.
            boolean isCredFromApi = payload.IsCredFromApi();
            boolean autoAssignedCredentials = UserPreferences.getInstance(appContext).isAutoAssignedCredentials() && !isCredFromApi;
            broadcastConnectionEvent(connStatus, wifiNetwork, failureCode, new FailoverErrors(true, autoAssignedCredentials, null));
        } else {
            broadcastConnectionEvent(connStatus, wifiNetwork, failureCode);
        }

        // The result event always reports CONNECTION_FAILED, whatever specific status was
        // broadcast just before.
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, wifiNetwork, failureCode);


        WifiStateMachine wifiSM = super.getWifiSM();
        // Only client-initiated connections touch the saved config. When removal is allowed, it
        // wins; otherwise only WIFI_KEY_INVALID disables the network, and other statuses leave the
        // config untouched.
        if (connectionManager.isClientInitiatedConnection()) {
            if (connectionManager.removeNetworkConfigAllowed(wifiNetwork)) {
                if (wifiSM != null) {
                    // remove network configuration or disable
                    wifiSM.removeNetworkConfigOrDisable(wifiNetwork);
                }

            } else if (connStatus == EnumConnectionStatus.WIFI_KEY_INVALID) {
                // Wi-Fi key invalid: disable the network, do not remove it from configuration
                if (wifiSM != null) {
                    wifiSM.disableNetwork(wifiNetwork);
                }
            }
        }

        // Every association failure ends with the DISCONNECTED broadcast followed by the
        // DisconnectDoneEvent, in that order.
        broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, wifiNetwork, failureCode);
        super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), wifiNetwork));
    }

    /**
     * Walks Authentication, then the X8021 accumulator; if either level is missing, nothing is
     * recorded.
     */
    private void recordEapFailure(int errorCode)
    {
        CompositeAccumulator authAccumulator = accumulator.getAccumulator("Authentication");
        if (authAccumulator != null) {
            CompositeAccumulator eapAccumulator = authAccumulator.getAccumulator(EnumAuthenticationMethod.X8021.toString());
            if (eapAccumulator != null) {
                setConnectionStatus(eapAccumulator, Integer.parseInt("0"), errorCode);
                eapAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
                eapAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            }
        }
    }


    /**
     * Works on the pre-authentication outcome that arrived as the payload instead of an
     * association failure.
     */
    private void handlePreAuthResult(PreAuthResultEvent event)
    {
        EnumPreAuthAction action = event.getPreAuthResult();
        WiFiNetwork wifiNetwork = (WiFiNetwork) event.getNetwork();

        // Only OS_CONN and UNINITIALIZED modes bump the base session id here and add the new id to
        // connectionFlow.
        if (event.getConnectionMode() == EnumConnectionMode.OS_CONN || event.getConnectionMode() == EnumConnectionMode.UNINITIALIZED) {

            connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());

            CompositeAccumulator compositeAccumulator = super.getAccumulator().getAccumulator("connectionFlow");
            String currentSessionId = connectionManager.getCurrentSessionId();
            ConnectionAccumulatorHelper.getInstance(appContext).addSessionId(getAccumulator(), compositeAccumulator, currentSessionId);

        }

        // The same status and code 23009 are recorded for every pre-auth result, whatever the
        // action.
        super.setConnectionStatus(0, 23009);
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        // The PRE_AUTH_RESULT_ACTION broadcast goes out before any follow-up event is posted.
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH_RESULT_ACTION, event.getNetwork());

        // DISCONNECT disables the network and asks for a disconnect, and ASSOCIATE continues
        // behind a captive portal; any other action posts nothing further.
        if (action == EnumPreAuthAction.DISCONNECT) {
            BaseConnectionState.recordConnectionEvent(wifiNetwork, Action.DISABLE);

            postDisconnectRequest(event.getConnectionMode(), wifiNetwork);
        } else if (action == EnumPreAuthAction.ASSOCIATE) {
            postWalledGardenEvent(wifiNetwork, event.getConnectionMode());
        }
    }

    private void postWalledGardenEvent(WiFiNetwork currentNetwork, EnumConnectionMode connectionMode) {
        // post a WalledGardenEvent marked as behind a captive portal
        WalledGardenEvent gardenEvent = new WalledGardenEvent(connectionMode, currentNetwork);
        // Both follow-up events carry this state's accumulator field so the next state keeps
        // recording into it.
        gardenEvent.setAccumulator(accumulator);
        gardenEvent.setBehindCaptivePortal(true);
        super.postEvent(gardenEvent);
    }

    private void postDisconnectRequest(EnumConnectionMode connMode, WiFiNetwork wifiNetwork) {
        StateMachineEvent disconnEvt = new DisconnectRequestEvent(connMode, wifiNetwork);
        disconnEvt.setAccumulator(accumulator);
        super.postEvent(disconnEvt);
    }

}
