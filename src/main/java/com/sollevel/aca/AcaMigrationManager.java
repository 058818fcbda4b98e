/*
 * Runs a credential migration and reissue flow against a server and reacts to each reply. Event
 * receivers for connection progress, provisioning, reissue requests and user-entered email
 * addresses decide whether to start a request, and post a start event to a two-state machine.
 * Entering the in-progress state builds a JSON body from device data, config and user preferences
 * and sends it over HTTP. The HTTP callback routes the reply to error handling or to
 * handleServerResponse, which dispatches on the reply's "result" string and then posts a done
 * event that returns the machine to idle. Shared state includes the singleton, the static context,
 * requestData, retryCount, and persisted attempt timestamps and the AcaUIState ordinal.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.resources.StringRes;
import app.event.EventCenter;
import app.handler.ServiceEventHandler;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.AccountsConfigParser;
import com.sollevel.data.AcaPreferenceStore;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton with a private constructor, reached through getInstance; building it
 * starts the state machine and subscribes all receivers, so the first getInstance call begins
 * event handling.
 */
public class AcaMigrationManager {

    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static AcaMigrationManager instance;
    /**
     * Written only by the constructor, so it keeps the context from the first getInstance call;
     * any context passed on later calls is ignored.
     */
    private static Context appContext;

    /**
     * Counts delayed re-attempts after an "AuthorizedRetryLater" reply and is compared with
     * MAX_RETRY_COUNT; it lives only in memory, and most other results reset it to 0.
     */
    private int retryCount = 0;
    /**
     * Replaced each time a request body is built, so it always describes the latest request;
     * recordAcaMigrationResult writes response fields into it and state-change events carry it. It
     * is null until the first body is built.
     */
    AcaMigrationData requestData;

    /**
     * Persisted through AcaPreferenceStore as ordinal(), so reordering or inserting constants
     * changes the meaning of values already saved on the device.
     */
    public enum AcaUIState {
        NONE,
        EMAIL_VERIFICATION_START,
        EMAIL_VERIFIED,
        ENTER_ACTIVATION_CODE,
        ACTIVATION_CODE_ENTERED,
        SUCCEEDED,
        DEACTIVATED,
        RS_USER_TRY_AFTER_AUTH_SUCCESS
    }

    /**
     * Outcomes broadcast in OMAcaMigrationResponseEvent, but only for SendEmail and RsUserRetry
     * requests (see handleSendEmailResponse).
     */
    public enum AcaMigrationResponse {
        INIT,
        HTTPINTERFACE_ERRORS,
        INVALID_EMAIL_COMPANY_NOT_FOUND,
        VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND,
        EMAIL_SENT,
        RS_USER_RETRY_FAILED
    }

    /**
     * Serializes requests: the transition table moves from idle to in-progress only on a start
     * event and back only on a done event.
     */
    AcaMigrationStateMachine stateMachine;
    /**
     * Holds the last response passed through handleSendEmailResponse.
     */
    private AcaMigrationResponse lastAcaResponse = null;
    /**
     * UI-side handler that builds screen intents and receives outcome notifications; where a
     * helper finds it null, it logs an error and returns null or does nothing.
     */
    private ServiceEventHandler responseCallback;

    /**
     * The four receiver fields are kept so the subscribe methods can unsubscribe the previous
     * instance before registering a new one.
     */
    private ProvisionEventReceiver provisionReceiver;
    private ConnectionProgressReceiver connectionProgressReceiver;
    private ReissueEventReceiver reissueReceiver;
    private EmailAddressEventReceiver emailAddressReceiver;

    /**
     * The state machine must exist before the receivers subscribe, because each receiver posts
     * events into it as soon as a matching event arrives.
     */
    private AcaMigrationManager(Context context) {
        appContext = context;
        stateMachine = new AcaMigrationStateMachine(context, "OM.AcaMigrationStateMachine", "OM.AcaMigrationManager");
        subscribeConnectionProgress();

        subscribeReissueEvents();
        subscribeEmailAddressEvents();
        subscribeProvisionEvents();

        // register aca migration listener
        SQMHelper.registerAcaMigrationListener(appContext);
    }

    /**
     * Subject passed to ActivationLog.collectLog whenever an outcome should have its logs
     * gathered.
     */
    private static final String ACA_ACTIVATION_SUBJECT = "ACA_MIGRATION";

    private static final String TAG = "OM.AcaMigrationManager";
    /**
     * Also recorded as the HTTP response code string for every reply that reaches
     * handleServerResponse.
     */
    private static final int HTTP_SUCCESS_CODE = 200;

    /**
     * Used twice: as the limit on delayed retries after "AuthorizedRetryLater", and as the limit
     * on the persisted reissue failure counter in AcaHttpCallback.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * 3 * 60 * 1000 = 180,000 ms, passed as the delay to the state machine's postEvent.
     */
    private static final int RETRY_AFTER_3_MINUTES = 3 * 60 * 1000;// milliseconds
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; hasDayElapsed compares the time since the last saved
     * attempt against it.
     */
    private static final long ACA_ATTEMPT_INTERVAL_MILLIS = ((24 * 60 * 60) * 1000);// 24 hours

    /**
     * synchronized so concurrent first callers cannot build two managers, each with its own state
     * machine and subscriptions.
     */
    public static synchronized AcaMigrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AcaMigrationManager(context);
        }
        return instance;
    }

    /**
     * Returns null when no callback is set; deactivateClient then receives a null intent.
     */
    private Intent getEmaVerifiedScreenIntent(ArrayList<String> domainList) {
        Intent emaIntent = null;
        if (responseCallback != null) {
            emaIntent = responseCallback.makeAcaEmaVerifiedScreenIntent(domainList);
        } else {
            ActivationLog.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
        }
        return emaIntent;
    }

    /**
     * Broadcasts the success state change first, with the current requestData, and then tells the
     * UI callback.
     */
    private void notifyAcaSucceeded() {
        EventCenter.getInstance().broadcast(
                new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaStateType.aca_success, requestData,
                        EnumCredentialType.ACA_MIGRATED));
        if (responseCallback != null) {
            responseCallback.handleAcaSucceeded();
        } else {
            ActivationLog.e(TAG, "handleAcaSucceeded : Callback is null!");
        }

    }

    /**
     * Used when the user is suspended while the app is activated: the callback supplies the intent
     * handed on to deactivation, and the state-change event is tagged as suspended.
     */
    private void handleUserSuspendedActivated() {
        Intent intent = null;
        if (responseCallback != null) {
            intent = responseCallback.handleUserSuspendedInActivated();
        } else {
            ActivationLog.e(TAG, "handleUserSuspendedInActivated : Callback is null!");
        }
        deactivateClient(intent, OMAcaStateChangeEvent.AcaStateType.aca_user_suspended_deactivated);
    }

    /**
     * Used when the user is suspended and the app is already deactivated, so it only notifies the
     * UI and does not deactivate again.
     */
    private void handleUserSuspendedDeactivated() {
        if (responseCallback != null) {
            responseCallback.handleUserSuspendedInDeactivated();
        } else {
            ActivationLog.e(TAG, "handleUserSuspendedInDeactivated : Callback is null!");
        }
    }

    /**
     * Three cases. A reply to an RsUserRetry request collects logs and broadcasts
     * RS_USER_RETRY_FAILED. If the saved UI state is already RS_USER_TRY_AFTER_AUTH_SUCCESS,
     * nothing happens, so repeated replies do not notify the UI twice. Otherwise it saves that
     * state and notifies the callback. While that state is saved, ConnectionProgressReceiver skips
     * the CONNECTED trigger and instead starts a request after a WiFi login.
     */
    private void handleRoamServerUser(int requestId) {
        ActivationLog.i(TAG, "handleRoamServerUser");
        if (requestId == ACARequestType.RsUserRetry.ordinal()) {
            ActivationLog.collectLog(ACA_ACTIVATION_SUBJECT);
            sendAcaSendEmailResponseEvent(AcaMigrationResponse.RS_USER_RETRY_FAILED);
        } else if (AcaPreferenceStore.getAcaUIState(appContext) == AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS
                .ordinal()) {
            return;
        } else {
            ActivationLog.collectLog(ACA_ACTIVATION_SUBJECT);
            AcaPreferenceStore.setAcaUIState(appContext,
                    AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());
            if (responseCallback != null) {
                responseCallback.handleRoamServerUser();
            } else {
                ActivationLog.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
            }
        }
    }

    /**
     * Filters by request id. For example, an AcaCredRequest that gets
     * "InvalidEmail_CompanyNotFound" neither updates lastAcaResponse nor broadcasts, while a
     * SendEmail request that gets the same reply broadcasts INVALID_EMAIL_COMPANY_NOT_FOUND.
     */
    private void handleSendEmailResponse(int requestId, AcaMigrationResponse acaMigrationResponse) {
        if (requestId == ACARequestType.SendEmail.ordinal()
                || requestId == ACARequestType.RsUserRetry.ordinal()) {
            ActivationLog.i(TAG, "lastAcaSendEmailResponse=", acaMigrationResponse);
            lastAcaResponse = acaMigrationResponse;
            sendAcaSendEmailResponseEvent(acaMigrationResponse);
        }
    }

    /**
     * Returns null without a callback; the emailRequired branch passes the result straight to
     * deactivateClient.
     */
    private Intent makeEmailRequiredIntent(ArrayList<String> domainList) {
        Intent emailRequiredIntent = null;

        if (responseCallback != null) {
            emailRequiredIntent = responseCallback.makeAcaEmailRequiredIntent(domainList);
        } else {
            ActivationLog.e(TAG, "makeAcaEmailRequiredIntent : Callback is null!");
        }
        return emailRequiredIntent;
    }

    /**
     * Used by deactivateClient when the client is already deactivated, to show the verified screen
     * directly.
     */
    private void launchEmailVerifiedActivity(ArrayList<String> domainList) {
        if (responseCallback != null) {
            responseCallback.launchAcaEmailVerifiedActivity(domainList);
        } else {
            ActivationLog.e(TAG, "launchAcaEmailVerifiedActivity : Callback is null!");
        }
    }

    /**
     * Method checks if the current credential of the user is rejected
     * 
     * @return true, if the credential is rejected else false
     */
    private boolean isCredentialRejected() {
        // Exact, case-sensitive match on "REJECTED"; a successful reissue sets the value to
        // "UNRESOLVED" when credential checks are enabled, which stops this check from asking for
        // another reissue.
        UserPreferences userPreferences = UserPreferences.getInstance(appContext);
        if (userPreferences.getAuthCheckResult().equals("REJECTED")) {
            return true;
        }
        return false;
    }

    /**
     * When the activated state is 0 (logged as already deactivated), it shows the email-verified
     * screen with the stored domain list and ignores the passed intent. Otherwise it broadcasts
     * the state change, saves a nonzero client base version with the deactivated flag, and only
     * then asks ProvisionManager to deactivate with the intent.
     */
    private void deactivateClient(Intent intent, OMAcaStateChangeEvent.AcaStateType state) {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);

        if (appPrefs.getAppActivatedState() == 0) {
            launchEmailVerifiedActivity(AcaPreferenceStore.getAcaDomainList(appContext));
            ActivationLog.i(TAG, "Client is already deactivated");
            return;
        }

        EventCenter.getInstance().broadcast(
                new OMAcaStateChangeEvent(state, requestData, EnumCredentialType.ACA_MIGRATED));
        // A base version of 0 skips saving, so no deactivated flag or version is stored for that
        // case.
        int clientBaseVersion = appPrefs.getClientBaseVersion();
        if (clientBaseVersion != 0) {
            AcaPreferenceStore.saveClientBaseVersion(appContext, clientBaseVersion);
            AcaPreferenceStore.setAcaDeactivated(appContext, true);
            ActivationLog.i(TAG, "Setting aca deactivated true, clientBaseVersion: ",
                    clientBaseVersion);
            AcaPreferenceStore.setAcaDeactivationStateAndVersion(appContext, true, clientBaseVersion);
        }

        ProvisionManager.getInstance(appContext).deactivate(false, true, intent);

    }    

    /**
     * A saved timestamp of 0 makes the difference equal to the current epoch time, so the result
     * is true; storing 0 therefore means "allow the next attempt now", and the "elapsed" line is
     * not logged for it. Example: last attempt at T and now T + 3,600,000 gives 1 h, less than
     * 86,400,000, so false. A timestamp in the future gives a negative difference and also false.
     */
    private boolean hasDayElapsed(long timeStamp) {
        long currentTimeStamp = System.currentTimeMillis();
        ActivationLog.i(TAG, "Current timestamp:", String.valueOf(currentTimeStamp),
                " Last check timestamp:", String.valueOf(timeStamp));
        if ((currentTimeStamp - timeStamp) >= ACA_ATTEMPT_INTERVAL_MILLIS) {
            if (timeStamp > 0) {
                ActivationLog.i(TAG, "24 hrs have elapsed");
            }
            return true;
        } else {
            ActivationLog.i(TAG, "24 hrs have not elapsed");
            return false;
        }
    }

  
    /**
     * The payload has an empty email address, so it suits AcaCredRequest and AcaCredReissueRequest
     * but not SendEmail.
     */
    private void postRequestStartEvent(ACARequestType request) {
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(request);
        stateMachine.postEvent(startEvent);

    }

    /**
     * Carries the request type and optional email into the in-progress state, which reads them in
     * onEnter.
     */
    class AcaRequestPayload extends Payload {
        private ACARequestType requestType;
        private String emailAddress;

        public AcaRequestPayload(ACARequestType requestType) {
            // Defaults to empty rather than null; the two-argument constructor stores whatever it
            // is given, including the null passed on WiFi login.
            this.emailAddress = "";
            this.requestType = requestType;
        }

        public AcaRequestPayload(ACARequestType requestType, String emailAddress) {
            this.requestType = requestType;
            this.emailAddress = emailAddress;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public ACARequestType getRequestType() {
            return requestType;
        }
    }

    /**
     * Every start event gets a fresh payload, which the machine hands to the state it enters.
     */
    class AcaRequestStartEvent extends StateMachineEvent {
        public AcaRequestStartEvent(ACARequestType requestType) {
            super("AcaRequestStartEvent");
            payload = new AcaRequestPayload(requestType);
        }

        public AcaRequestStartEvent(ACARequestType requestType, String emailAddress) {
            super("AcaRequestStartEvent");
            payload = new AcaRequestPayload(requestType, emailAddress);
        }
    }

    /**
     * Carries no payload; it is posted after each HTTP callback and on the in-progress timeout,
     * and both return the machine to idle.
     */
    class AcaRequestDoneEvent extends StateMachineEvent {
        public AcaRequestDoneEvent() {
            super("AcaRequestDoneEvent");
        }
    }

    /**
     * Called only for HTTP 200 replies. It records the result first, then dispatches on the
     * "result" value ignoring case, so each reply takes exactly one branch. Most branches reset
     * retryCount and set or clear the attempt timestamp that gates the next automatic request.
     */
    private void handleServerResponse(String response, int requestId) {
        try {
            // getJsonResult returns "" when the body is not JSON or has no "result" key, and ""
            // reaches the final else branch below.
            String result = getJsonResult(response); // will contain one of the possible responses, eg. Success, EmailSent, etc
            // recordAcaMigrationResult compares with "Success" case-sensitively, so a reply of
            // "success" is handled as success here but recorded without a username.
            recordAcaMigrationResult(String.valueOf(HTTP_SUCCESS_CODE), "", result, response);
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);

            // Set for results the UI should react to; the ServiceNotEnabled/ServerError,
            // AuthorizedRetryLater and NoAction branches leave it false.
            boolean callHandleNotification = false;
            ActivationLog.i(TAG, "server response result", result);
            if (result.equalsIgnoreCase("Success")) {
                retryCount = 0;
                // Saving 0 lets hasDayElapsed return true on the next check, so the gate does not
                // delay the following automatic request.
                appPrefs.saveACAMigrationAttemptTS(0);
                String cookie = getJsonStatus(response);
                // Credentials are stored before the cookie is updated; handleCredentialsResponse
                // catches its own exceptions, so the cookie update still runs if parsing fails.
                handleCredentialsResponse(response, requestId);
                AcaCookieManager.getInstance(appContext).updateCookie(cookie, true);
                callHandleNotification = true;
            } else if (result.equalsIgnoreCase("emailRequired")) {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0);
                final ArrayList<String> domainList = parseDomainList(response);
                AcaPreferenceStore.setAcaDomainList(appContext, domainList); // save latest domain list
                launchEmailVerificationIfNeeded(domainList);
                AcaPreferenceStore.setAcaUIState(appContext,
                        AcaUIState.EMAIL_VERIFICATION_START.ordinal());
                handleSendEmailResponse(requestId, AcaMigrationResponse.INIT);
                // The domain list is read back from the store, so the intent uses the list saved
                // just above.
                Intent emailRequiredIntent = makeEmailRequiredIntent(AcaPreferenceStore
                        .getAcaDomainList(appContext));
                callHandleNotification = true;
                deactivateClient(emailRequiredIntent, OMAcaStateChangeEvent.AcaStateType.aca_deactivated);
            } else if (result.equalsIgnoreCase("InvalidEmail_CompanyNotFound")) {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // allow aca request
                handleSendEmailResponse(requestId, AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND);
                callHandleNotification = true;
                ActivationLog.collectLog(ACA_ACTIVATION_SUBJECT);
            } else if (result
                    .equalsIgnoreCase("ValidEmail_FavoriteProfileNotFound")) {
                ActivationLog.i(TAG, "valid email address but favorite profile not found");
                handleSendEmailResponse(requestId, AcaMigrationResponse.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);
                callHandleNotification = true;
                ActivationLog.collectLog(ACA_ACTIVATION_SUBJECT);
            } else if (result.equalsIgnoreCase("EmailSent")) {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // allow aca request from now on
                AcaPreferenceStore
                        .setAcaUIState(appContext, AcaUIState.EMAIL_VERIFIED.ordinal());
                handleSendEmailResponse(requestId, AcaMigrationResponse.EMAIL_SENT);
                callHandleNotification = true;
                Intent emaVerifiedScreenIntent = getEmaVerifiedScreenIntent(AcaPreferenceStore
                        .getAcaDomainList(appContext));
                deactivateClient(emaVerifiedScreenIntent, OMAcaStateChangeEvent.AcaStateType.aca_deactivated);
            } else if (result.equalsIgnoreCase("Deactivate_UserSuspended")) {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // allow aca request from
                                                       // now on
                AcaPreferenceStore.setAcaUIState(appContext, AcaUIState.DEACTIVATED.ordinal());
                callHandleNotification = true;
                // Forces log collection for every suspended reply, whether the app is activated or
                // not.
                EventCenter.getInstance().broadcast(
                        new OMForceCollectLogsEvent(null, "activation",
                                "ACA_DEACTIVATE_USER_SUSPENDED"));

                // A nonzero activated state takes the deactivation path; 0 only notifies the UI.
                if (appPrefs.getAppActivatedState() != 0) {
                    handleUserSuspendedActivated();
                } else {
                    handleUserSuspendedDeactivated();
                }

            } else if (result.equalsIgnoreCase("ServiceNotEnabled")
                    || result.equalsIgnoreCase("ServerError")) {
                retryCount = 0;
                ActivationLog.i(TAG, "Received ", result, ", will retry after 24 hours");
                // Saving the current time makes hasDayElapsed return false for the next 24 hours,
                // so automatic attempts pause for a day.
                appPrefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
            } else if (result.equalsIgnoreCase("AuthorizedRetryLater")) {
                // The timestamp is saved even when a retry is scheduled; the delayed retry posts
                // its start event directly and skips the 24-hour gate in maybeStartAcaRequest.
                appPrefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
                final ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(appContext);
                boolean isConnected = connMgr.isWifiConnected() || connMgr.isMdsConnected();
                // Example: the first reply with retryCount 0 while connected schedules a retry in
                // 3 minutes and raises the count to 1. After three such retries the count is 3, so
                // the next reply resets it to 0 and no retry is scheduled, leaving only the
                // 24-hour gate.
                if (retryCount < MAX_RETRY_COUNT && isConnected) {
                    // re-try after 3 mins
                    sendStartAcaRequestDelayedEvent(ACARequestType.AcaCredRequest,
                            RETRY_AFTER_3_MINUTES);
                    // The increment happens inside this log call's arguments; removing or
                    // reordering the call would stop the count from advancing.
                    ActivationLog.i(TAG, "Received ", result, "retrying re-attempt #",
                            ++retryCount);
                } else {
                    retryCount = 0;
                    ActivationLog.i(TAG, "Received ", result,
                            "reached maximum number of re-tries, isConnected=",
                            isConnected);
                }
            } else if (result.equalsIgnoreCase("NoAction")) {
                retryCount = 0;
                ActivationLog.i(TAG, "Received NoAction, nothing to do..");
                // no action is taken on receiving this result
            } else if (result
                    .equalsIgnoreCase("RS_AuthorizationFailed_Retry")) {
                retryCount = 0;
                handleRoamServerUser(requestId);
                callHandleNotification = true;
            } else {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // allow aca request from now on
                ActivationLog.i(TAG, "unknown response code", result);
                callHandleNotification = true;
            }

            // Runs after the branch's own work, including any deactivation it started.
            if (callHandleNotification) {
                handleNotifications();
            }

        } catch (Exception e) {
            ActivationLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads emaildetails.domainlist; on a JSONException it returns whatever entries were already
     * collected, possibly none, so callers never get null.
     */
    private ArrayList<String> parseDomainList(String response) {
        ArrayList<String> domainList = new ArrayList<String>();

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONObject("emaildetails")
                    .getJSONArray("domainlist");
            int domainCount = jsonArray.length();
            for (int i = 0; i < domainCount; i++) {
                domainList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            ActivationLog.e(TAG, "getDomainList", e.getMessage());
        }
        return domainList;
    }

    private void launchEmailVerificationIfNeeded(
            ArrayList<String> domainList) {

        // Returns early when the saved state is already EMAIL_VERIFICATION_START, so the profile
        // id is saved only once per email-verification round.
        if (AcaUIState.EMAIL_VERIFICATION_START.ordinal() == AcaPreferenceStore
                .getAcaUIState(appContext)) {
            ActivationLog
                    .i(TAG,
                            "Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
            return;
        }

        final String profileID = Config.getInstance(appContext).getProfileID();
        // The saved id is the one buildEmailPostData sends later, instead of the current Config
        // value.
        AcaPreferenceStore.setProfileId(appContext, profileID); // save profile
                                                                // id
        ActivationLog.collectLog(ACA_ACTIVATION_SUBJECT);
    }

    /**
     * True only when ACA is enabled in accounts and the credential type is neither ACA_MIGRATED
     * nor AUTO_ASSIGNED; with ACA disabled it returns false whatever the credential type.
     */
    private boolean isAcaMigrationNeeded() {
        final Config config = Config.getInstance(appContext);
        final boolean hasAcaClient = config.isACAEnaledInAccounts();
        final UserPreferences userPref = UserPreferences.getInstance(appContext);
        EnumCredentialType credType = userPref.getCredType();
        boolean hasAcaCreds = (credType == EnumCredentialType.ACA_MIGRATED
                || credType == EnumCredentialType.AUTO_ASSIGNED);
        // if ACAMigrated or ACAAuto, consider it migrated
        if (hasAcaClient) {
            if (!hasAcaCreds) {
                ActivationLog.i(TAG, "ACA is enabled in accounts, "
                        + "but ACA credentials are not available..initiating ACA migration process");
                return true;
            }
            ActivationLog.i(TAG, "Already migrated to ACA");
        }
        return false;
    }

    /**
     * Only auto-assigned credentials are checked. Missing credential parts are tested before a
     * rejected auth check, and either one means a reissue is needed.
     */
    private boolean isReissueNeeded() {
        UserPreferences userPref = UserPreferences.getInstance(appContext);

        if (userPref.isAutoAssignedCredentials()) {
            if (isAcaCredEmpty()) {
                ActivationLog.i(TAG,
                        "aca:isACACredEmpty() returned true, need to start reissue request");
                return true;
            }
            if (isCredentialRejected()) {
                ActivationLog.i(TAG,
                        "aca:CredentailsCheck rejected the creds, need to start reissue request");
                return true;
            }
        }
        return false;
    }

    /**
     * Method checks if the ACA credentials are empty or not
     * 
     * @return true if either username or domain or dynamic credential data is
     *         empty or null; false otherwise
     */
    private boolean isAcaCredEmpty() {
        // Example: username and domain set but an empty secret logs the missing dynamic part and
        // returns true; an empty username returns true without logging; all four present returns
        // false.
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String userName = userPref.getUserName();
        String domain = userPref.getDomain();
        if (!StringUtils.isNullOrEmpty(userName) && !StringUtils.isNullOrEmpty(domain)) {
            String userAuthToken = userPref.getAcaUserAuthToken();
            String acaSecret = userPref.getAcaSecret();
            if (!StringUtils.isNullOrEmpty(userAuthToken) && !StringUtils.isNullOrEmpty(acaSecret)) {
                return false;
            }
            ActivationLog.i(TAG,
                    "isACACredEmpty: dynamic password param/s missing, re-issue required..");
        }
        return true;
    }

    /**
     * Fills the response part of the current requestData and broadcasts the whole record, so the
     * recording pairs this reply with the most recently built request. HTTP errors pass an empty
     * result and response, so no username is parsed.
     */
    private void recordAcaMigrationResult(String httpRepsonseCode, String error, String result,
            String response) {
        String username = "";
        if (result.equals("Success")) {
            username = parseCredentials(response);
        }

        populateResponseData(requestData.responseData, httpRepsonseCode, error, result, username);
        OMAcaMigrationRecordingEvent migrationRecordingEvent = new OMAcaMigrationRecordingEvent(
                requestData);
        EventCenter.getInstance().broadcast(migrationRecordingEvent);
    }

    /**
     * Stamps the moment the reply was recorded, in GMT with the shown pattern.
     */
    private void populateResponseData(AcaMigrationData.ResponseData responseData,
            String statusCode, String error, String result, String user) {
        responseData.setHttpResponseCode(statusCode);
        responseData.setError(error);
        responseData.setAcaMigarationResponseCode(result);
        responseData.setUsername(user);
        responseData.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
    }

    /**
     * Mirrors the post body fields for recording, with one difference: only whether a password
     * exists is stored, as "true" or "false", never the password itself.
     */
    private void populateRequestData(AcaMigrationData.RequestData requestData, String lang, String targetPlatform,
            String targetClass,
            String productName, String productVersion, String guid, String manufacturer, String model,
            String username,
            boolean bPresent, String profileId, String customerId, String emailAddress, String dialerId,
            ACARequestType type) {

        requestData.setLang(lang);
        requestData.setTargetplatform(targetPlatform);
        requestData.setTargetclass(targetClass);
        requestData.setProductname(productName);
        requestData.setProductversion(productVersion);
        requestData.setGuid(guid);
        requestData.setManufacturer(manufacturer);
        requestData.setModel(model);
        requestData.setUsername(username);
        requestData.setPasswordpresent(String.valueOf(bPresent));
        requestData.setProfileid(profileId);
        requestData.setCustomerid(customerId);
        requestData.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
        requestData.setEmailaddress(emailAddress);
        requestData.setRequestType(type);
        requestData.setDialerid(dialerId);
    }

    private void sendAcaSendEmailResponseEvent(AcaMigrationResponse acaSendEmailResponse) {
        OMAcaMigrationResponseEvent acaSendEmailResponseEvent = new OMAcaMigrationResponseEvent(
                acaSendEmailResponse);
        EventCenter.getInstance().broadcast(acaSendEmailResponseEvent);
        ActivationLog.d(TAG, "sendAcaSendEmailResponseEvent:",
                acaSendEmailResponseEvent.getAcaMigrationResponse().name());

    }

    /**
     * Reads device, locale, config and preference values, replaces requestData with a new record
     * of them, and returns the JSON body. An email address is added only for reissue requests,
     * taken from the stored activation email.
     */
    private String buildRequestBody(ACARequestType requestType) {

        String target_class = appContext.getString(StringRes.target_class);
        String productName = appContext.getString(StringRes.entity_name);
        String productVersion = appContext.getString(StringRes.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String deviceId = DeviceInfo.getSecuredDeviceId(appContext);
        // The XML-escaped values are both recorded and sent in the JSON body.
        String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(Build.MODEL);
        ActivationLog.i(TAG, "manufacturer:", manufacturer, "model:", model);

        Config config = Config.getInstance(appContext);
        String profileID = config.getProfileID();
        String customerID = config.getCompanyID();
        // The same prefix+username@domain form that parseCredentials builds from a reply.
        String username = buildUserNai();

        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String password = userPref.getPassword();
        boolean pwdPresent = !StringUtils.isNullOrEmpty(password);
        // Omitted from the body when empty, because buildPostData adds dialerid only when
        // non-empty.
        String dialerid = ApplicationPrefs.getInstance(appContext).getClientID();
        String emailAddress = "";
        if (requestType == ACARequestType.AcaCredReissueRequest) {
            emailAddress = userPref.getActivationEmail();
        }
        requestData = new AcaMigrationData();
        populateRequestData(requestData.requestData, lang, "Android", target_class, productName,
                productVersion, deviceId,
                manufacturer, model, username, pwdPresent, profileID, customerID, emailAddress,
                dialerid, requestType);// record the request data in the same format as the post data
        return buildPostData(lang, "Android", target_class, productName, productVersion, deviceId,
                manufacturer, model, username, password,
                profileID, customerID, emailAddress, dialerid);
    }

    /**
     * Builds prefix+username@domain from the reply for recording. It returns "" when "credentials"
     * is absent or null, or when the username is empty. Example: prefix "p", username "u", domain
     * "" gives "pu@", and the trailing "@" is removed to give "pu". A parse error keeps the fields
     * read before it.
     */
    private String parseCredentials(String result)
    {
        String cred = "";
        String username = "";
        String prefix = "";
        String domain = "";
        try {
            JSONObject jsonResult = new JSONObject(result);

            if (!jsonResult.isNull("credentials"))
            {
                JSONObject credentialsObject = jsonResult
                        .getJSONObject("credentials");
                if (!credentialsObject.isNull("prefix")) {
                    prefix = credentialsObject
                            .getString("prefix");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: prefix value is null");
                }

                if (!credentialsObject.isNull("username")) {
                    username = credentialsObject
                            .getString("username");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: username value is null");
                }

                if (!credentialsObject.isNull("domain")) {
                    domain = credentialsObject
                            .getString("domain");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: domain value is null");
                }
            } else {
                ActivationLog.i(TAG,
                        "null credentials");
                return cred;
            }

        } catch (Exception e) {
            ActivationLog.e(TAG, e.getMessage());
        }

        // An empty username leaves cred as "", even when a prefix or domain was present.
        if (!StringUtils.isNullOrEmpty(username)) {
            cred = String.format("%s%s@%s", prefix, username, domain);
        }
        if (cred.endsWith("@")) {
            StringBuffer sb = new StringBuffer(cred);
            sb.deleteCharAt(sb.length() - 1);
            cred = sb.toString();
        }

        ActivationLog.i(TAG, "Cred from JSON response :", CoreUtil.addEncDelimiter(
                CoreUtil.obfuscateParam(cred, username, 2, false)));

        return cred;
    }
    /**
     * Reads every credential field the reply may carry, keeping empty defaults for missing ones,
     * and applies them only when credtype is ACAMigrated or AutoAssigned, ignoring case. It is
     * synchronized so two replies cannot interleave their preference writes.
     */
    private synchronized void handleCredentialsResponse(String response, int requestId) {
        String prefix = "";
        String domain = "";
        String username = "";
        // null rather than "" so a reply without a password leaves the stored password untouched.
        String password = null;
        String credType = "";
        String activationEmail = "";
        String userAuthToken = "";
        String acaSecret = "";
        String sessionIdentifierPrefix = "";
        String dialerid = "";

        try {
            JSONObject jsonResult = new JSONObject(response);

            if (!jsonResult.isNull("credentials")) {
                JSONObject credentialsObject = jsonResult
                        .getJSONObject("credentials");

                if (!credentialsObject.isNull("prefix")) {
                    prefix = credentialsObject
                            .getString("prefix");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: prefix value is null");
                }

                if (!credentialsObject.isNull("username")) {
                    username = credentialsObject
                            .getString("username");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: username value is null");
                }

                if (!credentialsObject.isNull("domain")) {
                    domain = credentialsObject
                            .getString("domain");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: domain value is null");
                }

                if (!credentialsObject
                        .isNull("password")) {
                    password = credentialsObject
                            .getString("password");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: password value is null");
                }

                if (!credentialsObject.isNull("credtype")) {
                    credType = credentialsObject
                            .getString("credtype");
                } else {
                    ActivationLog
                            .i(TAG,
                                    "handleSuccessResponse: credtype value is null");
                }

                if (!credentialsObject
                        .isNull("activationemail")) {
                    activationEmail = credentialsObject
                            .getString("activationemail");
                } else {
                    ActivationLog
                            .i(TAG,
                                    "handleSuccessResponse: activationemail value is null");
                }

                if (!credentialsObject
                        .isNull("secret")) {
                    acaSecret = credentialsObject
                            .getString("secret");
                } else {
                    ActivationLog.i(TAG,
                            "handleSuccessResponse: secret value is null");
                }

                if (!credentialsObject
                        .isNull("authtoken")) {
                    userAuthToken = credentialsObject
                            .getString("authtoken");
                } else {
                    ActivationLog
                            .i(TAG,
                                    "handleSuccessResponse: authtoken value is null");
                }

                if (!credentialsObject
                        .isNull("sessionIdentifierPrefix")) {
                    sessionIdentifierPrefix = credentialsObject
                            .getString("sessionIdentifierPrefix");
                } else {
                    ActivationLog
                            .i(TAG,
                                    "handleSuccessResponse: sessionIdentifierPrefix value is null");
                }
            }

            if (!jsonResult.isNull("dialerId")) {
                dialerid = jsonResult
                        .getString("dialerId");
            } else {
                ActivationLog
                        .i(TAG,
                                "handleSuccessResponse: dialerId value is null");
            }

            // if credentials type is null or left blank, treat it as a failure
            // case
            if (!StringUtils.isNullOrEmpty(credType)
                    && (credType.equalsIgnoreCase("ACAMigrated") ||
                            credType.equalsIgnoreCase("AutoAssigned"))) {
                // A SendEmail reply that carries credentials still stores them below, but does not
                // mark SUCCEEDED or notify success.
                if (ACARequestType.AcaCredRequest.ordinal() == requestId
                        || ACARequestType.RsUserRetry.ordinal() == requestId) {
                    ActivationLog.i(TAG, "aca migration request succeeded..");
                    // Must run before setCredentials below, because it saves the current manual
                    // credentials that setCredentials then overwrites; restoreNonAcaCredentials
                    // reads them back later.
                    storeNonAcaCredentials();
                    AcaPreferenceStore.setAcaUIState(appContext,
                            AcaUIState.SUCCEEDED.ordinal());
                    notifyAcaSucceeded();
                }

                ActivationLog.i(2, TAG, "Received aca creds- " +
                        "prefix:", prefix, " username:", CoreUtil.addEncDelimiter(username),
                        " domain:", domain);

                UserPreferences userPrefs = UserPreferences.getInstance(appContext);
                userPrefs.setSessionIdentifierPrefix(sessionIdentifierPrefix);
                // override the user provisioned accounts settings
                userPrefs.setCredentials(prefix, username, domain, true);
                if (password != null) {
                    userPrefs.setPassword(password);
                }

                boolean isReissue = ACARequestType.AcaCredReissueRequest.ordinal() == requestId;
                // On reissue the stored credential type wins over the server's: ACA_MIGRATED
                // becomes "ACAMigrated" and AUTO_ASSIGNED becomes "AutoAssigned", so a reissue
                // does not change the type. Any other stored type keeps the server value.
                if (isReissue) {
                    EnumCredentialType type = userPrefs.getCredType();
                    if (type == EnumCredentialType.ACA_MIGRATED) {
                        credType = "ACAMigrated";
                    } else if (type == EnumCredentialType.AUTO_ASSIGNED) {
                        credType = "AutoAssigned";
                    }
                }
                userPrefs.setDynamicCredData(credType, activationEmail, acaSecret, userAuthToken);

                // disallow editing of user settings
                ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
                // Accounts are rebuilt after settings are locked and the new credentials are
                // stored, so the rebuilt accounts use the new credentials.
                applicationPrefs.enableAccountSettings(false);

                Config config = Config.getInstance(appContext);
                config.createAccounts();

                ActivationLog.i(TAG, "Migrated to or received AutoAssigned credentials.");

                saveDialerId(dialerid);

                if (isReissue) {
                    ActivationLog.i(TAG, "aca cred reissue request succeeded..");
                    EventCenter.getInstance().broadcast(
                            new OMAcaStateChangeEvent(
                                    OMAcaStateChangeEvent.AcaStateType.aca_reissue_success,
                                    requestData, EnumCredentialType.ACA_MIGRATED));
                    Config cfg = Config.getInstance(appContext);
                    // Resetting the check result stops isCredentialRejected from asking for
                    // another reissue right after one succeeded.
                    if (cfg.isCheckCredEnabled())
                    {
                        userPrefs.setAuthCheckResult("UNRESOLVED");
                    }
                }
            } else {
                // Credentials of any other type, including an empty type, are logged and discarded
                // without touching preferences.
                ActivationLog.w(TAG, "Invalid credentials type: ", credType);
            }

        } catch (Exception e) {
            ActivationLog.e(TAG, e.getMessage());
        }
    }

    private void saveDialerId(String dialerid) {
        // Skipped for an empty id, for "-1", or for an id equal to the current one, so only a real
        // change is written and logged.
        String currentDialerId = ApplicationPrefs.getInstance(appContext).getClientID();
        if (!StringUtils.isNullOrEmpty(dialerid)
                && !dialerid.equals("-1") && !dialerid.equals(currentDialerId)) {
            ApplicationPrefs.setClientID(appContext, dialerid);
            ActivationLog.i(TAG, "DialerId=", dialerid, " saved during aca migration success");
        }
    }

    /**
     * Method to store non ACA assigned credentials
     */
    private void storeNonAcaCredentials() {
        // Copies the current prefix, username, domain and password into AcaPreferenceStore just
        // before migrated credentials replace them.
        ActivationLog.i(TAG, "Storing non-aca credentials..");
        UserPreferences userPrefs = UserPreferences.getInstance(appContext);
        String prefix = userPrefs.getPrefix();
        String username = userPrefs.getUserName();
        String domain = userPrefs.getDomain();
        String password = userPrefs.getPassword();
        AcaPreferenceStore.saveNonAcaCredentials(appContext, prefix, username, domain, password);
    }

    /**
     * Method to restore Non ACA credentials after deactivation of ACA
     */
    private void restoreNonAcaCredentials(Config config) {
        // Clears the dynamic credential data, re-enables account editing, and rebuilds accounts
        // before reading allowEditCache, so the editable flag comes from the rebuilt accounts. It
        // then restores the saved manual credentials, clears the store and broadcasts the revert.
        ActivationLog.i(TAG, "Restoring non-aca creds");

        UserPreferences userPrefs = UserPreferences.getInstance(appContext);
        // empty the dynamic password data
        userPrefs.setDynamicCredData("", "", "", "");

        // enable user to edit settings
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
        applicationPrefs.enableAccountSettings(true);

        config.createAccounts();
        AccountsConfigParser acct = config.getAccounts();
        String prefix = AcaPreferenceStore.getNonAcaPrefix(appContext);
        String username = AcaPreferenceStore.getNonAcaUserName(appContext);
        String domain = AcaPreferenceStore.getNonAcaDomain(appContext);

        boolean editableCache = acct.allowEditCache();
        userPrefs.setCredentials(prefix, username, domain, editableCache);
        // password may not be there
        String password = AcaPreferenceStore.getNonAcaPwd(appContext);
        // A missing saved password becomes "", so the restore always overwrites the migrated
        // password.
        password = (password == null) ? "" : password;
        userPrefs.setPassword(password);

        // Runs only after all saved values have been read above; clearing earlier would restore
        // empty credentials.
        AcaPreferenceStore.clearPref(appContext); // clear saved values
        EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(
                OMAcaStateChangeEvent.AcaStateType.reverted_to_manual_assigned, requestData,
                EnumCredentialType.MANUAL_ASSIGNED));
    }

    /**
     * A real HTTP status such as 404 is recorded as httpResponseCode "404" with an empty error
     * name, while -3 and -1 record an empty code with the error name instead. SendEmail and
     * RsUserRetry requests also broadcast HTTPINTERFACE_ERRORS.
     */
    private void handleHttpError(int statusCode, String response, int requestId) {

        String httpResponseCode = "";
        String errorName = "";
        
        // -3: connection timeout, -1: connection failure
        if (statusCode == -3) {
            errorName = "timeout";
        } else  if (statusCode == -1) {
            errorName = "connectionerror";
        } else {
            httpResponseCode = String.valueOf(statusCode);
        }
        ActivationLog.e(TAG, "http error code " + statusCode);
        ActivationLog.i(TAG, "Response: ", response);

        handleSendEmailResponse(requestId, AcaMigrationResponse.HTTPINTERFACE_ERRORS);
        recordAcaMigrationResult(httpResponseCode, errorName, "", "");

    }

    /**
     * Each subscribe method first unsubscribes the receiver it registered before, so calling it
     * again leaves exactly one subscription of that kind.
     */
    void subscribeConnectionProgress() {
        if (connectionProgressReceiver != null) {
            EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
        }
        connectionProgressReceiver = new ConnectionProgressReceiver();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
                connectionProgressReceiver);
    }

    void subscribeReissueEvents() {
        if (reissueReceiver != null) {
            EventCenter.getInstance().unsubscribe(reissueReceiver);
        }
        reissueReceiver = new ReissueEventReceiver();
        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class,
                reissueReceiver);
    }

    void subscribeEmailAddressEvents() {
        if (emailAddressReceiver != null) {
            EventCenter.getInstance().unsubscribe(emailAddressReceiver);
        }
        emailAddressReceiver = new EmailAddressEventReceiver();
        EventCenter.getInstance().subscribe(OMAcaEmailAddressProvidedEvent.class,
                emailAddressReceiver);
    }

    /**
     * Same pattern as the other subscribe methods, for provisioning events.
     */
    private void subscribeProvisionEvents() {
        if (provisionReceiver != null) {
            EventCenter.getInstance().unsubscribe(provisionReceiver);
        }
        provisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
    }

    /**
     * On CONNECTED with activated state 2, it runs the full gated check, including reissue, unless
     * an RS user try is pending. On a WiFi LOGIN_SUCCESS during such a try, it starts a credential
     * request right away, without the 24-hour gate.
     */
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent evt) {
            if (evt != null) {
                boolean isRsUserTryInProgress = false;
                if (AcaPreferenceStore.getAcaUIState(appContext) == AcaUIState.RS_USER_TRY_AFTER_AUTH_SUCCESS
                        .ordinal()) {
                    isRsUserTryInProgress = true;
                }
                switch (evt.getStatus()) {
                    case CONNECTED:
                        boolean activated = ApplicationPrefs.getInstance(appContext)
                                .getAppActivatedState() == 2 ? true : false;
                        if (activated && !isRsUserTryInProgress) {
                            maybeStartAcaRequest(true);
                        }
                        break;
                    case LOGIN_SUCCESS:
                        if (isRsUserTryInProgress
                                && evt.getNetworkType().equals(EnumOMNetworkType.WIFI)) {
                            ActivationLog.d(TAG, "logged in successfully");
                            // The cast relies on the WiFi network-type check just above.
                            WiFiNetwork network = (WiFiNetwork) evt.getNetwork();
                            // only proceed if the login is to a GIS network
                            if (network.getAccessType().equals(EnumAuthenticationMethod.GIS)) {
                                // Posts an AcaCredRequest rather than RsUserRetry, so a reply of
                                // "RS_AuthorizationFailed_Retry" to it reaches the saved-state
                                // check in handleRoamServerUser.
                                sendAcaRequestStartEvent(
                                        ACARequestType.AcaCredRequest,
                                        null);
                            }
                        }
                    // LOGIN_SUCCESS has no break and continues into this return; nothing follows
                    // the switch, so the result is the same as a break.
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Starts a SendEmail request for every provided address; no online check or time gate applies.
     */
    private class EmailAddressEventReceiver extends OMEventReceiver<OMAcaEmailAddressProvidedEvent> {
        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent evt) {
            String emailAddress = evt.getEmailAddress();
            sendAcaRequestStartEvent(ACARequestType.SendEmail,
                    emailAddress);
        }
    }

    /**
     * Checks only that the client is online, then posts a reissue request without consulting
     * isReissueNeeded or the reissue attempt timestamp.
     */
    private class ReissueEventReceiver extends OMEventReceiver<OMRequestAcaReissueEvent> {
        @Override
        public void onEvent(OMRequestAcaReissueEvent evt) {
            ActivationLog.i(TAG, "received aca cred reissue required");
            if (ConnectionManagerSM.getInstance(appContext).isOnline()) {
                ActivationLog.i(TAG,
                        "Client is online sending re-issue request");
                postRequestStartEvent(ACARequestType.AcaCredReissueRequest);
            } else {
                ActivationLog.i(TAG,
                        "Client is offline not sending re-issue request");
                return;
            }
        }
    }

    /**
     * Startup events are ignored. A completed, successful provision resets the UI state to NONE
     * and, when the app is activated (state 2), runs the gated check without the reissue step.
     */
    private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent> {
        @Override
        public void onEvent(OMProvisionEvent evt) {
            final ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
            final boolean isActivated =
                    (appPrefs.getAppActivatedState() == 2) ? true
                            : false;

            if (!evt.isStartUp() && isProvisionSuccess(evt.getOperationState(), evt.getResult())) {
                AcaPreferenceStore.setAcaUIState(appContext, AcaUIState.NONE.ordinal());
                ActivationLog
                        .i(TAG, "Received provision completed with success..");

                if (isActivated) {
                    maybeStartAcaRequest(false);
                }
            }
        }
    }

    /**
     * Both conditions must hold: a completed provision with a failed result does not count as
     * success.
     */
    private boolean isProvisionSuccess(ProvisionManager.ProvisionOperationState operationState,
            ProvisionManager.ProvisionResult result) {
        return operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED
                && result == ProvisionManager.ProvisionResult.SUCCESS;
    }

    /**
     * Two working states plus a final exit state. Only idle to in-progress on a start event, and
     * in-progress to idle on a done event, are defined, so no start transition exists while a
     * request is in flight.
     */
    private class AcaMigrationStateMachine extends StateMachine {

        AcaIdleState idleState;
        AcaExitState exitState;
        AcaRequestInProgressState inProgressState;

        public AcaMigrationStateMachine(Context cx, String instanceName, String owner) {
            super(cx, instanceName, owner);
            // start() is called right after the base constructor, so the machine runs as soon as
            // the manager is built.
            super.start();
        }

        private boolean isDoneEventAccepted() {
            return true;
        }

        private boolean isStartEventAccepted() {
            return true;
        }

        @Override
        protected void createStates() {
            idleState = new AcaIdleState(this);
            exitState = new AcaExitState(this);
            inProgressState = new AcaRequestInProgressState(this);
        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return exitState;
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return idleState;
        }

        @Override
        public String getOwnerName() {
            // Returns null as the owner name.
            return null;
        }

        @Override
        protected void initializeTransitionTable() {
            // state transition:
            // IDLE -> start event -> request in progress
            // request in progress -> done event -> IDLE
            addTransition(AcaRequestStartEvent.class, idleState, inProgressState);
            addTransition(AcaRequestDoneEvent.class, inProgressState, idleState);

            // If no HTTP callback arrives, onTimeout posts a done event, so the machine does not
            // stay in progress.
            this.setStateTimeout(inProgressState, 60);// wait for 60 seconds
        }

        @Override
        protected boolean onEvent(StateMachineEvent evt) {

            // Accepts exactly the start and done event classes, matched by exact class; any other
            // event class is rejected.
            Class<?> eventClass = evt.getClass();
            if (eventClass.equals(AcaRequestStartEvent.class)) {
                return isStartEventAccepted();
            } else if (eventClass.equals(AcaRequestDoneEvent.class)) {
                return isDoneEventAccepted();
            }
            return false;
        }

        class AcaIdleState extends com.sollevel.statemachine.State {
            public AcaIdleState(StateMachine parent) {
                super("IdleState", parent);
            }

            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLog.i(ownerName, "IdleState.onEnter()");
            }

        }

        class AcaExitState extends com.sollevel.statemachine.State {
            public AcaExitState(StateMachine parent) {
                super("ExitState", parent);
            }
        }

        /**
         * Sends one request on entry, chosen by the payload's request type. The request id passed
         * to the HTTP layer is the ACARequestType ordinal, which comes back through
         * OMHttpRequest.getRequestId and is compared against ordinals in the response handlers.
         */
        class AcaRequestInProgressState extends com.sollevel.statemachine.State {
            public AcaRequestInProgressState(StateMachine parent) {
                super("AcaRequestInProgressState", parent);
            }

            private void sendEmailRequest(String email) {
                // Unlike the other two senders this one has no try/catch, so a failure while
                // building or sending propagates out of onEnter.
                String data = buildEmailPostData(email);
                final Config config = Config.getInstance(appContext);
                // Email requests use the same URL as migration requests; only reissue has its own
                // URL.
                String requestUrl = config.getACAMigrationURL();
                new AcaHttpCallback(Constants.appName, appContext)
                        .sendHttpRequest(requestUrl, 1,
                                ACARequestType.SendEmail.ordinal(), data);
            }

            private void sendMigrationRequest(ACARequestType requestType) {
                try {

                    final Config config = Config.getInstance(appContext);
                    String requestUrl = config.getACAMigrationURL();
                    // buildRequestBody replaces requestData, so recording of this request's reply
                    // uses these values.
                    String data = buildRequestBody(requestType);
                    new AcaHttpCallback(Constants.appName, appContext).sendHttpRequest(requestUrl,
                            1,
                            requestType.ordinal(), data);
                } catch (Exception e) {
                    ActivationLog.e(this.ownerName, e.getMessage());
                }

            }

            private void sendReissueRequest() {
                try {
                    final String data = buildRequestBody(ACARequestType.AcaCredReissueRequest);
                    final Config config = Config.getInstance(appContext);
                    // Reissue requests go to a separate URL but use the same body builder as
                    // migration requests.
                    final String requestUrl = config.getAcaReissueURL();
                    new AcaHttpCallback(Constants.appName, appContext).sendHttpRequest(requestUrl,
                            1,
                            ACARequestType.AcaCredReissueRequest.ordinal(), data);
                } catch (Exception e) {
                    ActivationLog.e(this.ownerName, e.getMessage());
                }
            }

            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLog.i(ownerName, "AcaRequestInProgressState.onEnter()");

                Payload payload = getPayload();
                // Without an AcaRequestPayload nothing is sent, and the machine stays in progress
                // until a done event or the timeout.
                if (payload != null && payload instanceof AcaRequestPayload) {
                    AcaRequestPayload acaRequestPayload = (AcaRequestPayload) payload;
                    ActivationLog.incrementCounter();
                    switch (acaRequestPayload.getRequestType()) {
                        // AcaCredRequest and RsUserRetry share one path and differ only in the
                        // ordinal sent as request id, which decides how handlers treat the reply.
                        case AcaCredRequest:
                        case RsUserRetry:
                            ACARequestType requestType = acaRequestPayload.getRequestType();
                            ActivationLog.i(ownerName, "aca: Sending ACARequestType = ",
                                    requestType);
                            sendMigrationRequest(requestType);
                            break;
                        case SendEmail:
                            String emailAddress = acaRequestPayload.getEmailAddress();
                            ActivationLog.i(2, ownerName,
                                    "aca: Sending email request with EmailId: ", emailAddress);
                            sendEmailRequest(emailAddress);
                            break;
                        case AcaCredReissueRequest:
                            ActivationLog.i(ownerName,
                                    "aca: Sending aca cred reissue request..");
                            sendReissueRequest();
                            break;
                        default:
                            ActivationLog.i(ownerName, "Unkown request type");
                            break;
                    }
                }
            }

            @Override
            public void onExit() {
                super.onExit();
            }

            @Override
            public void onTimeout() {
                super.onTimeout();

                // The done event returns the machine to idle, so later start events can be
                // accepted again.
                sendAcaRequestDoneEvent();// we are done
            }

        }

    }

    /**
     * push event into aca state machine
     */
    public void sendAcaRequestStartEvent(ACARequestType requestType, String email) {
        // email may be null, as on the WiFi login path; only SendEmail requests read it.
        AcaRequestStartEvent acaRequestStartEvent = new AcaRequestStartEvent(
                requestType,
                email);
        stateMachine.postEvent(acaRequestStartEvent);// tell aca state machine to
        // start
    }

    /**
     * Posted by the HTTP callback after every reply and by the in-progress timeout.
     */
    public void sendAcaRequestDoneEvent() {
        AcaRequestDoneEvent acaRequestDoneEvent = new AcaRequestDoneEvent();
        stateMachine.postEvent(acaRequestDoneEvent);
    }

    public void sendStartAcaRequestDelayedEvent(ACARequestType requestType, int delay) {
        // The delay goes to postEvent as given, and the payload's email is empty.
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(startEvent, delay);// tell aca state machine to
                                                  // start
    }

    /**
     * Returns "" when the body is not JSON or has no "status" key; handleServerResponse passes the
     * value to the cookie manager.
     */
    private String getJsonStatus(String response) {
        String status = "";

        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(response);
            status = (String) jsonObject.get("status");
        } catch (JSONException e) {
            ActivationLog.e(TAG, e.getMessage());
        }

        return status;
    }

    /**
     * Returns "" when the body is not JSON or has no "result" key, and "" then takes the
     * unknown-result branch.
     */
    private String getJsonResult(String response) {
        String result = "";

        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(response);
            result = (String) jsonObject.get("result");
        } catch (JSONException e) {
            ActivationLog.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Called at the end of handleServerResponse only for results that set callHandleNotification.
     */
    private void handleNotifications() {
        responseCallback.handleNotifications();
    }

    /**
     * A new instance is made per request; it owns its OMHttpClient, and that client reports back
     * to this instance, so the status code and body are read from the same client that sent the
     * request.
     */
    private class AcaHttpCallback implements HttpCallback {

        /**
         * Sent as a header on every request; its value comes from a string resource read in the
         * constructor.
         */
        private final String acaKeyHeaderName = "X-OM-ACA-Key"; // fixed for all requests
        private final String acaKeyValue;
        OMHttpClient httpRequest = null;

        public AcaHttpCallback(String serviceName, Context context) {
            acaKeyValue = context.getResources().getString(StringRes.aca_key_value);
            httpRequest = new OMHttpClient(this, serviceName);
            httpRequest.setHeader(acaKeyHeaderName, acaKeyValue);
            httpRequest.setContentType("application/json");
            httpRequest.setLogResponseData(false); // do not log the response data
            httpRequest.setLogPostData(false); // do not log post data
        }

        public void sendHttpRequest(String requestUrl, int requestType, int requestId, String data) {
            ActivationLog.i(TAG, "aca: sending request to requestUrl=", requestUrl);
            httpRequest.sendHttpRequest(requestUrl, requestType, data, requestId);
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest req) {
            // The status code comes from this callback's own client; the request id comes from the
            // request object passed back.
            int statusCode = httpRequest.getStatusCode();
            int requestId = req.getRequestId();

            if (statusCode != HTTP_SUCCESS_CODE) {
                // Example: with the stored count at 0, 1 or 2, a failed reissue raises it; once it
                // reaches 3, the next failure clears the unique bssid list instead.
                if (requestId == ACARequestType.AcaCredReissueRequest.ordinal()) {// count reissue retries, clear the unique bssid list once the limit is reached

                    ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);

                    if (appPrefs.getAcaReissueRetryCount() < MAX_RETRY_COUNT) {
                        appPrefs.setAcaReissueRetryCount();
                    } else {
                        appPrefs.clearUniqueBssidList();
                    }
                }
                // Every non-200 reply, including the negative timeout and connection codes, ends
                // here with the raw response body.
                handleHttpError(statusCode, httpRequest.getResponseData(), requestId);
            } else {
                ActivationLog.i(TAG,
                        "processing ACA migration response stream");

                handleServerResponse(httpRequest.getResponseData(), requestId);
            }
            // Runs after either branch so the machine returns to idle whatever the outcome.
            sendAcaRequestDoneEvent(); // we are done
        }
    }

    /**
     * Method to build the post data of the send email request and record the
     * request data for logging
     * 
     * @return post data of request
     */
    private String buildEmailPostData(String address) {
        // The public key is passed on to the body builder, which leaves it out of the post data.
        String publicKey = EncryptionUtil.getPublicKey();
        String target_class = appContext.getString(StringRes.target_class);
        String productName = appContext.getString(StringRes.entity_name);
        String productVersion = appContext.getString(StringRes.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String deviceId = DeviceInfo.getSecuredDeviceId(appContext);
        String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(Build.MODEL);
        ActivationLog.i(TAG, "manufacturer:", manufacturer, "model:", model);

        Config config = Config.getInstance(appContext);
        // Uses the profile id saved in AcaPreferenceStore during email verification, not the
        // current Config value.
        String profileID = AcaPreferenceStore.getProfileId(appContext);
        String customerID = config.getCompanyID();
        String username = buildUserNai();

        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String password = userPref.getPassword();
        boolean pwdPresent = !StringUtils.isNullOrEmpty(password);
        String emailAddress = address;
        // Records username and password presence even though the email body sends neither; the
        // dialer id is recorded as "".
        requestData = new AcaMigrationData();
        populateRequestData(requestData.requestData, lang, "Android", target_class, productName,
                productVersion,
                deviceId, manufacturer, model, username, pwdPresent, profileID, customerID,
                emailAddress, "",
                ACARequestType.SendEmail);// record the request data in the same format as the post data
        return buildEmailIdPostData(lang, "Android", target_class, productName, productVersion,
                publicKey,
                deviceId, manufacturer, model, emailAddress, profileID);
    }

    /**
     * Method to build JSON object using the parameters provided
     * 
     * @param lang
     * @param targetPlatform
     * @param target_class
     * @param productName
     * @param productVersion
     * @param deviceusid
     * @param manufacturer
     * @param model
     * @param nai
     * @param password
     * @param profileID
     * @param customerID
     * @param emailAddress
     * @param dialerid
     * @return post data of request
     */
    private static String buildPostData(String lang, String targetPlatform, String target_class,
            String productName, String productVersion, String deviceusid, String manufacturer,
            String model, String nai, String password, String profileID, String customerID,
            String emailAddress, String dialerid) {

        // Returns "" if any put fails. dialerid and emailaddress are left out when empty, while
        // every other key is always present, even with an empty value.
        JSONObject postData = new JSONObject();
        String data = "";
        try {
            postData.put("username", nai);
            postData.put("password", password);
            postData.put("targetclass", target_class);
            postData.put("targetplatform", targetPlatform);
            postData.put("prodname", productName);
            postData.put("prodversion", productVersion);
            postData.put("lang", lang);
            postData.put("guid", deviceusid);
            postData.put("profile", profileID);
            postData.put("customer", customerID);
            postData.put("manufacturer", manufacturer);
            postData.put("model", model);
            if (!StringUtils.isNullOrEmpty(dialerid)) {
                postData.put("dialerid", dialerid);
            }
            if (!StringUtils.isNullOrEmpty(emailAddress)) {
                postData.put("emailaddress", emailAddress);
            }
            data = postData.toString();
        } catch (JSONException e) {
            ActivationLog.e(TAG, "getPostData: ", e.getMessage());
        }
        return data;
    }

    /**
     * Method to build JSON data for Email address before logging it onto JSON
     * object
     * 
     * @param lang
     * @param targetPlatform
     * @param target_class
     * @param productName
     * @param productVersion
     * @param publicKey not included in the post data
     * @param deviceusid
     * @param manufacturer
     * @param model
     * @param emailAddress
     * @param profileID
     * @return data for email address
     */
    private static String buildEmailIdPostData(String lang, String targetPlatform,
            String target_class,
            String productName, String productVersion, String publicKey, String deviceusid,
            String manufacturer, String model, String emailAddress, String profileID) {

        // Unlike buildPostData, emailaddress is always included, even when empty, and no
        // credentials are sent; returns "" if a put fails.
        JSONObject postData = new JSONObject();
        String data = "";
        try {
            postData.put("targetclass", target_class);
            postData.put("targetplatform", targetPlatform);
            postData.put("prodname", productName);
            postData.put("prodversion", productVersion);
            postData.put("profile", profileID);
            postData.put("lang", lang);
            postData.put("guid", deviceusid);
            postData.put("manufacturer", manufacturer);
            postData.put("model", model);
            postData.put("emailaddress", emailAddress);
            data = postData.toString();
        } catch (JSONException e) {
            ActivationLog.e(TAG, "getEmailIdPostData: ", e.getMessage());
        }
        return data;
    }

    /**
     * Returns the NAI (username@domain) to be used based on user's setings.
     */
    private String buildUserNai() {
        // Example: prefix "p", username "u", domain "d" gives "pu@d"; with domain "" the trailing
        // "@" is removed, giving "pu"; an empty username gives "".
        UserPreferences userPref = UserPreferences.getInstance(appContext);

        String prefix = userPref.getPrefix();
        String username = userPref.getUserName();
        String domain = userPref.getDomain();

        String nai = "";

        if (!StringUtils.isNullOrEmpty(username)) {
            nai = String.format("%s%s@%s", prefix, username, domain);
        }
        if (nai.endsWith("@")) {
            StringBuffer sb = new StringBuffer(nai);
            sb.deleteCharAt(sb.length() - 1);
            nai = sb.toString();
        }
        ActivationLog.i(TAG, "userNAI: ", CoreUtil.obfuscateParam(nai, username, 2, true));
        return nai;
    }

    /**
     * Method restarts the aca migration if isAcaMigrationNeeded or isReissueNeeded;
     * otherwise restores the non-aca credentials when ACA is disabled in accounts.
     * 
     * @param doReissueCheck
     */
    private synchronized void maybeStartAcaRequest(boolean doReissueCheck) {
        // Priority order: migration first, when it is needed and its 24-hour gate is open; then
        // reissue, only if doReissueCheck is set and its own gate is open. Otherwise no request is
        // posted, and migrated credentials are reverted when ACA is now disabled. Example:
        // migration needed but tried 2 h ago, with doReissueCheck false, reaches the revert check.
        ACARequestType requestType = ACARequestType.AcaCredRequest;

        if (isAcaMigrationNeeded()
                && hasDayElapsed(
                        ApplicationPrefs.getInstance(appContext).getACAMigrationAttemptTS())) {
            requestType = ACARequestType.AcaCredRequest;
        } else if (doReissueCheck && isReissueNeeded()
                && hasDayElapsed(
                        ApplicationPrefs.getInstance(appContext).getACAReissueAttemptTS())) {
            requestType = ACARequestType.AcaCredReissueRequest;
        } else {
            final Config config = Config.getInstance(appContext);
            boolean isACAConfigured = config.isACAEnaledInAccounts();
            EnumCredentialType credType = UserPreferences.getInstance(appContext).getCredType();
            // Only ACA_MIGRATED triggers the revert; AUTO_ASSIGNED credentials are kept when ACA
            // is disabled.
            boolean hasAcaCreds = (credType == EnumCredentialType.ACA_MIGRATED);
            if (!isACAConfigured && hasAcaCreds) {
                ActivationLog.i(TAG, "ACA is disabled in accounts, "
                        + "and ACAMigrated credentials are available..");
                restoreNonAcaCredentials(config); // restore non-aca creds
            }
            return;
        }

        // The only place this method posts a start event, reached only through the first two
        // branches.
        postRequestStartEvent(requestType);
    }

}
