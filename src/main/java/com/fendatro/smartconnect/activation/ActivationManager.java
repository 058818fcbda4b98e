/*
 * Runs a credential activation as a small state machine and turns the server's answer into stored
 * credentials and downloaded profile files. startCredentialActivation stores the caller's Handler,
 * builds a new ActivationStateMachine and posts a start event. The request state then builds a
 * JSON body from credential, device, product, SDK and DS registration data, posts it with OkHttp
 * and parses the reply with Gson into ActivationResponse. A "SUCCESS" status moves the machine to
 * ResponseDownloadState, which fetches the listed resources into the Profile_update directory and
 * hands them to ProvisionManager. Its success callback saves credentials and preferences, starts a
 * registration check and posts the done event; progress and failures reach the caller only as
 * Handler messages.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.aca.AcaRegistrationManager;
import com.sollevel.auth.ixvirio.DSRegData;
import com.sollevel.auth.ixvirio.DSRegistrar;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.ResourceDownloader;
import com.sollevel.data.UserPreferences;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.JsessionIdUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.iPassFile;

import app.resources.StringRes;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance drives activation. The inner states use the enclosing instance's
 * context, preferences, handler and state machine fields, so handler and stateMachine must be set
 * by startCredentialActivation before any state reports or posts an event.
 */
class ActivationManager {

    /**
     * Decides how ActivationRequestProgressState.onEnter sends the request. CREDENTIAL sends the
     * "email" body with a 60-second timeout, OPENID sends the "openid" body with 90 seconds, TOKEN
     * sends the "token" body with 60 seconds, and VOUCHER goes through postVoucherRequest. In the
     * shown code only startCredentialActivation posts a start event, and it uses CREDENTIAL.
     */
    private enum ActivationRequestType {
        TOKEN,
        CREDENTIAL,
        OPENID,
        VOUCHER
    }

    /**
     * ResponseDownloadState.onEnter has a case only for ACTIVATION. An UPDATE payload still sets
     * pendingResponse, but it matches no case, so no download starts.
     */
    private enum ResponseDownloadType {
        ACTIVATION, UPDATE
    }

    /**
     * Gson fills these fields by reflection from JSON keys that have the same names, which is why
     * there are no setters. compressed, encrypted and signed arrive as strings, and
     * ResponseDownloadState extracts a resource only when compressed is exactly "true".
     */
    public static class Resource implements NonObfuscateable {
        private String name;
        private String url;
        private String compressed;
        private String encrypted;
        private String signed;
        private String direction;

        String getCompressed() {
            return compressed;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getEncrypted() {
            return encrypted;
        }

        public String getSigned() {
            return signed;
        }

        public String getDirection() {
            return direction;
        }
    }

    /**
     * Job description nested in the profile. Its resources list decides which URLs
     * ResponseDownloadState downloads and which of the Directory, Policy and Profile flags it
     * passes to ProvisionManager.
     */
    public static class JobData implements NonObfuscateable {
        private String service;
        private String date;
        private String id;
        private String statusRequired;
        private String initiatedBy;
        private List<ActivationManager.Resource> resources;

        public String getDate() {
            return date;
        }

        public String getID() {
            return id;
        }

        public String getService() {
            return service;
        }

        public String getInitiatedBy() {
            return initiatedBy;
        }

        public String getStatusRequired() {
            return statusRequired;
        }

        public List<ActivationManager.Resource> getResources() {
            return resources;
        }
    }

    public static class Profile implements NonObfuscateable {
        public String getCustomerId() {
            return customerId;
        }

        public String getProfileId() {
            return profileId;
        }

        private String customerId;
        private String profileId;
        private String pin;
        private String profileVersion;
        /**
         * Gson uses the field name as the key, so the server must send this member as "jobdata" in
         * lowercase.
         */
        private JobData jobdata;

        public String getProfileVersion() {
            return profileVersion;
        }

        public String getPin() {
            return pin;
        }


        JobData getJobData() {
            return jobdata;
        }
    }

    /**
     * After a successful download, dialerId is saved as the client ID through
     * ApplicationPrefs.setClientID.
     */
    public static class ClientInfo implements NonObfuscateable {

        private String dialerId;

        public String getDialerId() {
            return dialerId;
        }

    }

    /**
     * Result of the device registration step that comes back in the activation reply. In
     * onDownloadSucess, a status equal to "OK" in any letter case marks the device DS-registered.
     * Any other status, or a null one, clears that flag.
     */
    public static class DSRegisterResponse implements NonObfuscateable {
        private String errMsg;
        private String status;
        private int errCode;

        int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Credentials returned by the server. On download success, prefix, user name, domain and
     * password go to UserPreferences. credType, activationEmail, secret and authToken are stored
     * together through setDynamicCredData.
     */
    public static class Principal implements NonObfuscateable {
        private String userName;
        private String password;
        private String prefix;
        private String domain;
        private String credType;
        private String activationEmail;
        private String secret;
        private String authToken;

        public String getDomain() {
            return domain;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getPrefix() {
            return prefix;
        }

        String getCredType() {
            return credType;
        }

        public String getActivationEmail() {
            return activationEmail;
        }

        String getSecret() {
            return secret;
        }

        String getAuthToken() {
            return authToken;
        }
    }

    /**
     * POJO (Plain Old Java Object) used for deserialized purposes for the activation response
     * received from the server.
     */

    public static class ActivationResponse implements NonObfuscateable {
        /**
         * Only the exact text "SUCCESS" leads to the download step. Any other non-empty value is
         * sent to the handler with code -1 as the failure reason.
         */
        private String status;
        private Profile profile;
        private ClientInfo clientInfo;

        /**
         * Gson fills this from a JSON key named "dsRegisterResponse".
         */
        private DSRegisterResponse dsRegisterResponse;
        private Principal principal;

        public ClientInfo getClientInfo() {
            return clientInfo;
        }

        public Profile getProfile() {
            return profile;
        }

        DSRegisterResponse getDSRegisterResponse() {
            return dsRegisterResponse;
        }

        Principal getPrincipal() {
            return principal;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Declared as an inner class so its states can reach the manager's fields. The constructor
     * calls start() on the base class immediately, before startCredentialActivation posts the
     * first event.
     */
    public class ActivationStateMachine extends StateMachine {
        // States of the activation state machine.
        private ActivationRequestProgressState mRequestProgressState;
        private ResponseDownloadState mResponseDownlodState;
        private RequestDoneState mRequestDoneState;
        private IdleState mIdleState;
        private ExitState mExitState;

        public ActivationStateMachine(Context context, String ownerName) {
            super(context, "ActivationStateMachine", ownerName);
            super.start();
        }

        @Override
        protected void createStates() {
            // The transition table refers to these fields, so every state object must exist before
            // initializeTransitionTable runs.
            mIdleState = new IdleState(this);
            mRequestProgressState = new ActivationRequestProgressState(this);
            mResponseDownlodState = new ResponseDownloadState(this);
            mRequestDoneState = new RequestDoneState(this);
            mExitState = new ExitState(this);

        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return mExitState;
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return mIdleState;
        }

        @Override
        public String getOwnerName() {
            return null;
        }

        @Override
        protected void initializeTransitionTable() {
            // The three transitions form a single line: Idle, then request in progress, then
            // response download, then request done. An event has a transition only from the state
            // listed as its source in this table.
            addTransition(ActivationRequestStartEvent.class, mIdleState, mRequestProgressState);
            addTransition(ResponseDownloadEvent.class, mRequestProgressState, mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class, mResponseDownlodState, mRequestDoneState);
        }

        @Override
        protected boolean onEvent(StateMachineEvent event) {
            boolean handled = false;
            Class<?> eventType = event.getClass();

            if (eventType.equals(ActivationRequestStartEvent.class)) {
                handled = onActivationRequestStart();
            } else if (eventType.equals(ResponseDownloadEvent.class)) {
                handled = onResponseDownloadEvent();
            } else if (eventType.equals(ActivationRequestDoneEvent.class)) {
                handled = onRequestDone();
            }

            return handled;
        }

        private boolean onActivationRequestStart() {
            return true;
        }

        private boolean onResponseDownloadEvent() {
            return true;
        }

        private boolean onRequestDone() {
            return true;
        }
    }

    class RequestDonePayload extends Payload {

        public RequestDonePayload(ActivationResponse response) {
        }

    }

    /**
     * Carries the parsed ActivationResponse from the request state to ResponseDownloadState,
     * together with whether it is an activation or an update.
     */
    class ResponseDownloadPayload extends Payload {
        private ResponseDownloadType type;
        private ActivationResponse response;


        public ResponseDownloadPayload(ResponseDownloadType type, ActivationResponse response) {
            this.type = type;
            this.response = response;
        }

        public ResponseDownloadType getResponseDownloadType() {
            return this.type;
        }

        public ActivationResponse getActivationResponse() {
            return this.response;
        }

    }

    /**
     * Request details read by ActivationRequestProgressState.onEnter. The constructor fills the
     * request type, URL and credential.
     */
    private class ActivationRequestPayload extends Payload {

        private ActivationRequestType requestType;
        private String url;

        private ProfileCredentials credential;

        private String token;

        private ActivationInfo voucherData;

        ActivationRequestPayload(ActivationRequestType requestType, String url, ProfileCredentials credential) {
            this.requestType = requestType;
            this.credential = credential;
            this.url = url;
        }

        ActivationRequestType getRequestType() {
            return requestType;
        }

        public ProfileCredentials getCredential() {
            return credential;
        }

        public String getToken() {
            return token;
        }

        public String getUrl() {
            return url;
        }

        public ActivationInfo getVoucherData() {
            return voucherData;
        }

    }

    class ActivationRequestDoneEvent extends StateMachineEvent {

        public ActivationRequestDoneEvent(ActivationResponse response) {
            super("RequestDoneEvent");

            payload = new RequestDonePayload(response);
        }

    }

    class ResponseDownloadEvent extends StateMachineEvent {
        public ResponseDownloadEvent(ResponseDownloadType type, ActivationResponse response) {
            super("ResponseDownloadEvent");


            payload = new ResponseDownloadPayload(type, response);
        }
    }

    /**
     * Private, so only postActivationRequestStart creates it. Its payload tells the request state
     * which request to send and where.
     */
    private class ActivationRequestStartEvent extends StateMachineEvent {
        public ActivationRequestStartEvent(ActivationRequestType requestType,
                                           String url,
                                           ProfileCredentials credential) {
            super("ActivationRequestStartEvent");

            payload = new ActivationRequestPayload(requestType, url, credential);
        }
    }

    /**
     * Shared base for all five states, so each passes a readable name and its machine to the
     * library State constructor.
     */
    class ActivationState extends com.sollevel.statemachine.State {
        public ActivationState(String name, StateMachine machine) {
            super(name, machine);
        }
    }

    class ExitState extends ActivationState {
        public ExitState(StateMachine machine) {
            super("ExitState", machine);
        }
    }

    class IdleState extends ActivationState {
        public IdleState(StateMachine machine) {
            super("IdleState", machine);
        }
    }

    /**
     * Last state in the transition table. Entering it only writes a log line.
     */
    class RequestDoneState extends ActivationState {
        public RequestDoneState(StateMachine machine) {
            super("RequestDoneState", machine);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Logger.i(ownerName, "RequestDoneState.onEnter");

        }

        @Override
        public void onExit() {
            super.onExit();
        }

    }

    /**
     * Sends the activation request synchronously inside onEnter. The thread that calls onEnter is
     * blocked for up to the client timeout, which is 60 seconds, or 90 for OPENID.
     */
    private class ActivationRequestProgressState extends ActivationState {

        ActivationRequestProgressState(StateMachine machine) {
            super("ActivationRequestProgressState", machine);
        }

        /**
         * Returns null when DSRegistrar throws. buildActivationPayload then leaves all five DS
         * values null, and because org.json removes a key when it is put with null, the
         * "dsRequest" object ends up empty.
         */
        private DSRegData fetchDsRegData() {

            DSRegData dsRegData = null;
            try {
                DSRegistrar dsRegistrar = new DSRegistrar(appContext);
                Logger.d(ownerName, "Getting DSReg data start...");
                dsRegData = dsRegistrar.getDSRegData("", "");
                Logger.d(ownerName, "DSReg data End...");

            } catch (Exception e) {
                Logger.e(ownerName, e.getMessage());
            }

            return dsRegData;
        }

        private String postTokenRequest(String url, String token) {
            // A token activation uses the same body layout as the other types, with activation
            // type "token", no credential and a 60-second timeout.
            return postJson(url, buildTokenPayload(token).toString(),60);
        }

        private String postJson(String url, String payload, int timeout) {
            // A new client is built for each call, with the same value used for the connect and
            // read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build();

            // The body is sent as UTF-8 JSON, and every request carries the ACA key header built
            // in the manager's constructor.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload);

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader(acaKeyHeader, acaKeyValue)
                    .post(requestBody)
                    .build();

            try {
                // execute() blocks until a response arrives or the timeout expires. A timeout or
                // connection failure is an IOException, which ends as a null return and leads
                // onEnter to report UNKNOWN_ERROR.
                Response response = client.newCall(request).execute();
                if (response != null) {
                    // Any session cookie is saved through JsessionIdUtil before the body is read.
                    // When several Set-Cookie headers arrive, Headers.get returns only the last
                    // one.
                    if (response.headers() != null)
                        JsessionIdUtil.setCookieString(response.headers().get("Set-Cookie"));
                    ResponseBody responseBody = response.body();

                    // The HTTP status code is not checked. An error response body is returned like
                    // a success and left to the Gson parse and the status check.
                    if (responseBody != null) {
                        // string() reads the whole body into memory and closes it.
                        return responseBody.string();
                    }
                }
            } catch (IOException e) {
                Logger.e(ownerName, e.getMessage());
            }

            return null;
        }

        private JSONObject buildEmailPayload(ProfileCredentials credential) {
            return buildActivationPayload("email", credential, "");
        }

        private JSONObject buildOpenIdPayload(String token) {
            return buildActivationPayload("openid", null, token);
        }

        /**
         * Collects app, locale, resource strings, device ID, build values and DS registration
         * data, then passes them to buildPostData. The activationType argument becomes
         * sdkInfo.activationType, and the token ends up in credentialsInfo.
         */
        private JSONObject buildActivationPayload(String activationType, ProfileCredentials credential, String token) {
            //fetch parameter based on credential
            String sdkKey = appPrefs.getSDKKey();
            String packageName = appContext.getPackageName();
            String locale = Locale.getDefault().toString();
            String productPlatform = "Android";
            String entityName = appContext.getString(StringRes.entity_name);
            String ipassInternalVersionNumber = appContext.getString(StringRes.ipass_internal_version_number);
            String configVersion = appContext.getString(StringRes.ipass_configuration_version);
            String guid = DeviceInfo.getSecuredDeviceId(appContext);
            // Manufacturer and model are XML-escaped before they are placed into the JSON.
            String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
            String model = StringUtils.XmlEscape(Build.MODEL);

            //Fetch DSregdata
            DSRegData dsRegdata = fetchDsRegData();

            String encKey = null;
            String uuid = null;
            String type = null;
            String sig = null;
            String countryCode = null;
            if (dsRegdata != null) {
                // One try block covers all five decodes. A null field makes URLDecoder throw, and
                // the values decoded before it are kept. For example, if sig is null, then type,
                // encKey and uuid are set while sig and countryCode stay null.
                try {
                    type = URLDecoder.decode(dsRegdata.type, "UTF-8");
                    encKey = URLDecoder.decode(dsRegdata.encKey, "UTF-8");
                    uuid = URLDecoder.decode(dsRegdata.uuid, "UTF-8");
                    sig = URLDecoder.decode(dsRegdata.sig, "UTF-8");
                    countryCode = URLDecoder.decode(dsRegdata.countryCode, "UTF-8");
                } catch (Exception e) {
                    Logger.e(ownerName, e.getMessage());
                }
            }

            // The domain is logged only when a credential with a non-empty domain is present. The
            // user name and password never reach these log lines.
            if (credential != null && !StringUtils.isNullOrEmpty(credential.getDomain())) {
                Logger.i(ownerName, "Guid = ", guid, ", Domain = ", credential.getDomain(), ",  Manufacturer = ", manufacturer, ",  Model = ", model);
            } else {
                Logger.i(ownerName, "Guid = ", guid, ",  Manufacturer = ", manufacturer, ",  Model = ", model);
            }

            return buildPostData(guid, sdkKey, packageName, locale, productPlatform, entityName, ipassInternalVersionNumber, manufacturer, model, activationType, credential, token, type, encKey, uuid, sig, countryCode, configVersion);
        }

        /**
         * Builds the five top-level sections in a fixed order. If a JSONException is thrown, the
         * sections already added stay in place and the partial object is still returned. The pn
         * argument receives the entity name and becomes productInfo.name.
         */
        private JSONObject buildPostData(String guid, String sdkKey, String packageName, String locale, String productPlatform,
                                         String pn, String ipassInternalVersionNumber, String manufacturer, String model, String activationType,
                                         ProfileCredentials credential, String token, String dsType, String encKey, String uuid, String sig, String countryCode, String configVersion) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("credentialsInfo", buildCredentialsInfo(credential, token));
                postData.put("deviceInfo", buildDeviceInfo(guid, manufacturer, model));
                postData.put("productInfo", buildProductInfo(locale, productPlatform, pn, ipassInternalVersionNumber, configVersion));
                postData.put("sdkInfo", buildSdkInfo(sdkKey, packageName, activationType));
                postData.put("dsRequest", buildDsRequestInfo(dsType, encKey, uuid, sig, countryCode));

            } catch (JSONException e) {
                Logger.e(ownerName, "Error in getPostData: ", e.getMessage());
            }

            return postData;
        }

        private JSONObject buildCredentialsInfo(ProfileCredentials credential, String token) {
            JSONObject credentialsInfo = new JSONObject();
            try {
                if (credential != null) {
                    String credUsername;

                    if (!StringUtils.isNullOrEmpty(credential.getDomain())) {
                        credUsername = credential.getUserName() + "@" + credential.getDomain();
                    } else {
                        credUsername = credential.getUserName();
                    }

                    credentialsInfo.put("userName", credUsername);
                    credentialsInfo.put("password", credential.getPassword());
                    // prefix is added only when it is non-empty. With no credential, all three
                    // keys are sent as empty strings.
                    if (!StringUtils.isNullOrEmpty(credential.getPrefix())) {
                        credentialsInfo.put("prefix", credential.getPrefix());
                    }
                } else {
                    credentialsInfo.put("userName", "");
                    credentialsInfo.put("password", "");
                    credentialsInfo.put("prefix", "");
                }

                // For credential activation the token is "", so the key is present and empty. A
                // null token would remove the key, because org.json treats a put of null as a
                // removal.
                credentialsInfo.put("token", token);
            } catch (JSONException e) {
                Logger.e(logTag, "Error in getCredentialsInfo:" + e.getMessage());
            }
            return credentialsInfo;
        }

        private JSONObject buildDeviceInfo(String guid, String manufacturer, String model) {
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("guid", guid);
                deviceInfo.put("manufacturer", manufacturer);
                deviceInfo.put("model", model);

            } catch (JSONException e) {
                Logger.e(logTag, "Error in getDeviceInfo:" + e.getMessage());
            }
            return deviceInfo;
        }

        private JSONObject buildProductInfo(String locale, String productPlatform, String productName, String iPassVersionNumber, String configVersion) {
            JSONObject productInfo = new JSONObject();
            try {
                productInfo.put("locale", locale);
                productInfo.put("platform", productPlatform);
                productInfo.put("name", productName);
                productInfo.put("version", iPassVersionNumber);
                productInfo.put("cv", configVersion);
                // The product class is a fixed value. cv carries the configuration version string
                // resource.
                productInfo.put("productClass", "OPEN_MOBILE");

            } catch (JSONException e) {
                Logger.e(logTag, "Error in getProductInfo:" + e.getMessage());
            }
            return productInfo;
        }

        private JSONObject buildSdkInfo(String key, String appId, String activationtype) {
            JSONObject sdkInfo = new JSONObject();
            try {
                // activationType is "email", "openid" or "token", depending on which wrapper built
                // the payload.
                sdkInfo.put("key", key);
                sdkInfo.put("appId", appId);
                sdkInfo.put("activationType", activationtype);
            } catch (JSONException e) {
                Logger.e(logTag, "Error in getSDKInfo:" + e.getMessage());
            }

            return sdkInfo;
        }

        private JSONObject buildDsRequestInfo(String type, String encKey, String uuid, String sig, String countryCode) {
            JSONObject dsRequest = new JSONObject();
            try {
                // These values come from the decoded DS data. Any value that is still null removes
                // its key from dsRequest.
                dsRequest.put("type", type);
                dsRequest.put("encKey", encKey);
                dsRequest.put("uuid", uuid);
                dsRequest.put("sig", sig);
                dsRequest.put("countryCode", countryCode);

            } catch (JSONException e) {
                Logger.e(logTag, "Error in getDSRequest" + e.getMessage());
            }
            return dsRequest;
        }

        private JSONObject buildTokenPayload(String token) {
            return buildActivationPayload("token", null, token);
        }

        /**
         * Returns null when the JSON is malformed. A reply that parses but has no "status" key
         * gives a response whose status is null, and onEnter reports that with code -2. Callers
         * skip this method for null or empty strings.
         */
        private ActivationResponse parseActivationResponse(String jsonString) {
            ActivationResponse response = null;
            try {
                Gson gson = new Gson();
                response = gson.fromJson(jsonString, ActivationResponse.class);
            } catch (JsonSyntaxException jse) {
                Logger.e(ownerName, jse.getMessage());
                response = null;
            }
            return response;
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Logger.i(ownerName, "ActivationRequestProgressState.onEnter");
            // Code 1 goes to the handler before the blocking network call, so the caller hears
            // about it first.
            sendHandlerMessage(1, null);

            Payload payload = getPayload();
            // When the payload is missing or of another type, nothing is sent and no event is
            // posted. Code 1 is the only message the handler receives.
            if (payload != null) {
                if (payload instanceof ActivationRequestPayload) {
                    ActivationRequestPayload requestInfo = (ActivationRequestPayload) payload;
                    ActivationRequestType requestType = requestInfo.getRequestType();
                    String activationResponseString = null;

                    ActivationResponse response = null;
                    // Each non-voucher branch parses only a non-empty reply. A null or empty body
                    // leaves response null, which falls through to the UNKNOWN_ERROR path below.
                    switch (requestType) {
                        case CREDENTIAL:
                            activationResponseString = postJson(requestInfo.getUrl(), buildEmailPayload(requestInfo.getCredential()).toString(), 60);
                            if (!StringUtils.isNullOrEmpty(activationResponseString)) {
                                response = parseActivationResponse(activationResponseString);
                            }
                            break;
                        case OPENID:
                            activationResponseString = postJson(requestInfo.getUrl(), buildOpenIdPayload(requestInfo.getToken()).toString(), 90);
                            if (!StringUtils.isNullOrEmpty(activationResponseString)) {
                                response = parseActivationResponse(activationResponseString);
                            }
                            break;
                        case TOKEN:
                            activationResponseString = postTokenRequest(requestInfo.getUrl(), requestInfo.getToken());
                            if (!StringUtils.isNullOrEmpty(activationResponseString)) {
                                response = parseActivationResponse(activationResponseString);
                            }
                            break;

                        case VOUCHER:
                            response = postVoucherRequest(requestInfo.getUrl(), requestInfo.getVoucherData().getMessage());
                            break;
                        default:
                            break;
                    }

                    if (response != null) {
                        String status = response.getStatus();
                        // When the response parses but has a null or empty status, it is sent to
                        // the handler as an unknown error and no event is posted.
                        if (!StringUtils.isNullOrEmpty(status)) {
                            // Example: a status of "SUCCESS" posts a ResponseDownloadEvent with
                            // this response. A status of "FAILED" sends code -1 with obj "FAILED",
                            // and the machine stays in this state.
                            if (status.equals("SUCCESS")) {
                                postResponseDownload(ResponseDownloadType.ACTIVATION, response);
                            } else {
                                Logger.e(ownerName, "Activation failed because of " + status);
                                sendHandlerMessage(-1, status);
                            }
                        } else {
                            Logger.e(ownerName, "Activation failed because of unknow error");
                            sendHandlerMessage(-2, "UNKNOWN_ERROR");
                        }

                    } else {
                        Logger.e(ownerName, "Activation failed because of unknow error");
                        sendHandlerMessage(-2, "UNKNOWN_ERROR");
                    }
                }
            }
        }

        ActivationResponse postVoucherRequest(String url, String message) {
            return null;
        }

        @Override
        public void onExit() {
            super.onExit();
        }

    }

    /**
     * Both a state and the ProvisionManager download listener. onEnter keeps the response in
     * pendingResponse and passes this object to processDownloadedData. ProvisionManager later
     * reports through onDownloadSucess or onDownloadFail, which read or clear that field.
     */
    private class ResponseDownloadState extends ActivationState implements ProvisionManager.DownloadListener {
        private ActivationResponse pendingResponse;

        ResponseDownloadState(StateMachine machine) {
            super("ResponseDownloadState", machine);
        }

        @Override
        public void onDownloadFail() {
            // Only code -1 is sent and the response is dropped. No event is posted, so the machine
            // does not leave this state.
            Logger.d(ownerName, "Profile download failed");
            sendHandlerMessage(-1, null);

            //release the pending response object
            pendingResponse = null;
        }

        /**
         * Steps
         * 1. Update credentials
         * 2. Send for registeraiton check
         * 3. Post activation request done
         * */
        @Override
        public void onDownloadSucess() {
            // Depends on pendingResponse having been set by onEnter. The principal and client info
            // are used without null checks, so a successful reply must include both.
            Logger.d(ownerName, "Profile download successful");
            ActivationResponse response = pendingResponse;

            //Update Credentials

            Principal principal = response.getPrincipal();
            ClientInfo clientInfo = response.clientInfo;
            // Prefix, user name and domain are saved together before the password.
            credentialManager.setCredentials(principal.getPrefix(), principal.getUserName(), principal.getDomain(), true);

            credentialManager.setPassword(principal.getPassword());

            if (principal.getCredType() != null) {
                // Log dynamic credentials type
                Logger.i(ownerName, "principal.CredType :" + principal.getCredType());
            }

            //Stored Dynamic credentials
            credentialManager.setDynamicCredData(principal.getCredType(), principal.getActivationEmail(), principal.getSecret(), principal.getAuthToken());

            DSRegisterResponse dsRegisterResponse = response.getDSRegisterResponse();

            //Set DS Registered
            DSRegistrar dsRegistrar = new DSRegistrar(appContext);
            if (dsRegisterResponse != null) {
                Logger.i(ownerName, "DSStatus : ", dsRegisterResponse.getStatus(), "DSErrorcode : ", dsRegisterResponse.getErrCode());
                // The comparison ignores case, so "OK" and "ok" both set registered to true. Any
                // other status, or a null one, sets it to false.
                dsRegistrar.setDSRegistered(dsRegisterResponse.getStatus() != null && dsRegisterResponse.getStatus().compareToIgnoreCase("OK") ==0);
            } else {
                Logger.e(ownerName, "DSRegistrationResponse is null");
                dsRegistrar.setDSRegistered(false);
            }

            // set client DialerId
            Logger.i(ownerName, "Client DialerId " + clientInfo.getDialerId());
            ApplicationPrefs.setClientID(appContext, clientInfo.getDialerId());

            // Resume the SDK or mark activation as complete
            boolean isResumingActivation = (appPrefs.getAppActivatedState() == 3) ? true : false;
            if (isResumingActivation) {
                SolleVel.resume(true);
            } else {
                appPrefs.setActivatedState(2);
            }
            Logger.i(ownerName, "setActivatedState=ACTIVATED_COMPLETE");

            // Code 4 is sent before the registration check and the done event.
            // postActivationRequestDone reads pendingResponse, so it must run before that field is
            // cleared at the end.
            sendHandlerMessage(4, null);

            //trigger Registration check
            checkRegistration();

            //post activation done
            postActivationRequestDone(pendingResponse);

            //release the pending response object
            pendingResponse = null;

        }

        @Override
        public void onEnter() {
            super.onEnter();
            Logger.i(ownerName, "ActivationResponseDownloadState.onEnter");

            // Abort any update download in progress
            provisionManager.abortDownloadIfInProgress();

            // mark apply profile in progress
            sendHandlerMessage(2, null);

            // Retrieve the profile resource info and start downloading the profile, policy and directory resources
            Payload payload = getPayload();
            if (payload != null) {
                if (payload instanceof ResponseDownloadPayload) {
                    ResponseDownloadPayload responsePayload = (ResponseDownloadPayload) payload;

                    // getDir with mode 0, which is Context.MODE_PRIVATE, returns the app-private
                    // "Profile_update" directory and creates it if needed. The ResourceDownloader
                    // below is given the same directory name.
                    iPassFile pathDirectory = new iPassFile(appContext.getDir("Profile_update", 0).toString());

                    // for initial activation to succeed, we need to remove any old policy, profile and directory

                    ResponseDownloadType type = responsePayload.getResponseDownloadType();
                    // save the current apply status
                    // this file is pending to be applied
                    pendingResponse = responsePayload.getActivationResponse();
                    switch (type) {
                        case ACTIVATION:
                            boolean downloadSuccess = false;
                            boolean bProfile = false;
                            boolean bPolicy = false;
                            boolean bDirectory = false;

                            // A SUCCESS reply must carry a profile with jobdata, because this
                            // chain is read without null checks.
                            List<Resource> resources = pendingResponse.getProfile().getJobData().getResources();
                            ResourceDownloader downloader = new ResourceDownloader(appContext, "Profile_update");
                            // A null or empty resource list skips both the cleanup and the
                            // downloads. processDownloadedData is still called, with all three
                            // flags false.
                            if (resources != null && (resources.size() >= 1)) {
                                try {
                                    //First delete everything and then proceed further
                                    Logger.i(ownerName, "Cleaning Profile_update directory");
                                    // Old content is removed before the download so it cannot mix
                                    // with the new files. If cleanup throws, the code sends -1 and
                                    // returns without calling ProvisionManager, and
                                    // pendingResponse stays set.
                                    pathDirectory.delete();
                                    pathDirectory.mkdirs();
                                } catch (Exception fnfe) {
                                    Logger.e(ownerName, fnfe.getMessage());
                                    sendHandlerMessage(-1, null);
                                    return;
                                }

                                // start downloading the resources
                                for (Resource resource : resources) {
                                    // Flags are set by exact, case-sensitive name. A resource with
                                    // any other name is still downloaded but sets no flag.
                                    if (resource.getName().equals("Directory"))
                                        bDirectory = true;
                                    else if (resource.getName().equals("Policy"))
                                        bPolicy = true;
                                    else if (resource.getName().equals("Profile"))
                                        bProfile = true;
                                    downloadSuccess = downloader.downloadToInternalMemory(resource.getUrl().replace(" ", "%20"));
                                    if (!downloadSuccess) {
                                        Logger.e(ownerName, String.format("download failed %s", resource.getUrl()));
                                        break;
                                    }

                                    // extract compressed resources
                                    if (resource.getCompressed().equals("true") && (!downloader.deCompressResource())) {
                                        Logger.e(ownerName, "Error while extracting the zip file");
                                        downloadSuccess = false;
                                        break;
                                    }
                                }
                                // The first failed download or extraction stops the loop, and the
                                // later resources are not fetched. The handler then receives -1
                                // and ProvisionManager is never called.
                                if (!downloadSuccess) {
                                    sendHandlerMessage(-1, null);
                                    return;
                                }
                            }
                            // The shared handler and this listener go to ProvisionManager, and the
                            // outcome comes back through onDownloadSucess or onDownloadFail.
                            provisionManager.processDownloadedData(bDirectory, bPolicy, bProfile, false, handler, false, this);
                            break;
                    }
                }
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            Logger.d(ownerName, "Profile download state exit");
        }

    }

    /**
     * Created lazily by getInstance. The Context passed on the first call is kept for as long as
     * this instance exists, and later calls ignore their argument.
     */
    private static ActivationManager sharedInstance = null;
    /**
     * Used as the owner name of each new state machine and as the log tag in the JSON builders.
     */
    private static String logTag = "OM.ActivationManager";
    private final Context context;
    private final ApplicationPrefs appPrefs;
    private final UserPreferences credentialManager;
    private final ProvisionManager provisionManager;
    /**
     * The header name and the key value from resources are added to every request sent by
     * postJson.
     */
    private final String acaKeyHeader;
    private final String acaKeyValue;

    /**
     * Replaced on each startCredentialActivation. Every handler message from any state goes
     * through this field, so it must be non-null before a state runs.
     */
    private Handler handler;
    private ActivationStateMachine stateMachine;

    private ActivationManager(Context context) {
        this.context = context;
        this.provisionManager = ProvisionManager.getInstance(context);
        this.credentialManager = UserPreferences.getInstance(context);
        this.appPrefs = ApplicationPrefs.getInstance(context);
        this.acaKeyHeader = "X-OM-ACA-Key";
        this.acaKeyValue = context.getResources().getString(StringRes.aca_key_value);
    }

    private void checkRegistration() {
        // The device status is reset to 0 before AcaRegistrationManager is asked to run its check.
        appPrefs.setDeviceStatus(0);
        AcaRegistrationManager.getInstance(context).doRegistrationCheck();
    }

    private void sendHandlerMessage(int what, Object obj) {
        // A new Message is built on each call. The what code and obj together tell the caller the
        // step or failure, for example -1 with a status string or -2 with "UNKNOWN_ERROR".
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void postActivationRequestStart(ActivationRequestType type, String url, ProfileCredentials credential) {
        // These post helpers only wrap the data in an event and give it to the current
        // stateMachine field. The transition table decides whether the current state accepts it.
        StateMachineEvent event = new ActivationRequestStartEvent(type, url, credential);
        stateMachine.postEvent(event);
    }

    private void postActivationRequestDone(ActivationResponse response) {
        StateMachineEvent event = new ActivationRequestDoneEvent(response);
        stateMachine.postEvent(event);
    }

    private void postResponseDownload(ResponseDownloadType type, ActivationResponse response) {
        StateMachineEvent event = new ResponseDownloadEvent(type, response);
        stateMachine.postEvent(event);
    }

    public static ActivationManager getInstance(Context context) {
        // The check-then-create is not wrapped in any lock.
        if (sharedInstance == null) {
            sharedInstance = new ActivationManager(context);
        }

        return sharedInstance;
    }

    void startCredentialActivation(String url, ProfileCredentials credential, final Handler handler) {
        Logger.i(logTag, "starting credential activate");

        // Each call replaces the handler and the state machine. Messages from the states that
        // follow go to this handler.
        this.handler = handler;
        // The machine is started in its constructor, so it is already running before the
        // CREDENTIAL start event is posted.
        this.stateMachine = new ActivationStateMachine(context, logTag);

        postActivationRequestStart(ActivationRequestType.CREDENTIAL, url, credential);
    }

}
