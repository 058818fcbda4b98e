/*
 * Grades connection quality before declaring a Wi-Fi connection done. On entry it starts a full,
 * mini or latency-only test, chosen by the connection manager's speed test mode, or skips testing.
 * It then broadcasts CHECKING_QOE. The listeners wait for a terminal notification, ask the
 * connection manager to grade the result, and pass the grade to processQoE. For non-user
 * connections with low quality, processQoE suspends the connection. In all other cases it
 * re-evaluates and posts WifiConnectedEvent. The controller is cancelled on exit.
 */
package com.sollevel.conn.states;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.fendatro.smartconnect.connection.speedtest.SpeedTestController;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.ConnectionStatusEvent;
import com.sollevel.conn.status.InheritSourceCodes;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Connection manager state machine state for checking QoE.
 */
public class QoECheckState extends BaseConnectionState {

    /**
     * A new controller is created on each entry. onExit cancels it, so onExit expects onEnter to
     * have run first.
     */
    private SpeedTestController speedTest;
    /**
     * Constructor for QoECheckState.
     *
     * @param connectionManager instance of SM
     */
    public QoECheckState(ConnectionManagerSM connectionManager) {
        super("QoECheckState", connectionManager);
    }

    /**
     * ABOVE_THRESHOLD maps to 1, ABOVE_CELLULAR to 2, LESS_THAN_THRESHOLD to 21 and
     * LESS_THAN_CELLULAR to 22. NONE and any other value map to null, so a skipped test yields a
     * null action code.
     */
    private Integer mapQoECode(ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus) {
        switch (qoeCheckStatus) {
            case ABOVE_THRESHOLD:
                return new Integer(1);
            case ABOVE_CELLULAR:
                return new Integer(2);
            case LESS_THAN_CELLULAR:
                return new Integer(22);
            case LESS_THAN_THRESHOLD:
                return new Integer(21);
            default:
                return null;
        }
    }

    /**
     * Invoked on entry into QoECheckState.
     */
    @Override
    public void onEnter() {
        super.onEnter();

        ConnectionStatusEvent eventData = (ConnectionStatusEvent) super.getPayload();
        WiFiNetwork network = (WiFiNetwork) eventData.getNetwork();
        int connectionStatus = eventData.getConnectionStatus();

        speedTest = new SpeedTestController(appContext, false);

        // The three test modes finish asynchronously through a listener. The default branch grades
        // immediately with NONE, so its WifiConnectedEvent is posted before the CHECKING_QOE
        // broadcast below.
        switch (connectionManager.getSpeedTestMode()) {
            case FULL_TEST:
                ConnectionLog.i(ownerName, "Starting Full Speed test for QoE");
                speedTest.startTest(new SpeedTestStatsListener(eventData),
                        ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST);
                break;
            case MINI_TEST:
                ConnectionLog.i(ownerName, "Starting Mini Speed test for QoE");
                speedTest.startTest(new SpeedTestStatsListener(eventData),
                        ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST);
                break;
            case LATENCY_ONLY:
                speedTest.startLatencyTest(new LatencyTestListener(eventData));
                break;
            default:
                ConnectionLog.i("QoE check is not required, processing for connection");
                processQoE(eventData, ConnectionManagerSM.EnumQoESCheckStatusCode.NONE);
                break;
        }
        // Sent after the test starts, using the connection status from the entry payload.
        broadcastConnectionEvent(EnumConnectionStatus.CHECKING_QOE, network, connectionStatus);
    }

    @Override
    public void onExit() {
        super.onExit();
        speedTest.cancel();
    }

    // Queries the connection manager for stats and posts back the change in state.
    private class SpeedTestStatsListener implements SpeedTestController.SpeedTestListener {
        /**
         * The entry payload is captured, so grading uses the event that started this test.
         */
        ConnectionStatusEvent payload;

        SpeedTestStatsListener(ConnectionStatusEvent payload) {
            this.payload = payload;
        }

        // Used to query SM for speed test outcome and update the current state of state machine.
        private void evaluateConnectionQoE(SMCSpeedTestStats smcSpeedTestStats, boolean callSucceeded) {
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus =
                    connectionManager.checkQoEofConnection(smcSpeedTestStats);
            ConnectionLog.i(ownerName, "checkQoEofConnection status ", qoeCheckStatus.toString());
            processQoE(payload,qoeCheckStatus);
        }

        @Override
        public void onNotify(SMCSpeedTestStats stats) {
            // Only upload completion and test failure count as terminal. Any other progress state
            // is ignored. Both terminal states pass their stats to the same grading.
            String connState = stats.getState();
            if(connState.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                ConnectionLog.i(ownerName, "Speed test completed");
                evaluateConnectionQoE(stats, true);
            } else if(connState.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLog.i(ownerName,  "Speed test failed");
                evaluateConnectionQoE(stats, false);
            }
        }
    }

    // Queries the connection manager for stats and posts back the change in state.
    private class LatencyTestListener implements SpeedTestController.LatencyListener {
        ConnectionStatusEvent payload;

        LatencyTestListener(ConnectionStatusEvent payload) {
            this.payload = payload;
        }

        // Used to query SM for speed test outcome and update the current state of state machine.
        private void evaluateConnectionQoE(PingResult pingResult, boolean callSucceeded) {
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus =
                    connectionManager.checkQoEofConnection(pingResult);
            ConnectionLog.i(ownerName, "checkQoEofConnection status ", qoeCheckStatus.toString());
            processQoE(payload,qoeCheckStatus);
        }

        @Override
        public void onNotify(PingResult pingResult) {
            // Latency completion and test failure both pass the ping result to grading. Any other
            // state is ignored.
            String connState = pingResult.getState();
            if(connState.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
                ConnectionLog.i(ownerName, "Speed test completed");
                evaluateConnectionQoE(pingResult, true);
            } else if(connState.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
                ConnectionLog.i(ownerName, "Speed test failed");
                evaluateConnectionQoE(pingResult, false);
            }
        }
    }

    /**
     * Example: an AUTO_CONN connection graded LESS_THAN_CELLULAR is disconnected with SUSPEND and
     * code 22. A USER_CONN connection with the same grade stays connected, and its
     * WifiConnectedEvent carries 22.
     */
    protected void processQoE(ConnectionStatusEvent eventData,
                              ConnectionManagerSM.EnumQoESCheckStatusCode qoeCheckStatus) {

        WiFiNetwork network = (WiFiNetwork) eventData.getNetwork();
        int connectionStatus = eventData.getConnectionStatus();
        EnumConnectionMode connectionMode = eventData.getConnectionMode();
        EnumAuthenticationMethod authMethod = eventData.getAuthMethod();
        Integer qoeActionCode = mapQoECode(qoeCheckStatus);

        //disconnect/suspend connections only for non-user connections
        if((connectionMode != EnumConnectionMode.USER_CONN) &&
                (qoeCheckStatus == ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_CELLULAR ||
                 qoeCheckStatus == ConnectionManagerSM.EnumQoESCheckStatusCode.LESS_THAN_THRESHOLD)) {
            ConnectionLog.i(ownerName,
                    "Disconnecting the network because of low QoE : ", network.ssid);
            connectionManager.disconnect(ConnectionManagerSM.Action.SUSPEND, false, qoeActionCode);

        } else {
            //Record the QoE action code.
            new InheritSourceCodes().setQoeActionCode(qoeActionCode);
            // The manager re-evaluates before WifiConnectedEvent is posted with LOGIN_SUCCESS and
            // the mapped action code.
            connectionManager.evaluate(true);
            StateMachineEvent retEvent = new WifiConnectedEvent(connectionStatus,
                    connectionMode, authMethod, network,
                    EnumConnectSuccessReason.LOGIN_SUCCESS, qoeActionCode);
            retEvent.setAccumulator(accumulator);
            super.postEvent(retEvent);
        }
    }
}
