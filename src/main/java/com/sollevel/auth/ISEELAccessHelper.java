/*
 * Checks that a user's iSEEL NAI credentials are accepted, and keeps a persisted keys-valid flag
 * that isISEELEnabled reads. initialize creates the failed-NAI store and subscribes to connection,
 * account-change and auth events, plus provisioning callbacks. A successful provision copies the
 * iSEEL settings from Config into fields and starts a validation. Each validation runs on its own
 * thread: canValidate gates it, fetchCredentials builds NAI and password through AuthRecord, and
 * checkNai posts an XML request whose response parseResponse turns into the flag and a diagnostic
 * record. Failed authentications cache NAI/password pairs encrypted in SharedPreferences. The
 * cache is replayed and cleared on the next Wi-Fi connection, and recheckPending makes the next
 * connection validate again.
 */
package com.sollevel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.conn.Credentials;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.ISeelResponseParser;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.StatusFlags;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.sqm.IseelDiagHelper;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;
import com.sollevel.util.CounterEncoder;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;
import app.event.EventCenter;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:
 *   Initiates iSEEL NAI validation on profile update and whenever the NAI information(domain/prefix) changes for a user
 *   account. Also caches NAI strings of failed authentications and rechecks them, as well as
 *   pending validations, once a connection becomes available.
 */
public class ISEELAccessHelper
{
    private static final String TAG = "OM.ISEELAccessHelper";
    /**
     * Created with the instance but registered only in initialize, so provisioning results are
     * ignored until then.
     */
    private ProvisionCallbackHandler provisionCallback = new ProvisionCallbackHandler();
    /**
     * Stays null until initialize runs; the auth and connection handlers use it, and they are
     * subscribed only after it is assigned.
     */
    private CachedNaiStore cachedNais;
    private Context context;
    /**
     * publicKey, keyVersion and algorithm are passed to AuthRecord.getAuthCreds, and are null
     * until a provision completes successfully.
     */
    private String publicKey;
    /**
     * checkNai stops without sending while this is null or empty.
     */
    private String verificationUrl;
    private String keyVersion;
    private String algorithm;
    /**
     * Gates both canValidate and the caching of failed authentications in onAuthenticationEvent.
     */
    private boolean iseelSupported;
    private boolean usidEnabled;
    /**
     * Set when a validation could not run for lack of internet, or got a non-200 reply on account
     * change or profile update; the next CONNECTED event clears it and validates again. Written
     * from event handlers and background threads.
     */
    private boolean recheckPending = false;
    /**
     * canValidate treats 0 as not activated; the value is loaded from ApplicationPrefs only on a
     * successful provision.
     */
    private int appActivatedState = 0;
    /**
     * Mirrors the last connection status event; it starts false, so a validation before the first
     * CONNECTED event is deferred through recheckPending.
     */
    private boolean hasInternet = false;
    /**
     * When true, account-change validations use the unverified credentials instead of the saved
     * ones.
     */
    private boolean checkCredEnabled;

    private ISEELAccessHelper(Context context)
    {
        this.context = context;
        ConnectionLog.info(TAG, new Object[] { String.format("ISEELAccessResponseHelper instance %d", this.hashCode()) });
    }

    private static ISEELAccessHelper instance;

    /**
     * Lazily created singleton; the context from the first call is kept until initialize replaces
     * it, and later contexts passed here are ignored.
     */
    public static synchronized ISEELAccessHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new ISEELAccessHelper(context);

        return instance;
    }

    /**
     * Call in onCreate of applications.
     * @param context application context
     */
    public void initialize(Context context)
    {
        this.context = context;
        // Must exist before the subscriptions below, because the auth and connection handlers call
        // into it.
        cachedNais = new CachedNaiStore();

        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultReceiver());
        EventCenter.getInstance().subscribe(OMAccountChangeEvent.class, new AccountChangeReceiver());
        EventCenter.getInstance().subscribe(OMISEELAuthEvent.class, new AuthEventReceiver());
        provisionCallback.register();
        ConnectionLog.info(TAG, new Object[] { "Initialized ISEELAccessHelper" });
    }

    /**
     * Needs both profile support (known only after a provision) and the stored flag written by
     * parseResponse; a provision or a non-200 reply resets that flag to false.
     */
    public boolean isISEELEnabled()
    {
        boolean isISEELKeysValid = UserPreferences.getInstance(context).isISEELKeysValid();
        return iseelSupported && isISEELKeysValid;
    }

    /**
     * Runs the NAI validation on a background thread
     * @param validateType reason of the validation
     * @param usid  session id used for the credentials, may be empty
     */
    private void validateAsync(final ISEELValidation validateType, final String usid)
    {
        new NamedThread(new Runnable()
        {
            @Override
            public void run()
            {
                runValidation(validateType, usid);
            }

        }, "validate_iseel_key").start();
    }

    /**
     * Any exception is only logged and sets no retry, so an aborted validation waits for the next
     * trigger.
     */
    private void runValidation(ISEELValidation validateType, String usid)
    {
        try
        {
            ConnectionLog.info(TAG, new Object[] { String.format("initiating iSEEL verification:%s", validateType.toString()) });
            // canValidate also sets recheckPending when only the internet is missing.
            if (!canValidate())
            {
                ConnectionLog.info(TAG, new Object[] { "prerequisites not met. Will verify iSEEL later." });
                return;
            }

            UserPreferences userPrefs = UserPreferences.getInstance(context);
            String username = userPrefs.getUserName();
            String password = userPrefs.getPassword();
            String domain = userPrefs.getDomain();
            String prefix = CredentialUtil.getPrefix(context);

            // Only account-change validations may switch to the unverified credentials; every
            // other type uses the saved ones, with the prefix taken from CredentialUtil.
            if (validateType == ISEELValidation.OnAccountChange)
            {
                boolean useUnverified = this.checkCredEnabled;
                ConnectionLog.debug(TAG, String.format("using %s credentials for iSEEL validation", useUnverified ? "unverified" : "saved"));
                if (useUnverified)
                {
                    username = userPrefs.getUnverifiedUserName();
                    password = userPrefs.getUnverifiedPassword();
                    domain = userPrefs.getUnverifieddomain();
                    prefix = userPrefs.getUnverifiedPrefix();
                }
            }

            // Empty user names and passwords are replaced by fixed literals, so the credential
            // build always gets non-empty values.
            username = StringUtils.isNullOrEmpty(username) ? "android_user" : username;
            password = StringUtils.isNullOrEmpty(password) ? "android_password" : password;

            HashMap<String, String> credMap = new HashMap<String, String>();
            // On success fetchCredentials fills credMap with the "NAI" and "PASSWORD" entries read
            // below; on failure no request is sent.
            if (fetchCredentials(prefix, username, password, domain, credMap, usid))
            {
                checkNai(validateType, credMap.get("NAI"), credMap.get("PASSWORD"));
            }
            else
            {
                ConnectionLog.error(TAG, "failed to get credentials for iSEEL validation");
            }
        }
        catch (Exception ex)
        {
            ConnectionLog.error(TAG, "error initiating iSEEL verification");
            ConnectionLog.error(TAG, String.format("ErrorMessage: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));
        }
        finally
        {
            ConnectionLog.info(TAG, new Object[] { String.format("iSEEL initiation completed:%s", validateType.toString()) });
        }
    }

    /**
     * Initiates iSEEL NAI verification with a provided NAI string and password
     * @param naiString NAI string to verify
     * @param password password for the NAI string
     */
    private void checkNai(ISEELValidation validateType, String naiString, String password)
    {
        // Both checks only log and return, so an empty NAI or a missing verification URL drops the
        // check without setting recheckPending.
        if (StringUtils.isNullOrEmpty(naiString))
        {
            ConnectionLog.error(TAG, "Will not check iseel validity, NAI string is empty");
            return;
        }

        String url = verificationUrl;
        if (StringUtils.isNullOrEmpty(url))
        {
            ConnectionLog.error(TAG, "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
            return;
        }

        String requestString = this.buildAuthXml(naiString, password);
        ConnectionLog.info(TAG, new Object[] { "checking iSEEL for nai: ", CoreUtil.getLogFilteredString(naiString, 2) });
        // Each check gets its own request and client, so replays of several cached NAIs keep
        // separate NAI and validation state for their callbacks.
        NaiValidationRequest httpRequest = new NaiValidationRequest(Constants.appName);
        httpRequest.setNaiString(naiString);
        // The validation type travels with the request so the callback can decide whether to
        // schedule a retry.
        httpRequest.sendHttpRequest(validateType, url, 1, requestString);
    }

    /**
     * HTTP callback that sends the iSEEL NAI verification request and handles its response.
     */
    private class NaiValidationRequest implements HttpCallback
    {
        /**
         * Created with this object as its callback, so responses arrive in httpInterfaceCallback.
         */
        OMHttpClient httpRequest = null;
        private String naiString;
        private ISEELValidation validation = ISEELValidation.Default;

        public NaiValidationRequest(String clientId)
        {
            this.httpRequest = new OMHttpClient(this, clientId);
            this.httpRequest.setContentType("application/xml");
            this.httpRequest.setLogResponseData(false);
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest request)
        {
            // Serializes callbacks on this request object while the status and response are read.
            synchronized(this)
            {
                int responseStatusCode = httpRequest.getStatusCode();
                ConnectionLog.info(TAG, new Object[] { String.format("iSEEL check result: http status code:%d for nai:%s type:%s ", responseStatusCode, CoreUtil.getLogFilteredString(naiString, 2), validation.toString()) });

                // Any non-200 status clears the keys-valid flag. Only OnAccountChange and
                // OnProfileUpdate set recheckPending; failed replays and connection rechecks wait
                // for the next trigger.
                if (responseStatusCode != 200)
                {
                    ConnectionLog.info(TAG, new Object[] { "failed to get response, resetting iSEEL enabled as false" });
                    setKeysValid(false);

                    // Account change and profile update validations are retried on the next connection.
                    if ((validation == ISEELValidation.OnAccountChange) || (validation == ISEELValidation.OnProfileUpdate))
                        recheckPending = true;
                }
                else
                {
                    String responseStream = httpRequest.getResponseData();
                    ConnectionLog.debug(TAG, String.format("processing iSEEL resposne stream: %s", responseStream));
                    // parseResponse decides the flag and the diagnostic record from the response
                    // code in the body.
                    parseResponse(responseStream, naiString);
                }
            }
        }

        public void sendHttpRequest(ISEELValidation validation, String url, int requestMethod, String requestData)
        {
            // Stored before sending so the callback sees the type of this request.
            this.validation = validation;
            this.httpRequest.sendHttpRequest(url, requestMethod, requestData);
        }

        public void setNaiString(String naiString)
        {
            this.naiString = naiString;
        }
    };

    /**
     * Both values go inside CDATA sections, so XML special characters such as < and & need no
     * entity escaping.
     */
    private String buildAuthXml(String naiString, String password)
    {
        StringBuilder xmlBuf = new StringBuilder("<authenticationRequest>");
        xmlBuf.append("<credentials>");
        xmlBuf.append("<nai><![CDATA[").append(escapeCdata(naiString)).append("]]></nai>");
        xmlBuf.append("<password><![CDATA[").append(escapeCdata(password)).append("]]></password>");
        xmlBuf.append("</credentials>");
        xmlBuf.append("</authenticationRequest>");
        return xmlBuf.toString();
    }

    // Splits any "]]>" so the value cannot end the CDATA section early
    private static String escapeCdata(String value)
    {
        // Closes the section and reopens a new one between "]]" and ">". Example: "a]]>b" becomes
        // "a]]]]><![CDATA[>b", whose two CDATA parts "a]]" and ">b" join back to the original.
        // Null is returned unchanged.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Closes the stream
     *
     * @param inputStream
     *            the input stream to close
     */

    private void closeStream(InputStream inputStream)
    {
        // Close failures are only logged and never thrown to the caller.
        if (null != inputStream)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException ioe)
            {
                ConnectionLog.error(TAG, "IOException: ", ioe.getMessage());
            }
        }
    }

    private void createDiagRecord(String responseCode, String naiString)
    {
        IseelDiagHelper.getInstance(context).createRecord(responseCode, naiString);
    }

    /**
     * Persisted in UserPreferences and read back by isISEELEnabled and parseResponse.
     */
    private void setKeysValid(boolean value)
    {
        UserPreferences.getInstance(context).setISEELKeysValid(value);
    }

    /**
     * The checks run in a fixed order and each logs its reason. Only the missing-internet case
     * sets recheckPending; the other failures drop the request until another event triggers a
     * validation.
     */
    private boolean canValidate()
    {
        if (this.appActivatedState  == 0)
        {
            ConnectionLog.info(TAG, new Object[] { "iSEEL validation not required: application not activated" });
            return false;
        }

        if (!this.iseelSupported)
        {
            ConnectionLog.info(TAG, new Object[] { "iSEEL validation not required: profile does not support ISEEL" });
            return false;
        }

        // Passes when either the saved or the unverified domain/prefix is set.
        if (!CredentialUtil.isDomainOrPrefixSet(context) && !hasUnverifiedDomainOrPrefix())
        {
            ConnectionLog.info(TAG, new Object[] { "no iSEEL validation now: domain/prefix field is empty" });
            return false;
        }

        if (!hasInternet)
        {
            ConnectionLog.info(TAG, new Object[] { "no iSEEL validation now: no internet" });
            recheckPending = true;
            return false;
        }

        // Clients that can do dynamic password authentication are never validated here.
        if (UserPreferences.getInstance(context).canDoDynamicPasswordAuth())
        {
            ConnectionLog.info(TAG, new Object[] { "no iSEEL validation : client can do dynamic password authentication" });
            return false;
        }

        return true;
    }

    /**
     * Reads the stored dialer counter, defaulting to 0 when absent, and returns CounterEncoder's
     * encoding of it.
     */
    private String getDialerCounter()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long counter = pref.getLong("dialerCounter", 0);
        return CounterEncoder.getEncodedCounter(counter, 3);
    }

    /***
     * Builds the iSEEL credentials into credMap
     */
    private boolean fetchCredentials(String prefix, String username, String password, String domain, Map<String, String> credMap, String usid)
    {
        // Empty usid, clientId and counter are replaced by zero strings of 10, 5 and 3 characters
        // before the credentials are built.
        String format = CredentialUtil.getAuthFormat(context);
        String counter = getDialerCounter();
        String clientId = ApplicationPrefs.getInstance(context).getClientID();

        usid = StringUtils.isNullOrEmpty(usid) ? "0000000000" : usid;
        clientId = StringUtils.isNullOrEmpty(clientId) ? "00000" : clientId;
        counter = StringUtils.isNullOrEmpty(counter) ? "000" : counter;
        // A null map is replaced by a local one whose results the caller cannot see; runValidation
        // always passes its own map.
        credMap = (credMap == null) ? new HashMap<String, String>() : credMap;

        Config cfg = Config.getInstance(context);
        // USID support is read from Config again here rather than taken from the usidEnabled
        // field.
        AuthRecord authRecord = new AuthRecord(true, cfg.getProfileUSIDEnabled(), format, IpassNwRecord.EnumNwPasswordMode.iSeel);
        Credentials creds = new Credentials(prefix, username, password, domain, false);

        AcaDynamicPasswordJni lib = new AcaDynamicPasswordJni();
        // Returns whether getAuthCreds built the credentials; the key material passed in comes
        // from the last successful provision.
        return authRecord.getAuthCreds(lib, context, Config.getInstance(context), UserPreferences.getInstance(context), usid, clientId, counter, creds, true, credMap, this.publicKey, this.keyVersion, this.algorithm);
    }

    private class AuthEventReceiver extends OMEventReceiver<OMISEELAuthEvent>
    {
        @Override
        public void onEvent(OMISEELAuthEvent event)
        {
            onAuthenticationEvent(event.getNaiString(), event.getPassword(), event.isSuccess());
        }
    }

    /**
     * Ignored when the profile lacks iSEEL support, and successful authentications do nothing. A
     * failure stores the pair on a background thread, because the store writes with a synchronous
     * commit. A repeated NAI overwrites its previously cached password.
     */
    public void onAuthenticationEvent(final String naiString, final String password, boolean success)
    {
        if (!iseelSupported) return;

        if (!success)
        {
            new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ConnectionLog.info(TAG, new Object[] { "authentication failed, will recheck iSEEL on next connection" });
                    recheckPending = true;
                    cachedNais.storeNai(naiString, password);
                }

            }, "iseel_cache_nai_string").start();
        }
    }

    /**
     * Returns true if the unverified domain is non-empty, if CredentialUtil.isDomainPresent
     * accepts the unverified prefix, or if that prefix is non-empty.
     */
    private boolean hasUnverifiedDomainOrPrefix()
    {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        if (StringUtils.isNullOrEmpty(userPrefs.getUnverifieddomain()) == false)
            return true;

        if (CredentialUtil.isDomainPresent(userPrefs.getUnverifiedPrefix()))
            return true;

        if (StringUtils.isNullOrEmpty(userPrefs.getUnverifiedPrefix()) == false)
            return true;

        ConnectionLog.info(TAG, new Object[] { "unverified domain/prefix field is also empty" });
        return false;
    }

    private class AccountChangeReceiver extends OMEventReceiver<OMAccountChangeEvent>
    {
        @Override
        public void onEvent(OMAccountChangeEvent event)
        {
            StatusFlags flags = event.getAccountChangeParams();
            // Validates only when flags are present and either enabled or connected is set. The
            // session id is empty, so fetchCredentials uses the all-zero usid.
            if ((flags != null) && (flags.enabled || flags.connected))
            {
                ConnectionLog.info(TAG, new Object[] { "account changed (domain/prefix changed), validating iseel" });
                validateAsync(ISEELValidation.OnAccountChange, "");
            }
        }
    }

    private class ConnectionResultReceiver extends OMEventReceiver<OMConnectionResultEvent>
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            EnumConnectionStatus status = event.getStatus();
            if (status == EnumConnectionStatus.CONNECTED)
            {
                // Set before the replay and recheck below, since canValidate reads it on their
                // threads.
                hasInternet = true;

                // Cached NAIs are rechecked only on Wi-Fi connections
                EnumOMNetworkType networkType = event.getNetworkType();
                if (networkType == EnumOMNetworkType.WIFI)
                {
                    replayFailedNais();
                }

                if (recheckPending)
                {
                    ConnectionLog.info(TAG, new Object[] { "previous iSEEL check didn't succeed, rechecking now" });
                    // Cleared before launching, so a second CONNECTED event does not start a
                    // duplicate; if the prerequisites fail again, canValidate sets it back.
                    recheckPending = false;
                    // The current session id becomes the usid of the credentials.
                    validateAsync(ISEELValidation.OnConnectionSuccess, event.getCurrentSessionId());
                }
            }
            else if (status == EnumConnectionStatus.DISCONNECTED || status == EnumConnectionStatus.CONNECTION_FAILED)
            {
                // Other statuses leave hasInternet unchanged.
                hasInternet = false;
            }
        }
    }

    private void replayFailedNais()
    {
        new NamedThread(new Runnable()
        {
            @Override
            public void run()
            {
                recheckFailedNais();
            }

        }, "iseel_replayFailedNAIs").start();
    }

    /**
     * Returns without clearing when prerequisites fail, so the cache is kept for the next Wi-Fi
     * connection.
     */
    private void recheckFailedNais()
    {
        if (canValidate() == false) return;

        // Same monitor that storeNai, getAllNais and clear take, so a failure stored during the
        // replay cannot be wiped by the clear in finally.
        synchronized (cachedNais)
        {
            try
            {
                HashMap<String, String> allNaiStrings = cachedNais.getAllNais();
                // A read error and an empty store still reach the finally block, which clears the
                // store.
                if (allNaiStrings == null) {

                    // cached NAIs could not be read
                    return;
                }

                int size = allNaiStrings.size();
                if (size == 0) {

                    // store is already cleared
                    return;
                }

                ConnectionLog.info(TAG, new Object[] { String.format("rechecking failed nai strings. Cached NAI count: %d", size) });

                for(Map.Entry<String, String> entry: allNaiStrings.entrySet())
                {
                    String naiString = entry.getKey();
                    String password = entry.getValue();
                    // checkNai only sends the request; results arrive later in callbacks, and the
                    // store is cleared without waiting for them.
                    checkNai(ISEELValidation.OnFailedAttempts, naiString, password);
                }
            }
            catch(Exception ex)
            {
                ConnectionLog.error(TAG, "Error creating failed iseel diagnostic records");
                ConnectionLog.error(TAG, String.format("Error: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));
            }
            finally {
                // Removes every entry, including "cache_string_instance", so the next stored NAI
                // generates a fresh key.
                cachedNais.clear();
            }
        }
    }

    /**
     * The type decides retry behaviour: only OnAccountChange and OnProfileUpdate set
     * recheckPending after a non-200 reply. Default is only the initial value before a request is
     * sent.
     */
    private enum ISEELValidation
    {
        Default,
        OnAccountChange,
        OnProfileUpdate,
        OnFailedAttempts,
        OnConnectionSuccess
    }

    /**
     * Keeps one entry per NAI, holding its encrypted password, and the "cache_string_instance"
     * entry holding the key in the same preference file.
     */
    private class CachedNaiStore
    {
        SharedPreferences prefs = null;
        CachedNaiStore()
        {
            prefs = context.getSharedPreferences("cached_nai_strings", Context.MODE_PRIVATE);
        }

        void storeNai(String naiString, String password) {
            synchronized (this) {
                String encryptedString = encrypt(password);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(naiString, encryptedString);
                editor.commit();
            }
        }

        /**
         * Skips the key entry. Any exception, such as a failed decryption, makes the whole read
         * return null instead of a partial map.
         */
        HashMap<String, String> getAllNais() {
            synchronized (this) {
                try {

                    Map<String, ?> allEntries = prefs.getAll();
                    if (allEntries != null) {
                        HashMap<String, String> allNaiStrings = new HashMap<String, String>();
                        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                            if (entry.getKey().equals("cache_string_instance")) continue;

                            String decryptedPassword = decrypt((String) entry.getValue());
                            allNaiStrings.put(entry.getKey(), decryptedPassword);
                        }

                        return allNaiStrings;
                    }
                } catch (Exception ex) {
                    ConnectionLog.error(TAG, "exception while reading cached nai. Error: ", ex.getMessage());
                    return null;
                }
            }
            return null;
        }

        public void clear()
        {
            synchronized (this) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
        }

        /**
         * Generates a key only when none is stored, and writes the key back on every call.
         */
        private String getOrCreateKey()
        {
            String instanceId = prefs.getString("cache_string_instance", null);
            try {
                if (StringUtils.isNullOrEmpty(instanceId)) instanceId = EncryptionUtil.getAESKey();
            } catch (NoSuchAlgorithmException ex) {
                ConnectionLog.error(TAG, ex.getMessage());
                // Used only when key generation throws NoSuchAlgorithmException.
                instanceId = defaultKey();
            } finally {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cache_string_instance", instanceId);
                editor.commit();
            }

            return instanceId;
        }

        private String defaultKey() {
            // placeholder key bytes
            byte[] bytes = {
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00 };
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        /**
         * The Base64 key string is passed as-is here, while decrypt decodes it to raw bytes; the
         * two calls must stay matched to EncryptionUtil's signatures.
         */
        private String encrypt(String data)
        {
            String aesKey = getOrCreateKey();
            return EncryptionUtil.encryptDataUsingAES(aesKey, data);
        }

        private String decrypt(String data)
        {
            String aesKey = getOrCreateKey();
            byte[] rawKey = Base64.decode(aesKey, Base64.DEFAULT);
            return EncryptionUtil.decryptDataUsingAES(rawKey, data);
        }
    }


    private static class ResponseCodeChecker
    {
        private final static List<Integer> failureCodes = new ArrayList<Integer>();

        static {
            failureCodes.add(3);
            failureCodes.add(4);
            failureCodes.add(5);
            failureCodes.add(6);
            failureCodes.add(7);
        }

        // Only response code 50 counts as success
        static boolean isSuccessCode(String responseCode)
        {
            if (StringUtils.isNullOrEmpty(responseCode))
                return false;

            try {

                int code = Integer.valueOf(responseCode.trim()).intValue();
                if (code == 50) return true;
                failureCodes.contains(code);
                return false;
            }
            catch(Exception ex)
            {
                ConnectionLog.error(TAG, "exception while parsing iSEEL response code");
                ConnectionLog.error(TAG, ex.getMessage());
            }

            return false;
        }
    }

    /**
     * A null response throws inside the try, which leaves the flag unchanged and only logs the
     * error.
     */
    private void parseResponse(final String responseStream, final String naiString)
    {
        InputStream inStream = null;
        try
        {
            ISeelResponseParser parser = new ISeelResponseParser();
            // Converted with the platform default charset before being parsed as XML.
            inStream = new ByteArrayInputStream(responseStream.getBytes());
            parser.readXML(inStream);

            String responseCode = parser.getResponseCode();
            ConnectionLog.info(TAG, new Object[] { String.format("iSEEL check result for nai:%s responseCode=%s", CoreUtil.getLogFilteredString(naiString, 2), responseCode) });

            UserPreferences userPrefs = UserPreferences.getInstance(context);
            // Read before setKeysValid overwrites it, so the diagnostic decision can compare old
            // and new values.
            boolean último = userPrefs.isISEELKeysValid();

            boolean isValidCode = ResponseCodeChecker.isSuccessCode(responseCode);
            setKeysValid(isValidCode);

            // Skips the record only when the flag was already valid and stays valid. Example:
            // previous true and code "7" gives a false flag and a record; previous false and code
            // "50" gives a true flag and also a record.
            if (isValidCode && último)
            {
                ConnectionLog.info(TAG, new Object[] { String.format("Not creating iSEEL diag record; previous Enabled=%s, current enable=%s", último, isValidCode) });
            }
            else
            {
                createDiagRecord(responseCode, naiString);
            }
        }
        catch( Exception ex )
        {
            ConnectionLog.error(TAG, "Error parsing iseel web response");
            ConnectionLog.error(TAG, String.format("Error: %s StackTrace: %s", ex.getMessage(), ex.getStackTrace()));
        }
        finally
        {
            closeStream(inStream);
        }
    }

    private class ProvisionCallbackHandler implements ProvisionReceiver.ProvisionCallback
    {
        ProvisionReceiver receiver = new ProvisionReceiver();

        private void register()
        {
            receiver.register(this);
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            // Reacts only when provisioning completed with SUCCESS; every other state or result is
            // ignored.
            if (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED)
            {
                if (result == ProvisionManager.ProvisionResult.SUCCESS)
                {
                    ConnectionLog.info(TAG, new Object[] { "provision completed event received, will initiate iSEEL validation" });
                    // Cleared before reloading, so isISEELEnabled stays false until the new
                    // profile is validated.
                    setKeysValid(false);

                    // The only place these settings are loaded; until a successful provision,
                    // canValidate and checkNai see their default values.
                    publicKey = Config.getInstance(context).getISEELPublicKey();
                    keyVersion = Config.getInstance(context).getISEELKeyVersion();
                    algorithm = Config.getInstance(context).getISEELAlgorithm();
                    iseelSupported = Config.getInstance(context).getProfileISEELSupported();
                    verificationUrl = Config.getInstance(context).getISEELVerificationURL();
                    usidEnabled = Config.getInstance(context).getProfileUSIDEnabled();
                    checkCredEnabled = Config.getInstance(context).isCheckCredEnabled();
                    appActivatedState = ApplicationPrefs.getInstance(context).getAppActivatedState();

                    validateAsync(ISEELValidation.OnProfileUpdate, "");
                }
            }
        }
    }
}
