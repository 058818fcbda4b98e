/*
 * Handles a failed login carried by a LoginResultEvent payload. It reports the failure, records
 * history and a demoted connection event, then uses the result code and connection mode to decide
 * whether to blacklist the network, mark the failure final, request a disconnect, or wait for the
 * user. For result 17100 in AUTO_CONN mode it subscribes a UserInteractionReceiver and starts a
 * two-minute Timer. If an OMUserNotifiedEvent arrives first, the timer is cancelled; otherwise
 * onLoginTimeout requests a disconnect. onExit unsubscribes the receiver and cancels the timer so
 * that neither outlives the state.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.status.FailoverErrors;
import com.sollevel.conn.payload.LoginResultEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMUserNotifiedEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.event.EventCenter;

public class LoginFailedState extends BaseConnectionState {

    private static final String TAG = "LoginFailedState";

    /**
     * Set when logNetworkProperties subscribes and cleared by unsubscribeUserNotified.
     */
    private UserInteractionReceiver userEventReceiver = null;
    /**
     * The pending login timer, or null when none is scheduled. Every read and write goes through
     * timerLock, because the receiver's onEvent cancels it as well as the state.
     */
    private Timer loginTimer;
    private final Object timerLock = new Object();

    public LoginFailedState(ConnectionManagerSM stateMachine) {
        super("LoginFailedState", stateMachine);
    }

    /**
     * Runs the shared bookkeeping before any branching. Every result code is broadcast as
     * CONNECTION_FAILED, recorded in login history, logged as a demoted connection event and
     * stored as connection status 0 with the result code.
     */
    private void handleLoginFailure(LoginResultEvent payload) {
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        int loginResult = payload.getLoginResult();
        EnumConnectionMode connectionMode = payload.getConnectionMode();

        super.evaluatePossibleFalsePositive(network);
        connectionManager.evaluate(false);
        /* Special case for errors 17100 and 17505 */
        boolean specialCaseInd = loginResult == 17100 ||
                loginResult == 17505;
        List<Integer> errorList = payload.getFailoverErrorList();
        boolean credFromApi = payload.IsCredFromApi();
        boolean suggestNew = false;
        //credential from API takes precedence.
        if (UserPreferences.getInstance(appContext).isAutoAssignedCredentials() && !credFromApi)
            suggestNew = true;
        // One FailoverErrors instance is passed to whichever handler runs, and that handler may
        // set its final state before broadcasting it.
        FailoverErrors extraParameters = new FailoverErrors(specialCaseInd, suggestNew, errorList);
        broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTION_FAILED, network, loginResult);
        recordLoginHistory(network.getThemisLocation(), connectionManager.getLocation(), network.getAccessType(),
                loginResult, network.getSSID());
        //Record a demoted connectionEvent logEntry.
        BaseConnectionState.recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);
        super.setConnectionStatus(0, loginResult);

        // Any exception from the handlers is caught and only logged, so onEnter still returns
        // normally.
        try {
            /* Based on the login result, decide whether to blacklist the network
               or hand the failure to a mode specific handler
             */
            switch (loginResult) {
                case 17100:
                    handleAutoConnLoginFailure(network, loginResult, connectionMode, suggestNew,
                            extraParameters);
                    return;

                    /* Blacklist under the following scenarios ONLY IF the authentication method is
                      one of the following: GIS, Ixvirio or FHIS2
                     */
                case 17103:
                case 17105:
                case 17300:
                case 18100:
                case 27100:
                case 27101:
                case 27012:
                case 27013:
                case 27014:
                    // Example: result 27013 on a DS network blacklists it, while the same code on
                    // any other access type goes to the default handler.
                    if ((network.getAccessType() == EnumAuthenticationMethod.GIS) ||
                            (network.getAccessType() == EnumAuthenticationMethod.DS) ||
                            (network.getAccessType() == EnumAuthenticationMethod.FHIS2)) {
                        blacklistNetwork(network, loginResult, connectionMode, extraParameters);
                        return;
                    }
                    handleDefaultLoginFailure(network, loginResult, connectionMode, suggestNew, extraParameters);
                    return;
                case 17505:
                    handleFailureByMode(network, loginResult, connectionMode, suggestNew, extraParameters);
                    return;
                default:
                    /* For all other error codes, handle connect/disconnect
                        actions using the default failure handler
                        */
                    handleDefaultLoginFailure(network, loginResult, connectionMode, suggestNew, extraParameters);
                    return;
            }
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Loads the network's personal directory record, sets its Themis ranking status to 100 and
     * hands the updated network to the connection manager. The LOGIN_FAILED broadcast here is
     * always flagged final.
     */
    private void blacklistNetwork(WiFiNetwork network, int cause, EnumConnectionMode mode,
                                  FailoverErrors extraParameters) {
        ConnectionLog.i(TAG, new Object[]{"Blacklisting network : ", network.toString(), " authMethod = ",
                network.getAuthMethod()});
        /* A - Load any previous personal directory record.
           B - Set the themis ranking status to 100.
          */

        network.loadPersonalDirectoryRecord(appContext);
        network.setThemisRankingStatus(100);
        connectionManager.updateConnectingNetwork(network);

        ConnectionLog.i(TAG, new Object[]{"Successfully blacklisted network : ", network.toString(), " authMethod = ",
                network.getAuthMethod()});
        extraParameters.setFinalState(true);
        broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
        // Only AUTO_CONN requests a disconnect and then continues into the default case, which
        // just breaks, so no disconnect is requested for other modes.
        switch (mode) {
            case AUTO_CONN:
                requestDisconnect(network, mode);
            default:
                break;
        }
    }

    /**
     * USER_CONN broadcasts without setting the final flag and skips the disconnect when the
     * in-flight service has a service status API. OS_CONN is marked final and returns with no
     * disconnect. Every other mode broadcasts and then requests a disconnect.
     */
    private void handleFailureByMode(WiFiNetwork network, int cause, EnumConnectionMode mode,
                                     boolean suggestNew, FailoverErrors extraParameters) {
        switch (mode) {
            case USER_CONN:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                if (hasServiceStatusApi(((LoginResultEvent)getPayload()).getInflightService())) {
                    return;
                }
                break;
            case OS_CONN:
                extraParameters.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                return;
            default:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
        }
        requestDisconnect(network,mode);
    }


    /**
     * Posts a DisconnectRequestEvent for the network and mode, carrying this state's accumulator.
     */
    private void requestDisconnect(WiFiNetwork network, EnumConnectionMode mode) {
        final StateMachineEvent event = new DisconnectRequestEvent(mode, network);
        event.setAccumulator(this.accumulator);
        super.postEvent(event);
    }

    /**
     * AUTO_CONN subscribes for user interaction and starts a timer that disconnects on expiry,
     * then falls through into the USER_CONN and OS_CONN branch to mark the failure final and
     * broadcast it. Modes not listed broadcast without the final flag and request a disconnect at
     * once.
     */
    private void handleAutoConnLoginFailure(WiFiNetwork network, int cause, EnumConnectionMode mode,
                                            boolean suggestNew, FailoverErrors extraParameters) {
        switch (mode) {
            case AUTO_CONN:
                /* Wait for user interaction; disconnect if the timer runs out first */
                logNetworkProperties();
                startLoginTimer(true);
            case USER_CONN:
            case OS_CONN:
                extraParameters.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                break;
            default:
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                requestDisconnect(network, mode);
                break;

        }
    }

    /**
     * Any existing receiver is unsubscribed first, so only one receiver is left listening. A
     * failure here is only logged, and the timer started afterwards still runs with no receiver to
     * cancel it.
     */
    private void logNetworkProperties() {
        try {
            if (userEventReceiver != null)
                EventCenter.getInstance().unsubscribe(userEventReceiver);
            userEventReceiver = new UserInteractionReceiver();
            EventCenter.getInstance().subscribe(OMUserNotifiedEvent.class, userEventReceiver);
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Both branches mark the failure final. Only modes other than USER_CONN and OS_CONN also
     * request a disconnect.
     */
    private void handleDefaultLoginFailure(WiFiNetwork network, int cause, EnumConnectionMode mode,
                                           boolean suggestNew, FailoverErrors extraParameters) {
        switch (mode) {
            case USER_CONN:
            case OS_CONN:
                extraParameters.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                break;
            default:
                extraParameters.setFinalState(true);
                broadcastConnectionEvent(EnumConnectionStatus.LOGIN_FAILED, network, cause, extraParameters);
                requestDisconnect(network, mode);
                break;
        }
    }

    /**
     * Runs on the Timer's own thread once 120000 ms pass without a cancel. It drops the
     * user-notified subscription, then requests a disconnect using the current payload's network
     * and mode, but only when timeoutDisconnect is true.
     */
    private void onLoginTimeout(boolean timeoutDisconnect) {
        try {
            unsubscribeUserNotified();
            LoginResultEvent payload = (LoginResultEvent) super.getPayload();
            WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
            ConnectionLog.i(TAG, new Object[]{String.format("Login timer timed out.. " +
                            "ShouldDisconnectAfterTimeout = %s",
                    timeoutDisconnect)});
            if (timeoutDisconnect)
                requestDisconnect(network, payload.getConnectionMode());
        } catch (Exception e) {
            ConnectionLog.e(TAG, e.getMessage());
        }
    }

    /**
     * cancel stops the task and purge drops cancelled tasks. Setting the field to null makes the
     * next start create a fresh Timer, because a cancelled java.util.Timer cannot schedule again.
     */
    private void cancelLoginTimer() {
        try {
            synchronized (timerLock) {
                if (loginTimer != null) {
                    loginTimer.cancel();
                    loginTimer.purge();
                    loginTimer = null;
                }
            }
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Cancels any earlier timer first, so at most one timeout is pending. The delay is 120000 ms,
     * which is two minutes, and shouldDisconnect is captured for the callback.
     */
    private void startLoginTimer(final boolean shouldDisconnect) {
        try {
            cancelLoginTimer();
            ConnectionLog.i(TAG, new Object[]{String.format("Starting login timer for %s ms",
                    120000L)});
            synchronized (timerLock) {
                loginTimer = new Timer();
                loginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onLoginTimeout(shouldDisconnect);
                    }
                }, 120000L);
            }
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * With no receiver it only clears the field. The field stays set only if unsubscribe throws.
     */
    private void unsubscribeUserNotified() {
        try {
            if (userEventReceiver != null)
                EventCenter.getInstance().unsubscribe(userEventReceiver);
            userEventReceiver = null;
        } catch (Exception ex) {
            ConnectionLog.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionLog.d(TAG, this.getName(), " enter");
        final Payload payload =  super.getPayload();

        // Any other payload type is ignored, so nothing is broadcast or recorded for it.
        if (payload instanceof LoginResultEvent) {
            handleLoginFailure((LoginResultEvent)payload);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        // Both cleanups run on exit so that a pending timeout cannot request a disconnect after
        // the machine has left this state.
        unsubscribeUserNotified();
        cancelLoginTimer();
    }

    /**
     * On the first user-notified event it unsubscribes itself and cancels the login timer, so the
     * timeout disconnect is not requested.
     */
    private class UserInteractionReceiver extends OMEventReceiver<OMUserNotifiedEvent> {
        @Override
        public void onEvent(OMUserNotifiedEvent event) {
            EventCenter.getInstance().unsubscribe(userEventReceiver);
            ConnectionLog.i(TAG, new Object[]{"Received user interaction event. Cancelling timer"});
            cancelLoginTimer();
        }
    }
}
