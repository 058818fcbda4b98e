/*
 * Runs a PRP captive-portal login as a state machine that moves from idle, through lookup and
 * login, to a webview display state. The lookup state picks a network configuration in one of
 * three ways: by an airline code fetched over HTTP, by regexes matched in a login activity, or by
 * falling back to the first wildcard entry. The login state starts PRP1LoginActivity with that
 * configuration and the stored credentials. The activity reports back through EventCenter
 * broadcasts of display, status and lookup events. Those turn into state-machine events, and a
 * done event ends in an OMAuthenticatorEvent carrying the status code.
 */
package com.sollevel.auth.prp;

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
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.PageData;
import com.sollevel.data.IpassNwRecord.PrpAuthConfig;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpClientFactory;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PRP1Authenticator extends StateMachine implements AuthService {

    static final private String MODULE = "PRP1Authenticator";

    /**
     * Username and password are stored by setUserCreds and copied into each login payload by
     * handleLogin; the OTP flag is not kept.
     */
    private String username;
    private String password;
    /**
     * Set by login() from the login info and passed to the login activity through the login
     * payload.
     */
    private String ssid;

    /**
     * Supplied through setAccumulator and attached to the lookup event that login() posts.
     */
    private CompositeAccumulator accumulator;

    private IdleState idleState;
    private ExitState finalState;
    private LookupState lookupState;
    private LoginState loginState;
    private WebviewDisplayState webviewDisplayState;

    public PRP1Authenticator(Context context) {
        super(context, MODULE, MODULE);
    }

    /**
     * Broadcast by PRP1LoginActivity after a lookup page; matchedRegex is the first regex that
     * matched, or null when none did.
     */
    static class LookupResultEvent extends OMEvent {
        private final String matchedRegex;
        LookupResultEvent(String matchedRegex) {
            this.matchedRegex = matchedRegex;
        }
    }

    /**
     * Broadcast by PRP1LoginActivity when its scripts finish; the login state turns the displayId
     * into a PRPWebviewDisplayEvent.
     */
    static class WebviewDisplayEvent extends OMEvent {
        private final int displayId;

        WebviewDisplayEvent(int displayId) {
            this.displayId = displayId;
        }
    }

    /**
     * Broadcast by PRP1LoginActivity with the final outcome and status code of the webview login.
     */
    static class WebviewStatusEvent extends OMEvent {
        private final boolean succeeded;
        private final int statusCode;

        WebviewStatusEvent(boolean succeeded, int statusCode, PageData data) {
            this.succeeded = succeeded;
            this.statusCode = statusCode;
        }
    }

    /**
     * Turns a finished login into a PRPAuthNotification with the payload's status code and
     * broadcasts it through notifyConnectionManager.
     */
    private boolean handleLoginDone(PRPLoginDoneEvent event) {
        final LoginDonePayload payload = (LoginDonePayload) event.getPayload();
        notifyConnectionManager(new PRPAuthNotification(payload.statusCode));
        return true;
    }

    /**
     * Fills the credentials and ssid into the login payload; LoginState.launchLoginActivity reads
     * these same fields and puts them into the activity extras.
     */
    private boolean handleLogin(PRPLoginEvent event) {
        final LoginPayload payload = (LoginPayload) event.getPayload();
        payload.username = username;
        payload.ssid = ssid;
        payload.password = password;
        return true;
    }

    @Override
    protected void createStates() {
        idleState = new IdleState(this);
        finalState = new ExitState(this);
        lookupState = new LookupState(this);
        loginState = new LoginState(this);
        webviewDisplayState = new WebviewDisplayState(this);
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
        return MODULE;
    }

    @Override
    public void initialize() {
        super.start();
    }

    @Override
    protected void initializeTransitionTable() {
        // Lookup leads to login, and a display event from the login state leads to the webview
        // display state.
        addTransition(PRPLookupEvent.class, idleState, lookupState);
        addTransition(PRPLoginEvent.class, lookupState, loginState);
        addTransition(PRPWebviewDisplayEvent.class, loginState, webviewDisplayState);

        // If no status arrives before this timeout, WebviewDisplayState.onTimeout reports a
        // failure.
        setStateTimeout(webviewDisplayState, 300);
    }

    @Override
    public void login(AuthResult loginInfo) {

        // The instanceof test also rejects null, so any call without PRPLoginInfo is logged and
        // dropped without posting an event.
        if (loginInfo == null || !(loginInfo instanceof PRPLoginInfo)) {
            ConnectionLog.e(MODULE, "Cannot perform login. Login info not of proper type");
            return;
        }

        PRPLoginInfo prpLoginInfo = (PRPLoginInfo) loginInfo;
        ssid = prpLoginInfo.ssid;

        // The network list and connection info become the LookupPayload that LookupState reads
        // when it is entered.
        PRPLookupEvent event = new PRPLookupEvent(prpLoginInfo.networks, prpLoginInfo.connectionInfo);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    @Override
    public void logoff(String reason) {
    }

    /**
     * Wraps the notification in an OMAuthenticatorEvent and broadcasts it to every subscriber
     * through EventCenter.
     */
    public void notifyConnectionManager(AuthNotification notification) {
        // send Authenticator Event
        OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(event);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Only login and login-done events get extra handling; every event, handled or not,
        // returns true.
        if (event instanceof PRPLoginEvent) {
            return handleLogin((PRPLoginEvent) event);
        } else if (event instanceof PRPLoginDoneEvent) {
            return handleLoginDone((PRPLoginDoneEvent) event);
        }
        return true;
    }

    @Override
    public void setAccumulator(CompositeAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean onMeshNetwork) {
    }

    @Override
    public void setAuthRetryEnabled(boolean enabled) {
    }

    @Override
    public void setAuthTimeout(int seconds) {
    }

    @Override
    public void setConnectionFlowAccumulator(CompositeAccumulator accumulator) {
    }

    @Override
    public void setSessionId(String sessionId) {
    }

    @Override
    public void setTLSProtocols(String[] protocols) {
    }

    @Override
    public void setUserCreds(String username, String password, boolean isOtp) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void uninitialize() {
        ConnectionLog.i(MODULE, "Shutting down..");
        // Broadcasts an abort intent before the states are reset and the machine is shut down.
        mContext.sendBroadcast(new Intent("com.smcore.auth.fhis.ABORT_FHIS2"));
        // Resetting unsubscribes the display and status receivers, so no activity broadcast
        // reaches these states after shutdown.
        loginState.reset();
        webviewDisplayState.reset();
        super.shutdown();
    }

    /**
     * Carries the candidate network configurations and the optional client API info into
     * LookupState.
     */
    static private class LookupPayload extends Payload {
        private final List<PrpAuthConfig> networks;
        private final ApiInfo info;

        private LookupPayload(List<PrpAuthConfig> networks, ApiInfo info) {
            this.networks = networks;
            this.info = info;
        }
    }

    static private class LoginDonePayload extends Payload {
        private final int statusCode;

        private LoginDonePayload(boolean succeeded, int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * config and newTask are fixed when LookupState posts the event; ssid, username and password
     * stay unset until handleLogin fills them.
     */
    static private class LoginPayload extends Payload {
        private final boolean newTask;

        private String ssid;
        private String username;
        private String password;

        private final FHISConfig config;

        private LoginPayload(FHISConfig config, boolean newTask) {
            this.config = config;
            this.newTask = newTask;
        }
    }

    static private class WebviewDisplayPayload extends Payload {
        private WebviewDisplayPayload(int displayId) {
        }
    }

    static private class PRPLookupEvent extends StateMachineEvent {
        PRPLookupEvent(List<PrpAuthConfig> networks, ApiInfo info) {
            super("PRPLookupEvent");
            payload = new LookupPayload(networks, info);
        }
    }

    static private class PRPLoginEvent extends StateMachineEvent {
        private PRPLoginEvent(FHISConfig config, boolean newTask) {
            super("PRPLoginEvent");
            payload = new LoginPayload(config, newTask);
        }
    }

    static private class PRPLoginDoneEvent extends StateMachineEvent {
        PRPLoginDoneEvent(boolean succeeded, int statusCode) {
            super("PRPLoginDoneEvent");
            payload = new LoginDonePayload(succeeded, statusCode);
        }
    }

    static private class PRPWebviewDisplayEvent extends StateMachineEvent {
        PRPWebviewDisplayEvent(int displayId) {
            super("PRPWebviewDisplayEvent");
            payload = new WebviewDisplayPayload(displayId);
        }
    }

    /**
     * Chooses one PrpAuthConfig from the lookup payload and posts a PRPLoginEvent for it.
     * Airline-code matching is tried first, then regex matching, then the first wildcard entry.
     */
    private static class LookupState extends com.sollevel.statemachine.State {

        private LookupResultReceiver lookupReceiver;

        LookupState(StateMachine stateMachine) {
            super("PRPLookupState", stateMachine);
        }

        /**
         * Drops any earlier receiver first, so only one receiver is subscribed at a time.
         */
        private void subscribeLookup() {
            unsubscribeLookup();
            lookupReceiver = new LookupResultReceiver();
            EventCenter.getInstance().subscribe(LookupResultEvent.class, lookupReceiver);
        }

        /**
         * Parses the config's blob into an FHISConfig with id -1 and source PRP, then posts the
         * login event that moves the machine into LoginState.
         */
        private void loginWithConfig(PrpAuthConfig config, boolean newTask) {
            FHISConfig fhisConfig = FHISConfig.parseJson(-1, config.getBlob(), FHISConfig.Source.PRP);
            PRPLoginEvent event = new PRPLoginEvent(fhisConfig, newTask);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        /**
         * A null airlineCode never matches, so a failed HTTP lookup goes straight on to regex
         * matching.
         */
        private void handleAirlineCode(String airlineCode) {
            final LookupPayload lookupPayload = (LookupPayload) getPayload();
            final List<PrpAuthConfig> networks = lookupPayload.networks;

            for (PrpAuthConfig config: networks) {
                if (config.getUidType().equals("airline_code")
                        && airlineCode != null && config.getUid().equals(airlineCode)) {
                    loginWithConfig(config, false);
                    return;
                }
            }

            // Try loading regexes
            lookupRegexes(networks);
        }

        /**
         * Collects the uid of every regex-type config, in list order; these are the patterns the
         * activity tests against the lookup page.
         */
        private void lookupRegexes(List<PrpAuthConfig> networks) {
            ArrayList<String> regexes = new ArrayList<>();
            for (PrpAuthConfig config: networks) {
                if (config.getUidType().equals("regex")) {
                    regexes.add(config.getUid());
                }
            }

            if (regexes.size() > 0) {
                // The receiver is subscribed before the activity starts, so a lookup result
                // broadcast by the activity is not missed.
                subscribeLookup();

                Bundle b = new Bundle();
                b.putString("action", "lookup");
                b.putString("initialUrl", appContext.getString(StringRes.am_i_on_url));
                b.putStringArrayList("regexes", regexes);

                Intent intent = new Intent(appContext, PRP1LoginActivity.class);
                intent.putExtras(b);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            } else {
                // Without regexes there is no activity to reuse, so newTask is false and the login
                // activity is started as a fresh task.
                loginFirstWildcard(networks, false);
            }
        }

        /**
         * Takes the first wildcard config in list order. If there is none, it only logs: no event
         * is posted and the machine stays in the lookup state.
         */
        private void loginFirstWildcard(List<PrpAuthConfig> networks, boolean newTask) {
            for (PrpAuthConfig config: networks) {
                if (config.isWildcard()) {
                    loginWithConfig(config, newTask);
                    return;
                }
            }

            // Fail
            ConnectionLog.i("PRPLookupState", "No valid PRP configuration present. Failing");
        }

        private void unsubscribeLookup() {
            if (lookupReceiver != null) {
                EventCenter.getInstance().unsubscribe(lookupReceiver);
            }
            lookupReceiver = null;
        }

        @Override
        public void onEnter() {
            super.onEnter();
            // Clears any receiver left from an earlier visit before a new lookup starts.
            unsubscribeLookup();

            final LookupPayload lookupPayload = (LookupPayload) getPayload();
            final List<PrpAuthConfig> networks = lookupPayload.networks;

            // The HTTP airline lookup runs only when a client URL is present and at least one
            // config has uid type airline_code; otherwise regex matching runs directly.
            if (lookupPayload.info != null && lookupPayload.info.url != null) {
                // Check if we have a client request
                for (PrpAuthConfig config: networks) {
                    if (config.getUidType().equals("airline_code")) {
                        (new AirlineLookupCallback(this)).fetchAirlineCode(lookupPayload.info.url,
                                lookupPayload.info.userAgent);
                        return;
                    }
                }
            }

            lookupRegexes(networks);
        }

        @Override
        public void onExit() {
            super.onExit();
            unsubscribeLookup();
        }

        /**
         * Matches the regex from the activity against the configs; on no match or a null result it
         * falls back to the first wildcard.
         */
        private class LookupResultReceiver extends OMEventReceiver<LookupResultEvent> {
            @Override
            public void onEvent(LookupResultEvent event) {
                final List<PrpAuthConfig> networks = ((LookupPayload) getPayload()).networks;
                PrpAuthConfig toUse = null;

                if (event.matchedRegex != null) {
                    for (PrpAuthConfig config : networks) {
                        if (config.getUidType().equals("regex") && config.getUid().equals(event.matchedRegex)) {
                            toUse = config.clone();
                            break;
                        }
                    }
                }

                if (toUse != null) {
                    // newTask is true here because the lookup already opened PRP1LoginActivity,
                    // and LoginState then brings that activity to the front instead of clearing
                    // it.
                    loginWithConfig(toUse, true);
                } else {
                    loginFirstWildcard(networks, true);
                }
            }
        }

        /**
         * Holds the state weakly, so a pending HTTP request does not keep LookupState alive; if
         * the state is gone, the response is dropped.
         */
        private class AirlineLookupCallback implements HttpResponseListener {
            private final WeakReference<LookupState> lookupState;

            private AirlineLookupCallback(LookupState state) {
                lookupState = new WeakReference<>(state);
            }

            private void fetchAirlineCode(String url, String userAgent) {
                // The request uses 60-unit connection and read timeouts, follows redirects, and is
                // sent asynchronously with the given user agent.
                final ServiceHttpClient.Builder builder = HttpClientFactory.getIpassHttpClientBuilder();
                builder.setConnectionTimeout(60);
                builder.setReadTimeout(60);
                builder.setFollowRedirects(true);

                ServiceHttpClient client = builder.createIpassHttpClient();

                client.getAsync(url, userAgent, null, this);
            }

            @Override
            public void onResponse(HttpResponse response) {
                // The code is read from Response.flightInfo.airlineCode. A failed response, a null
                // body or missing JSON keys each fall through to handleAirlineCode(null).
                if (response.isSuccess()) {
                    String body = response.getResponseBody();
                    if (body != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            String airlineCode = jsonObject.getJSONObject("Response")
                                    .getJSONObject("flightInfo")
                                    .getString("airlineCode");
                            if (lookupState.get() != null) {
                                lookupState.get().handleAirlineCode(airlineCode);
                                return;
                            }
                        } catch (JSONException e) {
                            ConnectionLog.e("PRPLookupState", e.getMessage());
                        }
                    }
                }

                if (lookupState.get() != null) {
                    lookupState.get().handleAirlineCode((String)null);
                }
            }
        }
    }

    /**
     * Starts PRP1LoginActivity for the chosen config and forwards the activity's display and
     * status broadcasts into the state machine.
     */
    private static class LoginState extends WebviewState {
        private FHISConfig config;

        LoginState(StateMachine stateMachine) {
            super("PRPLoginState", stateMachine);
        }

        private void launchLoginActivity() {
            LoginPayload loginPayload = (LoginPayload) super.getPayload();
            config = loginPayload.config;

            Bundle b = new Bundle();
            b.putParcelable("config", config);
            b.putString("ssid", loginPayload.ssid);
            b.putString("un", loginPayload.username);
            b.putString("pwd", loginPayload.password);
            b.putString("action", "login");
            b.putString("initialUrl", appContext.getString(StringRes.am_i_on_url));

            Intent fhisActivity = new Intent(appContext, PRP1LoginActivity.class);
            fhisActivity.putExtras(b);
            // With newTask true the activity from the lookup step is reordered to the front;
            // otherwise a new task is started with the top cleared.
            fhisActivity.setFlags(loginPayload.newTask ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT :
                    (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

            appContext.startActivity(fhisActivity);
        }

        /**
         * Moves the machine to WebviewDisplayState by posting a PRPWebviewDisplayEvent with the
         * same displayId.
         */
        @Override
        void handleDisplay(WebviewDisplayEvent event) {
            ConnectionLog.i("PRPLoginState", "Received display event : ", event.displayId);
            PRPWebviewDisplayEvent prpEvent = new PRPWebviewDisplayEvent(event.displayId);
            prpEvent.setAccumulator(accumulator);
            super.postEvent(prpEvent);
        }

        /**
         * A status that arrives before any display event finishes the login directly from this
         * state; the success flag is recorded as "1" or "0".
         */
        @Override
        void handleStatus(WebviewStatusEvent event) {
            ConnectionLog.i("PRPLoginState", String.format("Received result : %s with %d status code", event.succeeded, event.statusCode));
            reportStatus(event.succeeded ? "1" : "0", event.statusCode);
            postLoginDone(event.succeeded, event.statusCode);
        }

        @Override
        public void onEnter() {
            // The reset before super.onEnter drops receivers left from an earlier entry, and
            // super.onEnter then subscribes fresh ones.
            reset();
            super.onEnter();
            launchLoginActivity();
        }

        @Override
        public void reset() {
            super.reset();
            config = null;
        }
    }

    /**
     * Waits for the login outcome while the webview is shown. A status event, or the state timeout
     * if no status came, produces the login-done event.
     */
    private static class WebviewDisplayState extends WebviewState {

        /**
         * Cleared on each entry and set by handleStatus, so a timeout after a real result reports
         * nothing.
         */
        private boolean statusReceived;

        WebviewDisplayState(StateMachine stateMachine) {
            super("PRPWebviewDisplayState", stateMachine);
        }

        @Override
        void handleDisplay(WebviewDisplayEvent event) {
            ConnectionLog.i("PRPWebviewDisplayState", "received display event");
        }

        @Override
        void handleStatus(WebviewStatusEvent event) {
            ConnectionLog.i("PRPWebviewDisplayState", String.format("Received result : %s with %d status code", event.succeeded, event.statusCode));
            statusReceived = true;
            reportStatus(event.succeeded ? "1" : "0", event.statusCode);
            postLoginDone(event.succeeded, event.statusCode);
        }

        @Override
        public void onEnter() {
            statusReceived = false;
            super.onEnter();
        }

        /**
         * The failure code 28012 goes both to the accumulator and to the done event, and so to the
         * connection-manager notification.
         */
        @Override
        public void onTimeout() {
            super.onTimeout();
            if (statusReceived) {
                return;
            }
            reportStatus("0", 28012);

            PRPLoginDoneEvent event = new PRPLoginDoneEvent(false, 28012);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }
    }

    /**
     * Base class for states that listen for webview broadcasts. It subscribes the display and
     * status receivers on entry, drops them on exit, and leaves the handling to subclasses.
     */
    private abstract static class WebviewState extends com.sollevel.statemachine.State {

        private DisplayEventReceiver displayReceiver;
        private StatusEventReceiver statusReceiver;

        WebviewState(String name, StateMachine stateMachine) {
            super(name, stateMachine);
        }

        void subscribeDisplay() {
            unsubscribeDisplay();
            displayReceiver = new DisplayEventReceiver();
            EventCenter.getInstance().subscribe(WebviewDisplayEvent.class, displayReceiver);
        }

        abstract void handleDisplay(WebviewDisplayEvent event);

        abstract void handleStatus(WebviewStatusEvent event);

        /**
         * Records the outcome as five accumulator leaves: the status code (under two keys), the
         * status flag, and the end time as formatted text and as epoch milliseconds.
         */
        void reportStatus(String connectionStatus, int sqmStatusCode) {
            ConnectionLog.i(ownerName, "SQM_CODE: ", sqmStatusCode);
            // Add accumulator for status and sqm code
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmStatusCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));

            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(sqmStatusCode)));
        }

        /**
         * The posted done event is handled by the outer onEvent, which broadcasts the
         * notification.
         */
        void postLoginDone(boolean succeeded, int sqmCode) {
            PRPLoginDoneEvent event = new PRPLoginDoneEvent(succeeded, sqmCode);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        void subscribeStatus() {
            unsubscribeStatus();
            statusReceiver = new StatusEventReceiver();
            EventCenter.getInstance().subscribe(WebviewStatusEvent.class, statusReceiver);
        }

        void unsubscribeDisplay() {
            if (displayReceiver != null) {
                EventCenter.getInstance().unsubscribe(displayReceiver);
            }
            displayReceiver = null;
        }

        void unsubscribeStatus() {
            if (statusReceiver != null) {
                EventCenter.getInstance().unsubscribe(statusReceiver);
            }
            statusReceiver = null;
        }

        /**
         * Receivers are subscribed on enter and removed on exit through reset.
         */
        @Override
        public void onEnter() {
            super.onEnter();
            subscribeDisplay();
            subscribeStatus();
        }

        @Override
        public void onExit() {
            super.onExit();
            reset();
        }

        /**
         * Also called directly from uninitialize, so it must work when nothing is subscribed; both
         * unsubscribe methods skip null receivers.
         */
        public void reset() {
            unsubscribeStatus();
            unsubscribeDisplay();
            statusReceiver = null;
            displayReceiver = null;
        }

        /**
         * These inner receivers call the subclass handlers; they exist only while the state is
         * subscribed.
         */
        private class DisplayEventReceiver extends OMEventReceiver<WebviewDisplayEvent> {
            @Override
            public void onEvent(WebviewDisplayEvent event) {
                handleDisplay(event);
            }
        }

        private class StatusEventReceiver extends OMEventReceiver<WebviewStatusEvent> {
            @Override
            public void onEvent(WebviewStatusEvent event) {
                handleStatus(event);
            }
        }
    }

    /**
     * Start state; login() leaves it by posting the lookup event.
     */
    private static class IdleState extends com.sollevel.statemachine.State {
        public IdleState(StateMachine stateMachine) {
            super("IdleState", stateMachine);
        }
    }

    /**
     * Returned as the machine's final state.
     */
    private static class ExitState extends com.sollevel.statemachine.State {
        public ExitState(StateMachine stateMachine) {
            super("ExitState", stateMachine);
        }
    }
}
