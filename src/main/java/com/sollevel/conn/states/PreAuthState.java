package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.AmIOnCredentialsEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.CredentialUtil;

/**
 * Connection manager state machine state that checks credentials before waiting for the
 * Themis status.
 *
 */
public class PreAuthState extends BaseConnectionState {

    /**
     * Constructor for PreAuthState.
     * @param connectionManager connection manager stat machine instance
     */
    public PreAuthState(ConnectionManagerSM connectionManager) {
        super("PreAuthState", connectionManager);
    }

    /**
     * Helper function to post walled garden event.
     *
     * @param event - event that caused the current state
     */
    private void postWalledGardenEvent(AmIOnCredentialsEvent event) {
        WalledGardenEvent retEvent = new WalledGardenEvent(event.getConnectionMode(),
                (WiFiNetwork) event.getNetwork());
        retEvent.setAccumulator(accumulator);
        retEvent.setBehindCaptivePortal(true);
        super.postEvent(retEvent);
    }

    /**
     * Verify that credentials are set before proceeding for Login.
     *
     * @param connectionMode - current connectionMode
     * @param network        - network for which connection is requested to be established.
     * @param credentials    - credentials reference object.
     * @return true if login may proceed
     */
    private boolean shouldProceedToLogin(EnumConnectionMode connectionMode,
                                         WiFiNetwork network, Credentials credentials) {
        // Credentials are only required for OS_CONN connections to networks that need a username
        // and password; credentials supplied via API count as present.
        if (connectionMode == EnumConnectionMode.OS_CONN && network.requiresUsernamePassword()) {
            if (!CredentialUtil.areCredentialsSet(appContext, credentials)
                    && !credentials.isCredentialsFromAPI()) {
                ConnectionLog.e(ownerName,
                        "Will not proceed to Login as credentials are missing");
                return false;
            }
        }
        return true;
    }

    /**
     * Executed when this state is entered
     */
    @Override
    public void onEnter() {
        super.onEnter();

        AmIOnCredentialsEvent event = (AmIOnCredentialsEvent) super.getPayload();
        if (event == null) {
            ConnectionLog.e(ownerName, "received null payload - preauth failure");
            return;
        }

        WiFiNetwork network = (WiFiNetwork) event.getNetwork();

        // notify observers of the connection event
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AUTH, network );

        EnumConnectionMode connectionMode = event.getConnectionMode();

        switch (connectionMode) {
            case AUTO_CONN:
                //disable Themis probe auth records for the network.
                network.disableThemisProbeAuthRecords(true);
                break;
            default:
                break;
        }


        // Missing credentials send the flow to the walled garden marked as behind a captive
        // portal, instead of waiting for Themis.
        if (!shouldProceedToLogin(connectionMode, network, event.getCredentials()))
            postWalledGardenEvent(event);
        else {
            StateMachineEvent retEvent = new WaitForThemisStatusEvent(event.getConnectionMode(),
                    network, event.getAmIOnResult());
            retEvent.setAccumulator(accumulator);
            super.postEvent(retEvent);
        }
    }
}
