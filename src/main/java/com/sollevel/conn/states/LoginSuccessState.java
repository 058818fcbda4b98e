/*
 * Handles a successful login: it broadcasts LOGIN_SUCCESS, records login history, then posts the
 * next event. That event is a QoECheckEvent when the network's managed QoE flag is set and a
 * WifiConnectedEvent otherwise. Either one carries the login result, mode, method, network, the
 * LOGIN_SUCCESS reason and this state's accumulator.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.status.InheritSourceCodes;
import com.sollevel.conn.payload.LoginResultEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

public class LoginSuccessState extends BaseConnectionState {

    public LoginSuccessState(ConnectionManagerSM stateMachine) {
        super("LoginSuccessState", stateMachine);
    }

    protected void processSuccessResult(LoginResultEvent loginEvent) {

        WiFiNetwork network = (WiFiNetwork)loginEvent.getNetwork();

        int loginResult = loginEvent.getLoginResult();
        EnumConnectionMode connectionMode = loginEvent.getConnectionMode();
        EnumAuthenticationMethod authMethod = loginEvent.getAuthMethod();
        StateMachineEvent event = null;

        // On a managed-QoE network the connected decision is left to the QoE check, so evaluate is
        // not called on this path.
        if (network.getManagedQoEFlag()) {
            event = new QoECheckEvent(loginResult, connectionMode, authMethod, network,
                    EnumConnectSuccessReason.LOGIN_SUCCESS);
        } else {
            // Without a QoE check, the connected event gets a QoE action code of 0, and evaluate
            // is called with true, mirroring the false passed on a failed login.
            InheritSourceCodes iSC = new InheritSourceCodes();
            iSC.setQoeActionCode(new Integer(0));
            connectionManager.evaluate(true);

            event = new WifiConnectedEvent(loginResult, connectionMode, authMethod, network,
                    EnumConnectSuccessReason.LOGIN_SUCCESS, iSC);
        }
        event.setAccumulator(this.accumulator);
        super.postEvent(event);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        LoginResultEvent payload = (LoginResultEvent) super.getPayload();
        // A missing payload stops entry before any broadcast, history record or follow-up event.
        if (payload == null) {
            ConnectionLog.e(ownerName, "received null payload instance during login success");
            return;
        }
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        int loginResult = payload.getLoginResult();
        broadcastConnectionEvent(EnumConnectionStatus.LOGIN_SUCCESS, network, loginResult);
        recordLoginHistory(network.getThemisLocation(), connectionManager.getLocation(), network.getAccessType(),
                loginResult, network.getSSID());
        processSuccessResult(payload);
    }
}
