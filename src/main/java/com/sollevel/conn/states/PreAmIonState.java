/*
 * Checks, before the AmIOn test, whether an inflight service is reachable, trying the payload's
 * auth services one at a time. On entry it posts a suspended-network event under doze or standby.
 * Otherwise it binds the process to the network and starts a check for the first service.
 * startInflightCheck applies that service's auth method to the network and starts an asynchronous
 * check. Results come back through InflightCallback into handleServiceStatus or
 * handleArchitecture. Those either advance the shared iterator and check again, post a
 * TestAmIOnEvent, or post a ServiceWaitEvent. The payload must be an AuthRetryEvent, and
 * currentAuthService and the iterator are shared across callbacks.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.ServiceWaitEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.payload.AuthRetryEvent;
import com.sollevel.conn.status.ServiceFailureStatus;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.util.inflight.InflightArchitecture;
import com.sollevel.conn.util.inflight.InflightCheckResult;
import com.sollevel.conn.util.inflight.InflightService;
import com.sollevel.conn.util.inflight.InflightServiceFactory;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtils;

import java.util.Iterator;

/**
 * Connection manager state that checks inflight service availability before the AmIOn test.
 */
public class PreAmIonState extends BaseConnectionState {

    /**
     * Recreated by the factory for every service tried, so it refers only to the latest check.
     */
    private InflightService inflightService;
    /**
     * Created only on the path that starts a check, and cleared on exit.
     */
    private InflightCallback inflightCallback;
    /**
     * The service being checked. It is passed on in the TestAmIOnEvent or ServiceWaitEvent, and
     * stays null when the service list is empty.
     */
    private AuthService currentAuthService;
    /**
     * Rebuilt from the payload on each entry and advanced by both callback handlers, so every
     * service is tried at most once per entry.
     */
    private Iterator<AuthService> authServiceIterator;


    /**
     * Constructor for PreAmIonState.
     *
     * @param connectionManager instance of the connection manager.
     */
    public PreAmIonState(ConnectionManagerSM connectionManager) {
        super("PreAmIonState", connectionManager);
    }

    /**
     * Create ServiceFailureStatus.
     *
     * @param errorCode error code received from the service
     * @return Instance of ServiceFailureStatus.
     */
    private ServiceFailureStatus createFailureStatus(int errorCode) {
        // An error code of -1 yields null. Code 128 maps to status 0 and 129 to status 1. Any
        // other code yields a status object with nothing set. For example, previousState 129
        // produces a status of 1.
        if (errorCode != -1) {
            ServiceFailureStatus failureStatus = new ServiceFailureStatus();

            switch (errorCode) {
                case 128:
                    failureStatus.setServiceFailureStatus(0);
                    break;
                case 129:
                    failureStatus.setServiceFailureStatus(1);
                    break;
                default:
                    break;
            }
            return failureStatus;
        }
        return null;
    }

    /**
     * Attaches the accumulator field directly. The event carries the payload's AmIOn entries and
     * mode.
     */
    private void postNetworkSuspendedEvent(AuthRetryEvent event, WiFiNetwork network) {
        ConnectionLog.i("PreAmIonState", "Posting network suspended event");

        StateMachineEvent retEvent = new NetworkAccessSuspendedEvent(event.getAmIOnEntries(),
                event.getConnectionMode(), network);
        retEvent.setAccumulator(accumulator);
        super.postEvent(retEvent);
    }

    private void handleArchitecture(InflightArchitecture architecture) {
        ConnectionLog.i("PreAmIonState",
                String.format("Architecture = %s", architecture.toString()));

        // With the OLD architecture the next service is tried. Any other architecture goes
        // straight to the AmIOn test.
        if (architecture == InflightArchitecture.OLD) {
            // Continue with old flow
            if (authServiceIterator.hasNext()) {
                currentAuthService = authServiceIterator.next();
                ConnectionLog.i("PreAmIonState",
                        "Next authService = ", currentAuthService.authMethod);
                startInflightCheck();
            } else {
                // When no services remain, only an error is logged and no event is posted.
                ConnectionLog.e("PreAmIonState", "Incorrect configuration present. Please check CMPolicy");
            }
        } else {
            // start amIOn test to complete the flow.
            logNetworkProperties();
        }
    }

    private void handleServiceStatus(InflightCheckResult inflightStatus,
                                     int previousState, int newState) {
        ConnectionLog.i("PreAmIonState", "InflightService available = ", inflightStatus);
        // Example: services [A, B]. A reports UNKNOWN, so B is checked. If B also reports UNKNOWN,
        // the iterator is empty and control falls into FAILURE, which posts a ServiceWaitEvent
        // naming B.
        switch (inflightStatus) {
            case SUCCESS:
                //InflightService obtained details.
                logNetworkProperties();
                break;

            case UNKNOWN:
                if (authServiceIterator.hasNext()) {
                    currentAuthService = authServiceIterator.next();
                    ConnectionLog.i("PreAmIonState",
                            "Next authService = ", currentAuthService.authMethod);
                    startInflightCheck();
                    break;
                }
                // fall through
            case FAILURE:
                postServiceWaitEvent(currentAuthService, previousState, newState);
                break;

            default:
                break;
        }
    }

    private void applyPolicyAuth(WiFiNetwork network, String policyAuthMethod) {
        // A null or empty auth method leaves the network untouched.
        if (!StringUtils.isNullOrEmpty(policyAuthMethod)) {
            ConnectionLog.i("PreAmIonState", String.format("Applying %s from " +
                            "policy to %s that has %s authMethod",
                    policyAuthMethod, network.getSSID(),
                    network.getAuthMethod()));
            network.applyPolicyAuthMethod(policyAuthMethod);
            // Network fields are reinitialised only after the policy method is applied and before
            // the policy-applied flag is set. The accumulator auth-method info is then refreshed
            // from the updated network.
            network.initNetworkFields();
            network.setPolicyAuthApplied(true);
            ConnectionAccumulatorHelper.getInstance(appContext).updateAuthMethodInfo(
                    network, getConnectionFlowAccumulator(getAccumulator()),
                    accumulator.getAccumulator("NetworkInfo"));
        }
    }


    /**
     * previousState is passed as the error code for createFailureStatus, and newState is passed
     * through unchanged.
     */
    private void postServiceWaitEvent(AuthService authService, int previousState, int newState) {
        AuthRetryEvent event = (AuthRetryEvent) getPayload();
        StateMachineEvent retEvent = new ServiceWaitEvent(event.getConnectionMode(),
                event.getNetwork(), event.isRetry(), newState, authService,
                createFailureStatus(previousState));
        retEvent.setAccumulator(super.getAccumulator());
        super.postEvent(retEvent);
    }

    private void logNetworkProperties() {
        AuthRetryEvent authRetryEvent = (AuthRetryEvent) super.getPayload();

        // The event carries the AmIOn entries and currentAuthService, which may be null when the
        // list was empty.
        StateMachineEvent retEvent = new TestAmIOnEvent(authRetryEvent.getAmIOnEntries(),
                authRetryEvent.getConnectionMode(),
                (WiFiNetwork) authRetryEvent.getNetwork());
        retEvent.setAccumulator(super.getAccumulator());
        ((TestAmIOnEvent) retEvent).setAuthService(currentAuthService);
        super.postEvent(retEvent);
    }

    private void startInflightCheck() {
        AuthRetryEvent event = (AuthRetryEvent) super.getPayload();
        WiFiNetwork network = (WiFiNetwork) event.getNetwork();

        // Networks that do not support authentication skip the inflight check and go straight to
        // the AmIOn test below.
        if (network.supportsAuthentication()) {
            //Apply the policy auth method to the network.
            applyPolicyAuth(network, this.currentAuthService.authMethod);
            // The access type is read after applyPolicyAuth, so it reflects the policy's auth
            // method rather than the network's previous one.
            inflightService = InflightServiceFactory.createInflightServiceInstance(
                    NetworkUtil.getAccessType(network.getAuthMethod()),
                    currentAuthService, appContext);

            //check for null instance for inflightService and proceed to next state.
            if (inflightService != null) {
                ConnectionLog.i("PreAmIonState", "Starting InflightService test");
                // The callback is attached before the check starts so that results reach this
                // state. The return keeps the TestAmIOnEvent fallback from also being posted.
                inflightService.setServiceStatusCallback(inflightCallback);
                inflightService.checkInflightStatus();
                inflightService.getFlightInformation();
                return;
            } else {
                ConnectionLog.e("PreAmIonState", "inflight service check not present ");
            }
        }
        logNetworkProperties();
    }

    /**
     * executed when entering this state.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        AuthRetryEvent event = (AuthRetryEvent) super.getPayload();
        // A null payload leaves the state entered with nothing posted.
        if (event == null) {
            ConnectionLog.e("PreAmIonState",
                    "received null payload - failure to start Service check");
            return;
        }
        // notify observers of the connection event.
        broadcastConnectionEvent(EnumConnectionStatus.PRE_AMION, event.getNetwork());

        WiFiNetwork network = (WiFiNetwork) event.getNetwork();

        authServiceIterator = event.getAuthServices().iterator();

        // Doze and standby are checked before any service is consumed from the iterator.
        if (isDeviceDozing() || isInStandByMode()) {
            postNetworkSuspendedEvent(event, network);
        } else {
            if (authServiceIterator.hasNext()) {
                currentAuthService = authServiceIterator.next();
                //Bind the process with the network before checking for inflight service availability.
                NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();
                inflightCallback = new InflightCallback();
                startInflightCheck();
            } else {
                // With no auth services listed, the AmIOn test starts without any inflight check.
                logNetworkProperties();
            }
        }
    }

    /**
     * executed when exiting this state.
     */
    @Override
    public void onExit() {
        // Only the state's reference is dropped. The next entry that starts a check creates a new
        // callback.
        inflightCallback = null;
    }

    /**
     * Forwards service results into the enclosing state's handlers, which read the shared iterator
     * and payload.
     */
    private class InflightCallback implements InflightService.ServiceStatusCallback {

        @Override
        public void onServiceStatus(InflightCheckResult inflightStatus,
                                    int previousState, int newState) {
            PreAmIonState.this.handleServiceStatus(inflightStatus, previousState, newState);
        }

        @Override
        public void onParseException() {
            AuthRetryEvent event = (AuthRetryEvent) PreAmIonState.super.getPayload();
            // The exception is broadcast only on the first attempt, not on retries. In either case
            // no event is posted, so the flow does not advance from here.
            if (!event.isRetry()) {
                ConnectionLog.i("PreAmIonState", "onParseException");
                PreAmIonState.this.broadcastConnectionEvent(EnumConnectionStatus.SERVICE_CHECK_EXCEPTION,
                        event.getNetwork());
            }
        }

        @Override
        public void onArchitectureStatus(InflightArchitecture architecture) {
            PreAmIonState.this.handleArchitecture(architecture);
        }
    }
}
