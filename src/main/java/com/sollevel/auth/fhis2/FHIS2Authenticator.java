/*
 * Drives a login for the network whose SSID is the bundle key by walking a list of configurations
 * through a small state machine, and reports the outcome as an authenticator notification. login
 * stores the bundle and calls tryNextConfig, which posts a LoginEvent so BlobExecutionState
 * launches the action activity and waits for its completion event. Return codes 9, 10 and 11
 * detour through AmIOnState for a connectivity check before the attempt is decided. Completion
 * events come back to onEvent, which either notifies success or advances the shared config
 * iterator. When configs run out, a completed bundle falls back to ProbingState; otherwise the
 * failure is recorded in the shared accumulator and reported.
 */
package com.sollevel.auth.fhis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.resources.StringRes;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.AuthService;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;

import java.util.Iterator;

/**
 * Each instance keeps one login run's progress in its fields, so a second login call restarts the
 * walk over the new bundle's configs.
 */
public class FHIS2Authenticator extends StateMachine implements AuthService {

    /**
     * Shared cursor over the bundle's configs: each tryNextConfig call consumes at most one, so a
     * failed attempt resumes from the next config rather than the first. Only login resets it.
     */
    private Iterator<FHISConfig> configIterator;

    /**
     * Taken from the bundle's key in login and passed in every LoginEvent and BeginProbeEvent
     * payload.
     */
    private String ssid;

    /**
     * Its completed flag decides between probing and reporting failure, once configs run out or a
     * config has no actions.
     */
    private FhisConfigBundle loginInfo;
    
    /**
     * Receives the connection status leaves and is attached to every posted event; it must be set
     * through setAccumulator before login, because recordConnectionStatus dereferences it
     * directly.
     */
    private CompositeAccumulator accumulator;

    public FHIS2Authenticator(Context context) {
        super(context, "SMC.FHIS2Authenticator", "SMC.FHIS2Authenticator");
    }

    //~--- methods --------------------------------------------------------------------------------

    private void reportFailure(int errorCode) {
        // -1 means no specific error code is known yet
        if (errorCode == -1) {
            // For example, the first tryNextConfig call from login passes -1, so a bundle with no
            // configs and completed false reports 27001.
            errorCode = 27001;
        }

        // The status leaves are written before the notification is broadcast, so they are already
        // in place when it goes out.
        recordConnectionStatus(false, errorCode);

        notifyConnectionManager(new FHIS2AuthNotification(errorCode));
    }

    private void handleAmIOnComplete(AmIOnCompleteEvent amIOnCompleteEvent) {
        // Only a ResultPayload carries an outcome; any other payload is ignored and nothing
        // further happens for this event.
        if (!(amIOnCompleteEvent.getPayload() instanceof ResultPayload)) {
            return;
        }

        ResultPayload payload = (ResultPayload) amIOnCompleteEvent.getPayload();

        // On success AmIOnState has already written the authentication result to the accumulator,
        // so only the notification is sent here.
        if (payload.succeeded) {
            notifyConnectionManager(new FHIS2AuthNotification(payload.statusCode));
        } else {
            // A failed check moves on to the next config, passing false so that any probe started
            // later gets the shorter timeout.
            tryNextConfig(false, payload.statusCode, payload.succeeded);
        }
    }

    private void handleLoginAttemptComplete(LoginAttemptCompleteEvent event) {
        if (!(event.getPayload() instanceof ResultPayload)) {
            return;
        }

        ResultPayload payload = (ResultPayload) event.getPayload();

        // Success leaves were already added by BlobExecutionState.handleActionsComplete, so this
        // branch only notifies.
        if (payload.succeeded) {
            notifyConnectionManager(new FHIS2AuthNotification(payload.statusCode));
        } else {
            // The failing statusCode becomes the code reported by reportFailure if no config and
            // no probe fallback remain.
            tryNextConfig(false, payload.statusCode, payload.succeeded);
        }
    }

    private void startProbe(boolean connectionLogged) {
        ConnectionLog.i("SMC.FHIS2Authenticator", "Starting probe..");

        // Only the call chain from login passes true, so probing straight after login (no configs,
        // or a first config without actions) gets 300, while probing after failed attempts gets
        // 180.
        setStateTimeout(probeState, connectionLogged ? 300 : 180);

        // BeginProbeEvent carries a LoginPayload with a null config, which is what makes
        // ProbingState launch the probe activity.
        StateMachineEvent event = new BeginProbeEvent(ssid);
        event.setAccumulator(accumulator);

        // The transition table moves idle, blob and Am I On states into probeState on this event.
        super.postEvent(event);
    }
    
    /**
     * Writes the same five leaves as BaseState.addAuthenticationResult, here for failures decided
     * outside any state; errCode appears both as connectionStatusCode and as sqmFhisErrorCode.
     */
    private void recordConnectionStatus(boolean connectionSuccess, int errCode) {
        ConnectionLog.i("SMC.FHIS2Authenticator", "SQM_CODE: ", errCode);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(errCode)));
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionSuccess ? "1" : "0"));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(errCode)));        
    }

    /**
     * Consumes one config per call and either starts its actions or ends the run. A config with no
     * actions does not fall through to the next config: it ends the run the same way an exhausted
     * iterator does, by probing when the bundle is completed or by reporting errCode otherwise.
     */
    private void tryNextConfig(boolean connectionLogged, int errCode, boolean connectionSuccess) {
        if (configIterator.hasNext()) {
            FHISConfig config = configIterator.next();

            ConnectionLog.i("SMC.FHIS2Authenticator", "Attempting login with ", config.toString());

            int numOfActions = config.actionList.size();

            if (numOfActions > 0) {
                // The blob state's timeout scales with the action count; for example 3 actions
                // give 120. On expiry BlobExecutionState treats the attempt as return code 11.
                setStateTimeout(blobState, numOfActions * 40);

                // From idleState or amIOnState this event moves the machine into blobState, whose
                // onEnter launches the action activity with this config.
                StateMachineEvent event = new LoginEvent(ssid, config);
                event.setAccumulator(accumulator);

                super.postEvent(event);
            } else {
                ConnectionLog.i("SMC.FHIS2Authenticator", "No actions present in config!!!");

                if (loginInfo.completed) {
                    startProbe(connectionLogged);
                    
                } else {
                    reportFailure(errCode);
                }
            }
        } else {
            if (loginInfo.completed) {
                // Out of configs: a completed bundle still gets a probe, and that probe's result
                // is reported whatever it is.
                ConnectionLog.i("SMC.FHIS2Authenticator", "Curation fallback enabled. Probing...");

                startProbe(connectionLogged);
                
            } else {
                ConnectionLog.i("SMC.FHIS2Authenticator", "Auth failed!");
                reportFailure(errCode);
            }
        }
        
    }
    //~--- inner classes --------------------------------------------------------------------------

    private static class LoginEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        LoginEvent(String ssid, FHISConfig config) {
            super("LoginEvent");
            // Carries the SSID and config that BlobExecutionState.onEnter reads back by casting
            // the payload to LoginPayload.
            payload = new LoginPayload(ssid, config);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class LoginAttemptCompleteEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        LoginAttemptCompleteEvent(boolean succeeded, int statusCode) {
            super("LoginAttemptCompleteEvent");
            // Posted by BlobExecutionState for final return codes; its transition returns the
            // machine to idleState, and onEvent hands it to handleLoginAttemptComplete.
            payload = new ResultPayload(succeeded, statusCode);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class AmIOnEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        AmIOnEvent(PageData pageData, int statusCode, FHISConfig config) {
            super("AmIOnEvent");
            // Carries the blob's raw return code so AmIOnState can map it once the connectivity
            // check resolves, and the config so the attempt is recorded under its blob id.
            payload = new ActionPayload(pageData, statusCode, config);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class AmIOnCompleteEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        AmIOnCompleteEvent(boolean succeeded, int statusCode) {
            super("AmIOnCompleteEvent");
            // No transition entry exists for this event; leaving amIOnState relies on the
            // LoginEvent or BeginProbeEvent that handleAmIOnComplete may post.
            payload = new ResultPayload(succeeded, statusCode);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class BeginProbeEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        BeginProbeEvent(String ssid) {
            super("CurationEvent");
            // The name string differs from the class name; the transition table is keyed by the
            // class.
            payload = new LoginPayload(ssid, null);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class ProbeDoneEvent extends StateMachineEvent {

        //~--- constructors -----------------------------------------------------------------------

        ProbeDoneEvent(boolean succeeded, int statusCode) {
            super("ProbeDoneEvent");
            // Moves probeState back to idleState; onEvent then notifies with its status code
            // whether or not the probe succeeded.
            payload = new ResultPayload(succeeded, statusCode);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    static class FHIS2ActionsCompleteEvent extends OMEvent {

        private final PageData pageData;

        private final int statusCode;

        //~--- constructors -------------------------------------------------------------------------

        FHIS2ActionsCompleteEvent(int statusCode, PageData pageData) {
            // Delivered through EventCenter to BlobExecutionState's receiver, which reads these
            // fields directly; statusCode is the raw return code, mapped later by
            // resolveErrorCode.
            this.statusCode = statusCode;
            this.pageData = pageData;
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    static class FHIS2ProbeCompleteEvent extends OMEvent {

        private final PageData pageData;

        private final boolean succeeded;

        private final int statusCode;

        //~--- constructors -------------------------------------------------------------------------

        FHIS2ProbeCompleteEvent(int statusCode, PageData pageData, boolean succeeded) {
            // Unlike the actions event, this carries the probe's own verdict, which ProbingState
            // passes to resolveErrorCode to pick the mapping for codes 9 and 10.
            this.statusCode = statusCode;
            this.pageData = pageData;
            this.succeeded = succeeded;
        }
    }
    /**
     * The five states are created in createStates and referenced by the transition table and by
     * setStateTimeout, so createStates must run before either is used.
     */
    private ProbingState probeState;

    private ExitState finalState;

    private BlobExecutionState blobState;

    private AmIOnState amIOnState;

    private IdleState idleState;

    //~--- methods --------------------------------------------------------------------------------

    @Override
    protected void createStates() {
        // Each state gets this machine as parent; config and ssid are fields of each state
        // instance, so blob, Am I On and probe states each keep their own copies.
        blobState = new BlobExecutionState(this);
        amIOnState = new AmIOnState(this);
        probeState = new ProbingState(this);
        idleState = new IdleState(this);
        finalState = new ExitState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return "SMC.FHIS2Authenticator";
    }

    @Override
    public void initialize() {
        // Delegates to StateMachine.start; the machine begins in idleState as returned by
        // getInitialState.
        super.start();
    }

    @Override
    protected void initializeTransitionTable() {
        // Only these pairs are registered, so an event posted in a state not listed for it has no
        // transition here, for example a LoginEvent while probing.
        addTransition(LoginEvent.class, idleState, blobState);

        addTransition(AmIOnEvent.class, blobState, amIOnState);

        addTransition(LoginEvent.class, amIOnState, blobState);

        // Blob attempts end in idleState, from which tryNextConfig can post the next LoginEvent or
        // a BeginProbeEvent.
        addTransition(LoginAttemptCompleteEvent.class, blobState, idleState);

        addTransition(BeginProbeEvent.class, idleState, probeState);

        addTransition(BeginProbeEvent.class, blobState, probeState);

        // AmIOnCompleteEvent leaves the machine in amIOnState, so both the next LoginEvent and the
        // fallback probe after a failed check start from there.
        addTransition(BeginProbeEvent.class, amIOnState, probeState);

        addTransition(ProbeDoneEvent.class, probeState, idleState);
    }

    @Override
    public void login(AuthResult loginInfo) {
        // Any other AuthResult type is rejected with code 27001 without touching the accumulator.
        if (loginInfo instanceof FhisConfigBundle) {
            ConnectionLog.i("SMC.FHIS2Authenticator", "******** FHIS2Authenticator LOGIN ********");

            FhisConfigBundle fhisConfigBundle = (FhisConfigBundle) loginInfo;
            this.loginInfo = fhisConfigBundle;

            ssid = fhisConfigBundle.key;

            // A fresh iterator restarts the walk from the first config on each login.
            configIterator = fhisConfigBundle.configs.iterator();

            // true marks this as the first attempt for the probe timeout; -1 lets reportFailure
            // substitute its default code.
            tryNextConfig(true, -1, false);
        } else {
            ConnectionLog.e("SMC.FHIS2Authenticator", "Cannot perform login. Login info not of proper type");
            notifyConnectionManager(new FHIS2AuthNotification(27001));
        }
    }

    @Override
    public void logoff(String turnOffReason) {
        // Not supported for FHIS2
    }

    /**
     * This method receives the AuthNotification and posts it as an OMEvent back to the
     * ConnectionManager.
     *
     * @param authNotification AuthNotification
     */
    public void notifyConnectionManager(AuthNotification authNotification) {
        OMAuthenticatorEvent omAuthenticatorEvent = new OMAuthenticatorEvent(authNotification);
        // Every notification sent by this machine goes out as an OMAuthenticatorEvent through the
        // EventCenter singleton.
        EventCenter.getInstance().broadcast(omAuthenticatorEvent);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Dispatches completion events by class; every event, handled or not, returns true.
        if (event instanceof LoginAttemptCompleteEvent) {
            handleLoginAttemptComplete((LoginAttemptCompleteEvent) event);
        } else if (event instanceof AmIOnCompleteEvent) {
            handleAmIOnComplete((AmIOnCompleteEvent) event);
        } else if (event instanceof ProbeDoneEvent) {
            ProbeDoneEvent probeDoneEvent = (ProbeDoneEvent) event;

            // ProbeDoneEvent's constructor always sets a ResultPayload, so this cast holds for
            // those events.
            ResultPayload payload = (ResultPayload) probeDoneEvent.getPayload();

            notifyConnectionManager(new FHIS2AuthNotification(payload.statusCode));
        }

        return true;
    }

    @Override
    public void setAccumulator(CompositeAccumulator accumulator) {        
        // Must be called before login; the same accumulator is attached to every event that the
        // machine and its states post.
        this.accumulator = accumulator;       
    }

    @Override
    public void setAllowedInSecureLogin(boolean flag) {
        // Not supported for FHIS2
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnabled) {
        // Not supported for FHIS2
    }

    @Override
    public void setAuthTimeout(int seconds) {
        // Not supported for FHIS2
    }

    @Override
    public void setConnectionFlowAccumulator(CompositeAccumulator connectionFlowAccumulator) {
        // Not supported for FHIS2
    }

    @Override
    public void setSessionId(String sessionId) {
        // Not supported for FHIS2
    }

    @Override
    public void setTLSProtocols(String[] enabledTLSProtocols) {
        // Not supported for FHIS2
    }

    @Override
    public void setUserCreds(String serviceNavId, String momsPin, boolean doLockUnlock) {
        // Not supported for FHIS2
    }

    @Override
    public void uninitialize() {
        ConnectionLog.i("SMC.FHIS2Authenticator", "Shutting the Authenticator down..");

        // Execute onExit() for the current state
        getCurrentState().onExit();

        // onExit runs first so the current state's EventCenter receiver is unsubscribed; the abort
        // intent is then broadcast before the machine shuts down.
        mContext.sendBroadcast(new Intent("com.smcore.auth.fhis.ABORT_FHIS2"));

        super.shutdown();
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class ActionPayload extends Payload {
        private final PageData pageData;
        private final int statusCode;
        private final FHISConfig config;

        //~--- constructors -------------------------------------------------------------------------

        private ActionPayload(PageData pageData, int statusCode, FHISConfig config) {
            // Carries a blob result into AmIOnState: the page data and raw return code for
            // recordAttempt and resolveErrorCode, and the config so the attempt keeps its blob id.
            this.pageData = pageData;
            this.statusCode = statusCode;
            this.config = config;
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class ExitState extends com.sollevel.statemachine.State {

        //~--- constructors -------------------------------------------------------------------------

        public ExitState(StateMachine parent) {
            super("ExitState", parent);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class IdleState extends com.sollevel.statemachine.State {

        //~--- constructors -------------------------------------------------------------------------

        public IdleState(StateMachine parent) {
            super("IdleState", parent);
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class LoginPayload extends Payload {
        private final String ssid;
        private final FHISConfig config;

        //~--- constructors -------------------------------------------------------------------------

        public LoginPayload(String ssid, FHISConfig config) {
            // config is null for probes, which is how launchActivity chooses the probe activity
            // over the action activity.
            this.ssid = ssid;
            this.config = config;
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class ResultPayload extends Payload {
        private final boolean succeeded;
        private final int statusCode;

        //~--- constructors -------------------------------------------------------------------------

        private ResultPayload(boolean succeeded, int statusCode) {
            // Shared by the three completion events; when the states post them, statusCode has
            // already been mapped by resolveErrorCode.
            this.succeeded = succeeded;
            this.statusCode = statusCode;
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static abstract class BaseState extends com.sollevel.statemachine.State {
        protected final String stateName;
        /**
         * Set by launchActivity or by AmIOnState.onEnter; it is null during probes, which makes
         * recordAttempt write blobID 0.
         */
        protected FHISConfig config;
        protected String ssid;

        //~--- constructors -------------------------------------------------------------------------

        BaseState(String name, StateMachine parent) {
            super(name, parent);
            this.stateName = name;
        }

        //~--- methods ------------------------------------------------------------------------------

        // Maps an FHIS result code to its SQM connection status code
        private int lookupFhisErrorCode(int fhiscode) {
            // Codes outside 1 to 8 and 11 return 0, including 9 and 10, which resolveErrorCode
            // maps itself when a connectivity verdict is known; for example resolveErrorCode(9,
            // null) yields 0.
            switch (fhiscode) {
                case 1:
                    return 27050;
                case 2:
                    return 27051;
                case 3:
                    return 27052;
                case 4:
                    return 27013;
                case 5:
                    return 27012;
                case 6:
                    return 27014;
                case 7:
                    return 27056;
                case 8:
                    return 27515;
                case 11:
                    return 27102;
            }
            return 0;
        }

        // Codes 9 and 10 map differently depending on the connectivity result
        int resolveErrorCode(int returnCode, Boolean succeeded) {
            // null means no connectivity check ran, as for BlobExecutionState's final codes, so
            // only the fixed table applies.
            if (succeeded == null) {
                return lookupFhisErrorCode(returnCode);
            }

            // After a successful check, 9 and 10 map to 27050 and 27051; any other code still goes
            // through the table.
            if (succeeded) {
                if (returnCode == 9) {
                    return 27050;
                }

                if (returnCode == 10) {
                    return 27051;
                }

                return lookupFhisErrorCode(returnCode);
            }

            // After a failed check, 9 and 10 map to 27100 and 27101; for example a probe result of
            // 10 with success false gives 27101.
            if (returnCode == 9) {
                return 27100;
            }

            if (returnCode == 10) {
                return 27101;
            }

            return lookupFhisErrorCode(returnCode);
        }

        void launchActivity(FHISConfig config) {
            // Remembers the config so a later recordAttempt in this state logs its blob id.
            this.config = config;

            Bundle data = new Bundle();
            data.putParcelable("config", config);
            data.putString("ssid", ssid);
            // The initial URL comes from a string resource and is passed to both activities.
            data.putString("initialUrl", appContext.getString(StringRes.am_i_on_url));

            // A null config means a probe, so the probe activity is started; otherwise the action
            // activity runs the config's actions.
            Class<?> targetActivity = (config == null) ? FHIS2ProbeActivity.class
                    : FHIS2ActionActivity.class;

            Intent intent = new Intent(appContext, targetActivity);
            intent.putExtras(data);
            // Android requires NEW_TASK when starting an activity from a context that is not an
            // Activity; CLEAR_TOP reuses an existing instance of the target in the task by
            // clearing the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }

         void recordAttempt(PageData pageData, int errCode) {
            // All attempts of a run share one fhis2LoginInfo node, created on first use; each call
            // adds a new fhis2Attempt child under it.
            CompositeAccumulator fhisInfo = accumulator.getAccumulator("fhis2LoginInfo");

            if (fhisInfo == null) {
                fhisInfo = new CompositeAccumulator("fhis2LoginInfo");
                accumulator.addAccumulator(fhisInfo);
            }

            CompositeAccumulator fhisAttempt = new CompositeAccumulator("fhis2Attempt");

            fhisInfo.addAccumulator(fhisAttempt);

            // Probes have no config, so their attempts record blobID 0.
            long blobId = (config != null) ? config.blobId : 0;
            String blobIdString = (blobId == 0) ? "0" : Long.toString(blobId);

            fhisAttempt.addLeafAccumulator(new LeafAccumulator("blobID", blobIdString));

            // The blob leaf is only added when the page data has a URL, which the empty PageData
            // built on a timeout may lack.
            if (!StringUtils.isNullOrEmpty(pageData.url)) {
                fhisAttempt.addLeafAccumulator(new LeafAccumulator("blob", pageData.url));
            }

            fhisAttempt.addLeafAccumulator(new LeafAccumulator("errorCode", String.valueOf(errCode)));

            // Page and form texts go on the shared fhisInfo node rather than on the attempt, so
            // they accumulate across every attempt in the run.
            addPageDetails(pageData, fhisInfo);
         }

         void addPageDetails(PageData pageData, CompositeAccumulator fhisInfo) {
            for (String actionTxt : pageData.actionTexts.values()) {
                fhisInfo.addLeafAccumulator(new LeafAccumulator("pages", actionTxt));
            }

            for (String formTxt : pageData.elementTexts) {
                fhisInfo.addLeafAccumulator(new LeafAccumulator("forms", formTxt));
            }
         }

        /**
         * Return codes 1, 2 and 3 count as success; only final blob codes reach this, because 9,
         * 10 and 11 are routed to AmIOnState first.
         */
        boolean isSuccessCode(int returnCode) {
            return ((returnCode == 1)
                || (returnCode == 2)
                   || (returnCode == 3));
         }

        /**
         * Writes the same five leaves as the machine's recordConnectionStatus, at the point where
         * a state decides an outcome.
         */
        protected void addAuthenticationResult(boolean connectionSuccess, int errCode) {

            ConnectionLog.i(stateName, "SQM_CODE: ", errCode);
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(errCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionSuccess ? "1" : "0"));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(errCode)));
            
        }

        protected void delay(long delayMillis) {
            try {
                // Blocks the calling thread; AmIOnState uses it inside the connectivity callback
                // to space out retries. An interrupt just ends the wait early and is logged.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                ConnectionLog.e(stateName, e.getMessage());
            }
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class AmIOnState extends BaseState implements TestAmIOn.TestAmIOnCallback {
        /**
         * Counts checks since the last entry; onEnter resets it, so each visit allows two checks.
         */
        private int attemptCount = 0;

        //~--- constructors -------------------------------------------------------------------------

        AmIOnState(StateMachine parent) {
            super("FHIS2AmIOnState", parent);
        }

        //~--- methods ------------------------------------------------------------------------------

        private void startAttempt() {
            // At most two Am I On checks, each with a 5 second shorter connect timeout
            if (attemptCount < 2) {
                attemptCount++;

                // The first check uses 20 - 5 = 15 and the second 20 - 10 = 10 as the connect
                // timeout passed to TestAmIOn.
                int connectTimeout = 20 - (5 * attemptCount);

                TestAmIOn amionTester = new TestAmIOn();
                amionTester.registerCallback(this);
                // The result arrives later through onTestAmIOnCallback, which completes on
                // CONNECTED or starts another check.
                amionTester.testConnection(appContext, 1, connectTimeout, true);
            } else {
                ConnectionLog.i("FHIS2AmIOnState", "Max tries exceeded. Failing this attempt");
                // After the second failed check the attempt fails with succeeded false, so codes 9
                // and 10 map to 27100 and 27101.
                completeAmIOn(false);
            }
        }

        private void completeAmIOn(boolean succeeded) {
            // This is the ActionPayload of the AmIOnEvent that entered the state, holding the
            // blob's raw return code.
            ActionPayload payload = (ActionPayload) getPayload();
            int statusCode = resolveErrorCode(payload.statusCode, succeeded);

            recordAttempt(payload.pageData, statusCode);

            // Only a success is written as the authentication result here; a failure is left to
            // handleAmIOnComplete, which tries the next config, probes, or records it through
            // reportFailure.
            if (succeeded) {
                addAuthenticationResult(succeeded, statusCode);
            }

            StateMachineEvent event = new AmIOnCompleteEvent(succeeded, statusCode);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        //~--- methods ------------------------------------------------------------------------------

        @Override
        public void onEnter() {
            super.onEnter();

            attemptCount = 0;

            if ((getPayload() != null) && (getPayload() instanceof ActionPayload)) {
                // Takes the blob's config so recordAttempt logs the same blob id as the blob
                // state.
                config = ((ActionPayload) getPayload()).config;
            }

            startAttempt();
        }

        @Override
        public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, final int errCode) {
            switch (status) {
                case CONNECTED :
                    completeAmIOn(true);
                    break;

                default :
                    // Any status other than CONNECTED waits 2000 and tries again, and startAttempt
                    // ends the cycle after two checks.
                    delay(2000);
                    startAttempt();
                    break;
            }
        }
    }


    //~--- inner classes --------------------------------------------------------------------------

    // Runs a config's actions in FHIS2ActionActivity and waits for their result
    private static class BlobExecutionState extends BaseState {
        /**
         * One receiver per state instance, subscribed on entry and unsubscribed on exit, so action
         * results only arrive while this state is active.
         */
        private final ActionsCompleteReceiver receiver = new ActionsCompleteReceiver();

        //~--- constructors -------------------------------------------------------------------------

        BlobExecutionState(StateMachine parent) {
            super("FHIS2BlobExecutionState", parent);
        }

        //~--- methods ------------------------------------------------------------------------------

        void handleActionsComplete(PageData pageData, int returnCode) {
            // Called by the receiver with the activity's result, or by onTimeout with code 11.
            ConnectionLog.i(stateName, "Received actions complete with ", returnCode);

            // Return codes 9, 10 and 11 need another connectivity check
            // through the Am I On state
            if ((returnCode == 9)
                    || (returnCode == 10)
                    || (returnCode == 11)) {
                // Posted with a delay of 2000 and moves the machine to amIOnState with this
                // state's config; the outcome is decided there, so nothing is recorded here.
                StateMachineEvent event = new AmIOnEvent(pageData, returnCode, config);
                event.setAccumulator(accumulator);
                super.postEvent(event, 2000);

                return;
            }

            // No connectivity check ran, so the verdict is null and only the table applies; for
            // example return code 4 gives 27013 and counts as a failure.
            int statusCode = resolveErrorCode(returnCode, null);
            boolean succeeded = isSuccessCode(returnCode);

            recordAttempt(pageData, statusCode);
            addAuthenticationResult(succeeded, statusCode);

            StateMachineEvent event = new LoginAttemptCompleteEvent(succeeded, statusCode);
            event.setAccumulator(accumulator);

            super.postEvent(event);
        }

        //~--- methods ------------------------------------------------------------------------------

        /**
         * @see com.sollevel.statemachine.State#onEnter()
         */
        @Override
        public void onEnter() {
            super.onEnter();

            // Register for accumulation of attempt data
            EventCenter eventCenter = EventCenter.getInstance();
            // The receiver is subscribed before the activity is launched, so a result broadcast
            // soon after launch already has a receiver.
            eventCenter.subscribe(FHIS2ActionsCompleteEvent.class, receiver);

            // Only LoginEvent leads into this state and it always carries a LoginPayload, so the
            // cast holds.
            LoginPayload payload = (LoginPayload) getPayload();

            ssid = payload.ssid;

            launchActivity(payload.config);
        }

        /**
         * @see com.sollevel.statemachine.State#onExit()
         */
        @Override
        public void onExit() {
            super.onExit();

            // Unregister from accumulation of attempt data
            EventCenter eventCenter = EventCenter.getInstance();
            // Unsubscribing keeps late results of this attempt from reaching handleActionsComplete
            // once the state has moved on.
            eventCenter.unsubscribe(receiver);
        }

        /**
         * @see State#onTimeout()
         */
        @Override
        public void onTimeout() {
            super.onTimeout();
            // A timeout is handled as return code 11 with empty page data, so it still gets a
            // connectivity check; either verdict then maps 11 to 27102.
            handleActionsComplete(new PageData(), 11);
        }

        //~--- inner classes ------------------------------------------------------------------------

        private class ActionsCompleteReceiver extends OMEventReceiver<FHIS2ActionsCompleteEvent> {

            @Override
            public void onEvent(FHIS2ActionsCompleteEvent omEvent) {
                // A non-static inner class, so it can call the enclosing state's
                // handleActionsComplete.
                handleActionsComplete(omEvent.pageData, omEvent.statusCode);
            }
        }
    }

    //~--- inner classes --------------------------------------------------------------------------

    private static class ProbingState extends BaseState {

        /**
         * Subscribed in onEnter and removed in onExit, like the blob state's receiver.
         */
        private ProbeCompleteReceiver receiver = new ProbeCompleteReceiver();
        
        //~--- constructors -------------------------------------------------------------------------

        ProbingState(StateMachine parent) {
            super("FHIS2ProbingState", parent);
        }

        //~--- methods ------------------------------------------------------------------------------

        private void finishProbe(PageData pageData, int resultCode, boolean success) {

            // The probe supplies its own verdict, so codes 9 and 10 are mapped by it; success and
            // failure are both recorded and posted.
            resultCode = resolveErrorCode(resultCode, success);

            recordAttempt(pageData, resultCode);
            addAuthenticationResult(success, resultCode);

            StateMachineEvent event = new ProbeDoneEvent(success, resultCode);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        /**
         * @see com.sollevel.statemachine.State#onEnter()
         */
        @Override
        public void onEnter() {
            super.onEnter();

            // Register for accumulation of attempt data
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.subscribe(FHIS2ProbeCompleteEvent.class, receiver);

            // BeginProbeEvent is the only way into this state and always carries a LoginPayload.
            LoginPayload payload = (LoginPayload) getPayload();
            ssid = payload.ssid;

            // A null config selects FHIS2ProbeActivity and makes recordAttempt log blobID 0.
            launchActivity(null);
        }

        /**
         * @see com.sollevel.statemachine.State#onExit()
         */
        @Override
        public void onExit() {
            // Unregister from accumulation of attempt data
            EventCenter eventCenter = EventCenter.getInstance();
            // The receiver is removed before the base exit runs, so no probe result is handled
            // after leaving.
            eventCenter.unsubscribe(receiver);

            super.onExit();
        }

        /**
         * @see State#onTimeout()
         */
        @Override
        public void onTimeout() {
            super.onTimeout();
            // A timeout counts as a failed code 8, which resolveErrorCode maps through the table
            // to 27515.
            finishProbe(new PageData(), 8, false);
        }

        private  class ProbeCompleteReceiver extends OMEventReceiver<FHIS2ProbeCompleteEvent> {
          @Override
          public void onEvent(FHIS2ProbeCompleteEvent omEvent) {
              ConnectionLog.i("FHIS2ProbingState", String.format("Received probe result : %s with %d status code", omEvent.succeeded, omEvent.statusCode));
              // Passes the raw code and verdict to finishProbe, which maps and records them before
              // posting ProbeDoneEvent.
              finishProbe(omEvent.pageData, omEvent.statusCode, omEvent.succeeded);
          }
        }
    }
}
