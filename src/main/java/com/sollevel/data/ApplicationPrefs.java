/*
 * Stores the app's activation state, client (dialer) id, Themis key, counters, timestamps and
 * network lists in Android SharedPreferences. Most keys live in the default preferences file held
 * in prefs; log counters, preferred networks, exclusive networks and the referrer token live in
 * their own named files. One instance is created lazily by getInstance, and it caches the
 * activated state and the pending ad-id record in fields, so those two values stay in step with
 * storage only when they are changed through their setters. When getClientID finds a fully
 * activated device without a usable stored id, it posts to a main-looper Handler, which calls
 * requestDialerId; the id that comes back through the same Handler is stored and announced by a
 * local broadcast and an EventCenter event. Error-code BSSID lists and the ACA reissue retry count
 * share one JSON string under errorcode_bssid.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.themis.ThemisKey;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.HexUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtils;

import app.resources.StringRes;
import com.mazuma.wifi.R;
import app.event.EventCenter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class ApplicationPrefs
{
    /**
     * States of dialer-id retrieval. requestDialerId starts a request only from INIT, and the
     * retriever can move the state on through the callback's setState.
     */
    public enum EnumClientIdState {INIT, RETRIEVING_CLIENT_ID, RECEIVED_CLIENT_ID}

    /**
     * Created by the first getInstance call and then reused, together with the context that call
     * passed in.
     */
    private static ApplicationPrefs instance = null;
    private Context context = null;
    /**
     * The default SharedPreferences file. setClientID and getThemisKey open the same file again
     * through PreferenceManager, so their reads and writes match this field's.
     */
    private final SharedPreferences prefs;
    /**
     * In-memory copy of AD_RECORD_POST_STATUS. It is loaded in the constructor and changed only by
     * savePendingAidRecord and clearAidRecord.
     */
    private String pendingAdIdRecord;
    /**
     * Cached activated_state, 0 to 3 as named in getAppActivatedStateString. getAppActivatedState,
     * isSuspended, savePreSuspensionState and setLastDemeterUploadTime read this field and not
     * storage, so clearPrefs or clearSdkPrefs leave it unchanged.
     */
    private int activatedState;

    private boolean fhisDebugMode;
    private boolean dsDebugMode;


    /**
     * Static, so one helper and its context serve every caller. It is created on first use by
     * getDialerIdHelper.
     */
    private static DialerIdHelper dialerIdHelper;

    /**
     * Static, so it outlives any instance. Once it is RETRIEVING_CLIENT_ID or RECEIVED_CLIENT_ID,
     * requestDialerId only logs, which limits a process to one retrieval.
     */
    private static EnumClientIdState clientIdState = EnumClientIdState.INIT;

    /**
     * Builds the helper only on the first call. Any later ctx is ignored, because the helper keeps
     * the context it was built with.
     */
    private DialerIdHelper getDialerIdHelper(Context ctx) {
        if(null==dialerIdHelper){
            dialerIdHelper = new DialerIdHelper(ctx);
        }
        return dialerIdHelper;
    }

    /**
     * Fills the two cached fields. activatedState defaults to 0 (NOT_ACTIVATED) and
     * pendingAdIdRecord defaults to null when nothing is stored.
     */
    private ApplicationPrefs(Context ctx)
    {
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx); 
        prefs.getBoolean("SimulateEclair", false);
        prefs.getBoolean("SimulateWifiOnly", false);
        prefs.getBoolean("client_activated", false);
        prefs.getBoolean("config_updated", false);
        prefs.getInt("app_data_version", 0);
        activatedState = prefs.getInt("activated_state", 0);
        prefs.getString("notification_uuid", null);
        
        pendingAdIdRecord = prefs.getString("AD_RECORD_POST_STATUS", null);
    }
    
    /**
     * Maps 0 to 3 onto the names in order; for example, 2 gives "ACTIVATED_COMPLETE". Negative or
     * larger values return "?" instead of raising an index error.
     */
    public static String getAppActivatedStateString(int activedState)
    {
        String[] strings = {"NOT_ACTIVATED", "ACTIVATED_DEFAULT", "ACTIVATED_COMPLETE", "ACTIVATED_SUSPENDED"};
        if (activedState < 0 || activedState>= strings.length)
            return "?";
        return strings[activedState];
    }
    
    /**
     * Lazy singleton. The first ctx is kept for all later preference and resource lookups, and
     * later ctx arguments are ignored once instance exists.
     */
    public static ApplicationPrefs getInstance(Context ctx)
    {
        if (instance == null)
            instance = new ApplicationPrefs(ctx);
        return instance;
    }
    
    /**
     * Static, so the main-thread handler can store a received id without going through the
     * instance. commit writes synchronously, so a following getClientID or getValidClientId sees
     * the new value.
     */
    public static void setClientID(Context ctx, String clientId)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("dialerId", clientId);
        editor.commit();
    }

    /**
     * The three log counters live in the separate log_pref file, which clearJsonLogPrefStore
     * wipes. The value 9999 is treated as a reset and stored as 0, so
     * addActivationLogCounter(9999) makes getActivationLogCounter return 0.
     */
    public void addActivationLogCounter(int activation)
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        SharedPreferences.Editor editor = preferences.edit();
        if (activation == 9999)
            editor.putInt("activation", 0);
        else
            editor.putInt("activation", activation);
        editor.commit();
    }

    /**
     * Same store and same 9999-means-0 rule as addActivationLogCounter, for the connection
     * counter.
     */
    public void addConnectionLogCounter(int connection)
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        SharedPreferences.Editor editor = preferences.edit();
        if (connection == 9999)
            editor.putInt("connection", 0);
        else
            editor.putInt("connection", connection);
        editor.commit();
    }

    /**
     * Same store and same 9999-means-0 rule, for the networkCharecterization counter read by
     * getNetworkLogCounter.
     */
    public void addNetworkLogCounter(int nwCharecterization)
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        SharedPreferences.Editor editor = preferences.edit();
        if (nwCharecterization == 9999)
            editor.putInt("networkCharecterization", 0);
        else
            editor.putInt("networkCharecterization", nwCharecterization);
        editor.commit();
    }
    
    /**
     * Comes from a boolean resource built into the app, so no preference write can change it.
     */
    public boolean allowThemisProbe()
    {
        return context.getResources().getBoolean(R.bool.allow_themis_probe);
    }

    @Deprecated
    public void cleanExclusiveNetwork()
    {
        Logger.i("OM.ApplicationPrefs","cleanExclusiveNetwork()");
        // Writes the literal "[]" under exclusiveNetworks instead of removing the key.
        SharedPreferences preferences = context.getSharedPreferences("exclusivesPref",0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("exclusiveNetworks", "[]");
        editor.commit();
    }
    
    /**
     * Resets the store that foundInExclusivesPrefEx reads by writing "[]" under
     * exclusiveNetworksEx.
     */
    public void cleanExclusiveNetworkEx()
    {
        Logger.i("OM.ApplicationPrefs","cleanExclusiveNetworkEx()");
        SharedPreferences preferences = context.getSharedPreferences("exclusivesPrefEx",0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("exclusiveNetworksEx", "[]");
        editor.commit();
    }
    
    public void cleanReferrerToken()
    {
        // The token has its own file opened in MODE_MULTI_PROCESS. The key is overwritten with
        // "NotFound" rather than removed.
        SharedPreferences preferences = context.getSharedPreferences("referrer_activation_token", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("referrer_activation_token", "NotFound");
        editor.commit();
    }

    public void clearAidRecord()
    {
        // The field is cleared as well as the stored key, so getPendingAdIdRecord returns null
        // straight away.
        pendingAdIdRecord = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("AD_RECORD_POST_STATUS");
        editor.commit();
    }
        
    public void clearJsonLogPrefStore()
    {
        // Removes every key in log_pref, so all three log counters read back as their default 0.
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
    
    public void clearPreferredNetworksPref() 
    {
        // Removes everything in preferred_pref, which is where getPreferredNetworks reads
        // preferred_networks.
        SharedPreferences preferences = context.getSharedPreferences("preferred_pref", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Clears all stored preferences.
     */
    public void clearPrefs()
    {
        // Clears the whole default file. The cached activatedState and pendingAdIdRecord keep
        // their values until setActivatedState, savePendingAidRecord or clearAidRecord run.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        
    }

    /**
     * Removes the SDK's keys from the default shared preferences, then clears the
     * stored user credentials and the Themis key.
     */
	public void clearSdkPrefs()
    {
        // Only the keys named here are removed. sdk_key, cellular_rx, cellular_tx,
        // session_limit_timeout, AD_RECORD_POST_STATUS and the UsageCapWarned keys remain, as do
        // the named files log_pref, preferred_pref and the exclusives stores. The cached
        // activatedState is not reset.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("SimulateEclair");
        editor.remove("SimulateWifiOnly");
        editor.remove("client_activated");
        editor.remove("config_updated");
        editor.remove("app_data_version");
        editor.remove("activated_state");
        editor.remove("notification_uuid");
        editor.remove("show_account_settings");
        editor.remove("aca_migration_attempt_ts");
        editor.remove("preference_profile_id");
        editor.remove("cfc_regcheck_ts");
        editor.remove("client_base_version");
        editor.remove("dialerId");
        editor.remove("GUID");
        editor.remove("performing_silent_provision");
        editor.remove("hsf_google_api_key");
        editor.remove("json_log_dncs");
        editor.remove("last_bundle_extracted");
        editor.remove("last_demeter_upload");
        editor.remove("last_onnet_sent_cal");
        editor.remove("last_successful_act_token");
        editor.remove("lastupdate");
        editor.remove("notification_uuid");
        editor.remove("onnet_success_counter");
        editor.remove("onnet_failure_counter");
        editor.remove("onnet_success_mac_addrs");
        editor.remove("onnet_failure_mac_addrs");
        editor.remove("sdk_base_version");
        editor.remove("AppVersionCode");
        editor.remove("8021x_cert_suffix");
        editor.remove("THEMIS_PROBE_CACHE_TS");
        editor.remove("show_account_settings");
        editor.remove("last_db_maintenance_ts");
        editor.remove("FirstLaunchDone");
        editor.remove("wifi_ip_reporting");
        editor.remove("pre_suspension_state");

        editor.remove("dialer_data_key");
        editor.remove("fhis_debug_setting");
        editor.remove("fhis_debug_mode");
        editor.remove("ds_debug_mode");
        editor.remove("dialerCounter");

        editor.remove("old_logs_deleted");
        editor.remove("ACAMigrated");
        editor.remove("AutoAssigned");
        editor.remove("UserSelected");
        editor.remove("CRED_TYPE");
        editor.remove("cred_verified");
        editor.remove("prefix");
        editor.remove("passwd");
        editor.remove("ACTIVATION_EMAIL");
        editor.remove("username");
        editor.remove("temp_prefix");
        editor.remove("temp_username");
        editor.remove("temp_passwd");
        editor.remove("temp_domain");
        editor.remove("cred_state");
        editor.remove("savepwd");
        editor.remove("auto_connect");
        editor.remove("auto_connect_new");
        editor.remove("timestamp");
        editor.remove("usage_start_date");
        editor.remove("mds_usage_warning");
        editor.remove("mds_usage_limit");
        editor.remove("mds_usage_unit");
        editor.remove("report_interval");
        editor.remove("pin");
        editor.remove("email");
        editor.remove("profile_id");
        editor.remove("scan_notify_enable_state");
        editor.remove("scan_notify_snooze_state");
        editor.remove("next_scan_notify_time");
        editor.remove("white_list_db");
        editor.remove("hotspot_distance_unit");
        editor.remove("hotspot_offline_data_on");
        editor.remove("hsf_site_type_filter");
        editor.remove("last_search_hsf_preview_time");
        editor.remove("offline_download_status");
        editor.remove("offline_regions_status");
        editor.remove("offline_update_retry_hours");
        editor.remove("whats_new_display_launch");
        editor.remove("registration_id");
        editor.remove("settings_language");
        editor.remove("auth_check_result");
        editor.remove("previous_auth_check_result");
        editor.remove("previous_auth_check_NAI");
        editor.remove("vpn_pref");
        editor.remove("themis_min_threshold_ps");
        editor.remove("credentials_checked");
        editor.remove("internet_detection");
        editor.remove("app_version");

        editor.remove("using wifi_a.db");
        editor.remove("debugging");
        editor.remove("log_level");
        editor.remove("null");
        editor.remove("test_profile");
        editor.remove("launch_time");
        editor.remove("using blnwrk_a.db");
        editor.remove("all_notify_enable_state");
        editor.remove("important_notify_enable_state");
        editor.remove("using false_networks_a.db");
        editor.remove("using hotspot_a.db");
        editor.remove("appVersion");
        editor.remove("iseel_keys_valid");
        editor.remove("credentials_checked_remaining_retry");
        editor.remove("credentials_verified_time");
        editor.remove("probe_dialer_counter");
        editor.remove("vpn_app_permission");
        editor.remove("vpn_mode");
        editor.remove("vpn_location");
        // These four names are the raw keys that callers pass as `which` to the Themis
        // last-call-time and TTL setters.
        editor.remove("ThemisDnsAPQueryLastCallTime");
        editor.remove("ThemisDnsAPQueryTtml");
        editor.remove("ThemisRestAPQueryLastCallTime");
        editor.remove("ThemisRestAPQueryTtml");

        // Removing errorcode_bssid drops both the per-error-code BSSID lists and the ACA reissue
        // retry count, because the two share one JSON string.
        editor.remove("errorcode_bssid");
        editor.remove("aca_suspend_index");

        editor.remove("device_status");
        editor.remove("aca_reissue_attempt_ts");
        editor.commit();
        
        // Runs after the commit. It clears credential data, domain and password through
        // UserPreferences, and deleteThemisKey then makes its own commit for the three Themis
        // keys.
        UserPreferences.getInstance(context).clearUserCredData();
        UserPreferences.getInstance(context).clearDomain();
        UserPreferences.getInstance(context).clearPassword();
        deleteThemisKey();
    }

    public void clearUniqueBssidList()
    {
        // Drops the whole JSON string, so getUniqueBssidCount and getAcaReissueRetryCount both
        // fall back to 0.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("errorcode_bssid");
        editor.commit();
    }

    public void deleteThemisKey()
    {
        // Removes all three parts together. With key or uuid missing, getThemisKey returns null.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("themis_entropy_string");
        editor.remove("themis_key");
        editor.remove("themis_uuid");
        editor.commit();
    }

    public void enableAccountSettings(boolean show)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_account_settings", show);
        editor.commit();
    }

    public boolean foundInExclusivesPrefEx(String ssidToSearch)
    {
        boolean ssidFound = false; // are we are able to find the ssid
        // The stored value is a colon-separated list of Base64 SSIDs. Each one is decoded as UTF-8
        // and compared ignoring case, and the loop stops at the first match.
        SharedPreferences preferences = context.getSharedPreferences("exclusivesPrefEx",0);
        String exclusiveNetworks = preferences.getString("exclusiveNetworksEx", "");
        try
        {
            // StringTokenizer skips empty tokens, so an empty stored string gives no iterations
            // and the method returns false.
            StringTokenizer st = new StringTokenizer(exclusiveNetworks, ":");
            while (st.hasMoreTokens())
            {
                byte[] decoded = Base64.decode(st.nextToken(), Base64.DEFAULT);
                String decodeSsid = new String(decoded, "UTF-8");
                Logger.d("OM.ApplicationPrefs","decodeSsid:",decodeSsid);
                if (decodeSsid.compareToIgnoreCase(ssidToSearch) == 0)
                {
                    ssidFound = true;
                    break;
                }
            }
        } catch(Exception e) {
            Logger.e("OM.ApplicationPrefs","foundInExclusivesPrefEx: ",  e.getMessage());
        }
        return ssidFound;
    }

    public long getACAMigrationAttemptTS()
    {
        // Defaults to 0 when no attempt was saved; saveACAMigrationAttemptTS never stores 0 or
        // less.
        return prefs.getLong("aca_migration_attempt_ts", 0);           
    }
    
    public long getACAReissueAttemptTS()
    {
        return prefs.getLong("aca_reissue_attempt_ts", 0);
    }

    public int getAcaReissueRetryCount()
    {
        // Reads retryCount from the shared errorcode_bssid JSON, returning 0 when the string is
        // empty or has no retryCount. The parse is outside any try, so a stored string that is not
        // a JSON object throws to the caller.
        String errorCodeBssidJson = prefs.getString("errorcode_bssid", "");
        if (!StringUtils.isNullOrEmpty(errorCodeBssidJson))
        {
            JsonObject jObject = new JsonParser().parse(errorCodeBssidJson).getAsJsonObject();
            if (jObject.get("retryCount") != null)
                return jObject.get("retryCount").getAsInt();
        }
        return 0;
    }
   
    public int getAcaSuspendBackOffIndex()
    {
        // Defaults to 1 when the index was never set or after resetAcaSuspendIndex removed it.
        return prefs.getInt("aca_suspend_index",1);
    }

    public int getActivationLogCounter()
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        int activation = preferences.getInt("activation", 0);
        return activation;
    }

    public String getActivePreferenceProfileIdID()
    {
        return prefs.getString("preference_profile_id", null);
    }
    
    public int getAppActivatedState()
    {
        // Returns the cached field from the constructor or the last setActivatedState call,
        // without reading storage.
        return activatedState;
    }
    
    public long getCellRxCounter()
    {
        return prefs.getLong("cellular_rx", 0);
    }

    public long getCellTxCounter()
    {
        return prefs.getLong("cellular_tx", 0);
    }
    
    public long getCfcRegCheckTs()
    {
        return prefs.getLong("cfc_regcheck_ts", 0);           
    }
    
    public int getClientBaseVersion() 
    {
        return prefs.getInt("client_base_version", 0);
    }
    
    /**
     * The result depends on the activated state. State 1 returns the secured device id and state 0
     * returns "00001". A valid stored id, or any other state such as 3, returns the stored value.
     * Only state 2 (ACTIVATED_COMPLETE) with a missing, default or invalid stored id sends the
     * else branch off to get a new id.
     */
    public String getClientID()
    {
        SharedPreferences preferences = prefs;
        String clientId = preferences.getString("dialerId", "00000");
        int appActivatedState = getAppActivatedState();
        // Worked case: state 2 with no dialerId stored reads "00000", isDefaultClientId is true,
        // and the condition fails. The method then triggers a reissue or a fetch and still returns
        // "00000".
        if ((!isDefaultClientId() && DialerIdRetriever.isValidDialerId(clientId)) ||
                appActivatedState != 2)
        {
           if (appActivatedState == 1)
           {
               clientId = DeviceInfo.getSecuredDeviceId(context);
            }
            else if (appActivatedState == 0)
            {
                clientId = "00001"; // until device is activated we will use proper client id format
            }
        }
        else
        {
            // With auto-assigned credentials, no dialer-id request is made. An ACA reissue request
            // event is broadcast instead.
            if (UserPreferences.getInstance(context).isAutoAssignedCredentials())
            {
                Logger.i("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            }
            else
            {            
              // Posting to the main-looper handler makes requestDialerId run on the main thread.
              // The value returned by this call stays the old stored one until the handler saves
              // the new id.
              getDialerIdHelper(context).postWhat(DialerIdHelper.GET_CLIENT_ID);
              Logger.i("OM.ApplicationPrefs","Getting dialer id from server.");
            }
        }
        return clientId;
    }
    
    public int getConnectionLogCounter()
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        int connection = preferences.getInt("connection", 0);
        return connection;
    }
    
    public String getDeviceId()
    {
        // This is the GUID saved by setDeviceId. toString and the dialer-id request use
        // DeviceInfo.getSecuredDeviceId instead.
        return prefs.getString("GUID", null);
    }

    public int getDeviceStatus()
    {
        return prefs.getInt("device_status", 0);
    }

    public long getJsonLogDncs()
    {
        return prefs.getLong("json_log_dncs", 0);
    }

    public long getLastDemeterUploadTime()
    {
        return prefs.getLong("last_demeter_upload", 0);
    }

    public String getLastOnNetSentCal()
    {
        // Returns "new" when nothing has been stored yet.
        return prefs.getString("last_onnet_sent_cal", "new");
    }
    
    public String getLastProfileUpdate()    
    {
        // A lastupdate of 0 means no update is recorded, so the method returns an empty string.
        if (getLastUpdate() == 0)
            return "";
        Date d = new Date(getLastUpdate());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Formats in GMT regardless of device zone. For example, a lastupdate of 1000 ms gives
        // "01/01/1970 00:00:01".
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        d.toGMTString();
        return format.format(d);
    }
    
    public long getLastUpdate()
    {
        return prefs.getLong("lastupdate", 0);           
    }
    
    public int getNetworkLogCounter()
    {
        SharedPreferences preferences = context.getSharedPreferences("log_pref",0);
        int networkCharacterization = preferences.getInt("networkCharecterization", 0);
        return networkCharacterization;
    }

    public int getOnNetCounter(boolean isAuthenticated)
    {
        // A separate stored counter is kept for authenticated and unauthenticated outcomes, each
        // defaulting to 0.
        String key = isAuthenticated ? "onnet_success_counter" : "onnet_failure_counter";
        return prefs.getInt(key, 0);
    }
    
    public String getOnNetMacAddrs(boolean isAuthenticated)
    {
        // Picks the success or failure key the same way setOnNetMacAddrs and removeOnNetMacAddrs
        // do; returns "" when unset.
        String onnetMacAddrs = isAuthenticated ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        return prefs.getString(onnetMacAddrs, "");
    }

    public String getPendingAdIdRecord()
    {
        return pendingAdIdRecord;
    }
    
    public int getPreSuspensionState()
    {
        return prefs.getInt("pre_suspension_state", 1);
    }
    
    public List<String> getPreferredNetworks() 
    {
        Logger.i("OM.ApplicationPrefs","getPreferredNetworks()");
        List<String> preferredNetworks = new ArrayList<String>();
        SharedPreferences preferences = context.getSharedPreferences("preferred_pref",0);
        // Same colon-separated Base64 format as the exclusive networks, but kept in the
        // preferred_pref file.
        String preferredNetworksString = preferences.getString("preferred_networks" , "");
        try
        {
            StringTokenizer st = new StringTokenizer(preferredNetworksString, ":");

            // more than one network is stored
            if (st.countTokens() > 1)
            {
                while (st.hasMoreTokens())
                {
                    byte[] decoded = Base64.decode(st.nextToken(), Base64.DEFAULT);
                    String decodedSsid = new String(decoded, "UTF-8");
                    preferredNetworks.add(decodedSsid);
                    Logger.d("OM.ApplicationPrefs","decodeSsid:",decodedSsid);
                }
            } else {
                byte[] decoded = Base64.decode(preferredNetworksString, Base64.DEFAULT);
                String decodedSsid = new String(decoded, "UTF-8");
                preferredNetworks.add(decodedSsid);
                Logger.d("OM.ApplicationPrefs","decodeSsid:",decodedSsid);
            }

            Logger.i("OM.ApplicationPrefs","getPreferredNetworks: ", 
                    preferredNetworks.toString());
        } catch(Exception e) {
            Logger.e("OM.ApplicationPrefs", "Exception", e.getMessage());
        }
        return preferredNetworks;
    } 
    
    public String getProfileUpdate()    
    {
        if (getLastUpdate() == 0)
            return "";
        Date d = new Date(getLastUpdate());
        // Uses the device's default time zone and appends its numeric offset. Under GMT, a
        // lastupdate of 1000 ms gives "1970-01-01 00:00:01.000+0000"; a lastupdate of 0 returns
        // "".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        return format.format(d);
    }
    
    public int getSDKBaseVersion() 
    {
        return prefs.getInt("sdk_base_version", 0);
    }
    
    public String getSDKKey()
    {
        return prefs.getString("sdk_key", "");
    }
    
    public long getSessionLimitTimeout()
    {
        return prefs.getLong("session_limit_timeout",0);
    }

    public int getStoredAppVersionCode()
    {
        return prefs.getInt("AppVersionCode", 0);
    }
    
    /**
     * Increments and persists the counter before returning it. The first call returns 1, the next
     * returns 2, and clearSdkPrefs starts it over.
     */
    public long getSuffix()
    {
        SharedPreferences.Editor editor = prefs.edit();
        long suffix = prefs.getLong("8021x_cert_suffix", 0) + 1;
        editor.putLong("8021x_cert_suffix", suffix);
        editor.commit();
        return suffix;
    }

    /**
     * There are three outcomes. With key, entropy and uuid all stored, the key is decrypted. With
     * only key and uuid, the stored key is used as plain text. Otherwise the method returns null.
     */
    public ThemisKey getThemisKey()
    {
        // This local shadows the field but opens the same default file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key_str = prefs.getString("themis_key", null);
        String entropy_str = prefs.getString("themis_entropy_string", null);
        String uuid = prefs.getString("themis_uuid", null);
        ThemisKey saved_key = null;

        if (key_str != null && entropy_str != null && uuid != null) {

            // setThemisKey stores the secret key with bytes 0 and 5 swapped. Swapping again here
            // restores the order before the cipher is built.
            byte[] vector = HexUtil.decode(entropy_str);
            swapKeyBytes(vector);
            SharedKeyCrypto crypto = new SharedKeyCrypto(vector);

            // If no secret key can be formed, or decryption returns null, saved_key stays null.
            if (crypto.getSecretKey() != null) {
                byte[] decoded = HexUtil.decode(key_str);
                byte[] pre_cr_key = crypto.decrypt(decoded);
                if (pre_cr_key != null) {
                    String pre_cr_key_str = HexUtil.encode(pre_cr_key);
                    saved_key = new ThemisKey(pre_cr_key_str, uuid);
                }
            }
        } else if (key_str != null && uuid != null) {
            // the key was stored unencrypted because no encryption key could be generated
            saved_key = new ThemisKey(key_str, uuid);
        }
        return saved_key;

    }

    /**
     * `which` is the preference key itself, such as ThemisDnsAPQueryLastCallTime; the method
     * returns 0 when that key is unset.
     */
    public long getThemisLastCallTime(String which) {
        return prefs.getLong(which, 0);
    }

    /**
     * Returns 0 until setThemisProbeCacheTs has stored a value.
     */
    public long getThemisProbeCacheTs()
    {
        return prefs.getLong("THEMIS_PROBE_CACHE_TS", 0);
    }

    /**
     * Reads whichever key the caller names, the same way getThemisLastCallTime does. Pairs with
     * setThemisTtml.
     */
    public long getThemisTtml(String which) {
        return prefs.getLong(which, 0);
    }

    /**
     * Counts the entries stored for this code in errorCode. For example, with
     * {"errorCode":{"5":["R1_aa","R2_bb"]}}, getUniqueBssidCount(5) returns 2 and any other code
     * returns 0.
     */
    public int getUniqueBssidCount(int errorCode) 
    {
        JsonObject errorcodeBssids; 
        int uniqueCount = 0;
        String errorCodeBssidJson = prefs.getString("errorcode_bssid", "");
        if(!StringUtils.isNullOrEmpty(errorCodeBssidJson))
        {            
            // Parsed without a try, so a stored value that is not a JSON object throws to the
            // caller.
            JsonObject jObject = new JsonParser().parse(errorCodeBssidJson).getAsJsonObject();
            errorcodeBssids = jObject.getAsJsonObject("errorCode");            
            String strErrorCode = String.valueOf(errorCode);        
            if(errorcodeBssids != null && errorcodeBssids.size() > 0 && errorcodeBssids.has(strErrorCode))
            {                 
                JsonArray uniqueBssidJarray = errorcodeBssids.getAsJsonArray(strErrorCode);
                uniqueCount =  uniqueBssidJarray.size();
            }         
        }        
        return uniqueCount;
    }

    public String getValidClientId() 
    {
        SharedPreferences preferences = prefs;
        // Returns null for the default "00000" or for any value DialerIdRetriever.isValidDialerId
        // rejects, so callers never receive a placeholder.
        String clientId = preferences.getString("dialerId", "00000");
        if (clientId.equals("00000") || !DialerIdRetriever.isValidDialerId(clientId))
        {
            clientId = null;
            Logger.i("OM.ApplicationPrefs", "client id not available");
        }
        return clientId;
    }

    /**
     * Reads versionCode from the installed package. Any lookup failure is logged and returns 0.
     */
    public int getVersionCode()
    {
        int appDataVersionCode;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            appDataVersionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Logger.e("OM.ApplicationPrefs", "Exception: " + e.getMessage());
            appDataVersionCode = 0;
        }
        Logger.i("OM.ApplicationPrefs","Application Data Version:" + appDataVersionCode);
        return appDataVersionCode;
    }

    private String buildWarnedKey(int usageType)
    {
        // Builds one key per usage type; usageType 2 gives "UsageCapWarned2".
        return String.format("UsageCapWarned%d", usageType);
    }

    public boolean getWarned(int usageCapType)
    {
        return prefs.getBoolean(buildWarnedKey(usageCapType), false);
    }

    public boolean isAccountSettingsEnabled() {
        // Defaults to true, so account settings show until enableAccountSettings(false) is stored.
        return prefs.getBoolean("show_account_settings", true);
    }

    public boolean isDSDebugModeON() {
        return dsDebugMode;
    }

    public boolean isDbMaintenanceRequired()
    {
        // On the first call no timestamp exists. The method stores the current time and returns
        // false, so maintenance is first due one day later.
        long last = prefs.getLong("last_db_maintenance_ts", 0);
        if (last == 0)
            setLastDbMaintenanceTs();
        // 1000*60*60*24 is 86,400,000 ms, which fits in an int. With last set 25 hours ago, the
        // elapsed 90,000,000 ms exceeds it and the method returns true.
        return (last > 0) && (System.currentTimeMillis() - last > 1000*60*60*24);
    }

    public boolean isDefaultBundle()
    {
        return context.getResources().getBoolean(R.bool.default_bundle);
    }

    /**
     * Returns true only for the literal "00000", which is also the default when dialerId is
     * absent. A stored value that is invalid but different counts as not default.
     */
    public boolean isDefaultClientId()
    {
        boolean isDefaultId;
        SharedPreferences preferences = prefs;
        String clientId = preferences.getString("dialerId", "00000");
        if (clientId.equals("00000"))
        {
            Logger.i("OM.ApplicationPrefs", "client id not available");
            isDefaultId = true;
        }
        else
        {
            isDefaultId = false;
        }
        return isDefaultId;
    }

    public boolean isFhisDebugModeON() {
        return fhisDebugMode;
    }

    public boolean isSuspended()
    {
        // State 3 is ACTIVATED_SUSPENDED in getAppActivatedStateString's table.
        return  getAppActivatedState() == 3;
    }

    public void removeOnNetMacAddrs(boolean isAuthenticated)
    {
        // Removes only the list for the chosen outcome and leaves the other one in place.
        String onnetMacAddrs = isAuthenticated ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(onnetMacAddrs);
        editor.commit();
    }

    public boolean reportWiFiIP()
    {
        // Defaults to true when wifi_ip_reporting was never written; clearSdkPrefs restores that
        // default by removing the key.
        return prefs.getBoolean("wifi_ip_reporting", true);
    }

    public void resetAcaSuspendIndex()
    {
        // After removal, getAcaSuspendBackOffIndex falls back to 1.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("aca_suspend_index");
        editor.commit();
    }

    public void restorePreSuspensionState()
    {
        // Goes through setActivatedState, so the field and the stored key change together. With
        // nothing saved, the state becomes 1. If 2 was saved before suspension, it returns to 2.
        setActivatedState(prefs.getInt("pre_suspension_state", 1));
    }

    public void saveACAMigrationAttemptTS(long ts)
    {
        // Values of 0 or less are ignored, which keeps 0 meaning that no attempt was recorded.
        if(ts > 0)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("aca_migration_attempt_ts", ts);
            editor.commit();
        }
    }

    public void saveACAReissueAttemptTS(long attemptTs)
    {
        // Unlike the migration timestamp, any value is stored, including 0.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("aca_reissue_attempt_ts", attemptTs);
        editor.commit();
    }

    public void saveCfcRegCheckTS(long ts)
    {
        // As with the migration timestamp, only positive values are written.
        if(ts > 0)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("cfc_regcheck_ts", ts);
            editor.commit();
        }
    }
    
    public void savePendingAidRecord(String pendingAidRecord)
    {
        // Updates the cache and storage together so getPendingAdIdRecord matches what the
        // constructor would load.
        pendingAdIdRecord = pendingAidRecord;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AD_RECORD_POST_STATUS", pendingAidRecord);
        editor.commit();
    }

    public void savePreSuspensionState()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the cached state, not a stored value, for a later restorePreSuspensionState.
        editor.putInt("pre_suspension_state", activatedState); 
        editor.commit();
    }

    public void setAcaReissueRetryCount()
    {
        // Increments retryCount inside the shared JSON and keeps any errorCode map already there.
        // With nothing stored the count becomes 1; a stored 2 becomes 3.
        String errorCodeBssidJson = prefs.getString("errorcode_bssid", "");
        JsonObject jObject = new JsonObject();
        int acaReissueRetryCnt = 1;
        if (!StringUtils.isNullOrEmpty(errorCodeBssidJson))
        {
            // A stored string that is not a JSON object throws here before anything is written.
            jObject = new JsonParser().parse(errorCodeBssidJson).getAsJsonObject();
            if (jObject.get("retryCount") != null)
                acaReissueRetryCnt = jObject.get("retryCount").getAsInt() + 1;
        }
        jObject.addProperty("retryCount", acaReissueRetryCnt);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("errorcode_bssid", jObject.toString());
        editor.commit();
    }

    public void setAcaSuspendBackOffIndex(int index)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("aca_suspend_index", index);
        editor.commit();
    }

    /**
     * @param state  NOT_ACTIVATED = 0, ACTIVATED_DEFAULT = 1, ACTIVATED_COMPLETE = 2, ACTIVATED_SUSPENDED = 3
     */
    public void setActivatedState(int state)
    {
        Logger.i("OM.ApplicationPrefs","setActivatedState=" + getAppActivatedStateString(state));
        // This is the one path that updates the cached field and activated_state together. Writing
        // the key any other way leaves getAppActivatedState stale until the next process start.
        activatedState = state;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activated_state", state);
        editor.commit();
    }
    
    public void setActivePreferenceProfileIdID(String profileId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_profile_id", profileId);
        editor.commit();
    }
    
    public void setCellRxCounter(long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("cellular_rx", value);
        editor.commit();
    }

    public void setCellTxCounter(long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("cellular_tx", value);
        editor.commit();
    }
    
    public void setDeviceId(String deviceId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GUID", deviceId);
        editor.commit();
    }

    public void setDeviceStatus(int deviceStatus)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("device_status", deviceStatus);
        editor.commit();
    }

    public void setErrorCodeWithBssid(int errorCode, String raps, String bssid)
    {
        // Entries are stored as raps, an underscore, then bssid. raps "R1" with bssid "aa" gives
        // "R1_aa".
        String unique_bssid = raps + "_" + bssid; 
        String strErrorCode = String.valueOf(errorCode);
        JsonArray uniqueErrorCodeJarray;
        JsonObject jobjAllErrorCodes;
        JsonObject jObject = new JsonObject();
        String errorCodeBssidJson = prefs.getString("errorcode_bssid", "");
        // The JSON has the shape {"errorCode":{"<code>":["raps_bssid", ...]}, "retryCount":n}.
        // Each branch below adds the entry under the code's array, creating the map or the array
        // when missing.
        if(!StringUtils.isNullOrEmpty(errorCodeBssidJson))
        {
            jObject = new JsonParser().parse(errorCodeBssidJson).getAsJsonObject();
            JsonObject errorcodeBssids = jObject.getAsJsonObject("errorCode");
            if(errorcodeBssids != null)
            {               
                if(errorcodeBssids.has(strErrorCode))
                {                 
                    uniqueErrorCodeJarray = errorcodeBssids.getAsJsonArray(strErrorCode);
                    // When the stored array for this code is empty, nothing is added and the JSON
                    // is written back unchanged.
                    if(uniqueErrorCodeJarray.size() > 0)
                    {
                        boolean isBssidMatch = false;
                        for (JsonElement errCode : uniqueErrorCodeJarray) 
                        {
                            String errorcodeJson = errCode.getAsString();                    
                            // Matching uses only the part after the first underscore, so a BSSID
                            // already listed under another raps value is not added again.
                            String[] bssidSSID = errorcodeJson.split("_");
                            if(bssidSSID[1].equals(bssid))
                            {
                                isBssidMatch = true;
                                break;
                               }                    
                        }
                        if(!isBssidMatch)
                        {
                        uniqueErrorCodeJarray.add(unique_bssid);
                        errorcodeBssids.add(strErrorCode, uniqueErrorCodeJarray);
                        jObject.add("errorCode", errorcodeBssids);
                        }
                    }
                }
                else
                {
                    // This code has no array yet, so one is created holding just this entry.
                    uniqueErrorCodeJarray = new JsonArray();        
                    uniqueErrorCodeJarray.add(unique_bssid);
                    errorcodeBssids.add(strErrorCode, uniqueErrorCodeJarray);
                    jObject.add("errorCode", errorcodeBssids);
                }
                
            }
            else
            {                
                // errorCode is absent, for example when only retryCount was stored, so a fresh map
                // is added and retryCount is kept.
                uniqueErrorCodeJarray = new JsonArray();
                uniqueErrorCodeJarray.add(unique_bssid);
                jobjAllErrorCodes = new JsonObject();
                jobjAllErrorCodes.add(strErrorCode, uniqueErrorCodeJarray);
                jObject.add("errorCode", jobjAllErrorCodes);               
            }
        }
        else
        {            
            // With nothing stored, the JSON starts from scratch and has no retryCount.
            uniqueErrorCodeJarray = new JsonArray();        
            uniqueErrorCodeJarray.add(unique_bssid);
            jobjAllErrorCodes = new JsonObject();
            jobjAllErrorCodes.add(strErrorCode, uniqueErrorCodeJarray);
            jObject.add("errorCode", jobjAllErrorCodes);               
        }
        
        // The whole JSON is written back in one commit, including fields such as retryCount that
        // were not touched.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("errorcode_bssid".toString(), jObject.toString());
        editor.commit();       
    }
    
    public void setJsonLogDncs(long dncs)
    {
        // Stored as given and read back by getJsonLogDncs, which returns 0 when unset.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("json_log_dncs", dncs);
        editor.commit();
    }

    public void setLastDbMaintenanceTs()
    {        
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current wall-clock time, which isDbMaintenanceRequired later compares against
        // one day.
        editor.putLong("last_db_maintenance_ts", System.currentTimeMillis());
        editor.commit();
    }

    public void setLastDemeterUploadTime(long lastUpload)
    {
        // Writes only while the cached state is 3; in any other state the call changes nothing.
        if(activatedState == 3)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // store the time when the file is uploaded successfully
            editor.putLong("last_demeter_upload", lastUpload);
            editor.commit();       
        }
    }
    
    public void setLastOnNetSentCal(String cal)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_onnet_sent_cal", cal);
        editor.commit();
    }

    public void setLastSuccessfulActivationToken(String lastSuccessActToken)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under last_successful_act_token, which clearSdkPrefs removes.
        editor.putString("last_successful_act_token", lastSuccessActToken); 
        editor.commit();
    }
    
    public void setLastUpdate(long time)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // A value of 0 makes getLastProfileUpdate and getProfileUpdate return "".
        editor.putLong("lastupdate", time); 
        editor.commit();
    }

    public void setOnNetCounter(boolean isAuthenticated, int count)
    {
        // Uses the same key choice as getOnNetCounter, so each outcome's counter is written and
        // read under one key.
        String key = isAuthenticated ? "onnet_success_counter" : "onnet_failure_counter";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, count);
        editor.commit();
    }
    
    public void setOnNetMacAddrs(boolean isAuthenticated, String onnetMacAddrs)
    {
        // The success and failure lists are kept under separate keys.
        String key = isAuthenticated ? "onnet_success_mac_addrs" : "onnet_failure_mac_addrs";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, onnetMacAddrs);
        editor.commit();
    }
    
    public void setSDKBaseVersion(int baseVersion)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdk_base_version", baseVersion); 
        editor.commit();
    }
    
    public void setSDKKey(String clientKey)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // sdk_key is not among the keys clearSdkPrefs removes, so it survives that call.
        editor.putString("sdk_key", clientKey); 
        editor.commit();
    }
    
    public void setSessionLimitTimeout(long sessionLimitTimeout)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as given and read back by getSessionLimitTimeout, which returns 0 when unset.
        editor.putLong("session_limit_timeout", sessionLimitTimeout); 
        editor.commit();
    }

    public void setThemisKey(ThemisKey key)
    {
        // A null key leaves every stored Themis value untouched.
        if (key == null)
            return;
        String entropy_string = prefs.getString("themis_entropy_string", null);
        SharedKeyCrypto crypto = null;
        // With no saved entropy, a new SharedKeyCrypto is built with no arguments. Otherwise it is
        // rebuilt from the decoded stored hex.
        if (entropy_string == null)
            crypto = new SharedKeyCrypto();
        else
            crypto = new SharedKeyCrypto(HexUtil.decode(entropy_string));
        byte[] encrypted_key = null;
        if (crypto.getSecretKey() != null) {
            byte[] decrypted_key_bytes = HexUtil.decode(key.get_key());
            encrypted_key = crypto.encrypt(decrypted_key_bytes);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // On success, the key is stored encrypted, and the secret key is stored as hex after its
        // bytes 0 and 5 are swapped. getThemisKey swaps them back before decrypting.
        if (encrypted_key != null){
            String enc_key_string = HexUtil.encode(encrypted_key);
            byte[] secret_key = crypto.getSecretKey();
            swapKeyBytes(secret_key);
            String secret_key_string = HexUtil.encode(secret_key);
            editor.putString("themis_entropy_string", secret_key_string);
            editor.putString("themis_key", enc_key_string);
        } else {
            Logger.e("OM.ApplicationPrefs", "failed to generate encryption key");
            // failed to generate encryption key
            // save the decrypted key
            editor.putString("themis_key", key.get_key());
        }
        // The uuid is stored in both branches, because getThemisKey needs it in every case that
        // returns a key.
        editor.putString("themis_uuid", key.get_uuid());
        editor.commit();
    }

    public void setThemisLastCallTime(String which, long time) {
        SharedPreferences.Editor editor = prefs.edit();
        // `which` names the preference key directly, so the caller picks the storage slot.
        editor.putLong(which, time);
        editor.commit();
    }

    public void setThemisProbeCacheTs(long ts)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under THEMIS_PROBE_CACHE_TS, which clearSdkPrefs removes.
        editor.putLong("THEMIS_PROBE_CACHE_TS", ts);
        editor.commit();
    }

    public void setThemisTtml(String which, long time) {
        SharedPreferences.Editor editor = prefs.edit();
        // Writes under the caller-supplied key name, the same as setThemisLastCallTime.
        editor.putLong(which, time);
        editor.commit();
    }
   
    public void setWarned(int usageCapType, boolean isWarned)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // One flag per usage type through buildWarnedKey. These keys are not removed by
        // clearSdkPrefs.
        editor.putBoolean(buildWarnedKey(usageCapType), isWarned);
        editor.commit();  
    }

    public void storeCurrentAppVersionCode()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current package versionCode, or 0 when the lookup fails, for a later
        // getStoredAppVersionCode comparison.
        editor.putInt("AppVersionCode", getVersionCode());
        editor.commit();        
    }

    @Override
    public String toString()
    {
        // Shows the secured device id from DeviceInfo, not the stored GUID.
        return String.format("### ApplicationPrefs\nActivatedState=%s Guid=%s DefaultBundle=%s\n",
                getAppActivatedStateString(getAppActivatedState()),
                DeviceInfo.getSecuredDeviceId(context),
                isDefaultBundle());
    }
    
    // =============================================================================================
    private void appendQueryParam(StringBuilder sb, String name, String value)
    {
        String param;
        try
        {
            // String.valueOf turns a null value into "null". If UTF-8 encoding is unsupported, the
            // unencoded value is used.
            param = name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            param = String.format("%s=%s", name, value);
        }
        // Prefix "&" for every parameter after the first, e.g.
        // "lang=en_US&targetplatform=Android". Values are URL-encoded here.
        if (sb.length() != 0)
            param = "&" + param;
        sb.append(param);
    }

    private void requestDialerId()
    {
        // Locks the singleton, so two calls on different threads cannot both pass the INIT check.
        synchronized (ApplicationPrefs.this)
        {
            if (clientIdState == EnumClientIdState.RETRIEVING_CLIENT_ID
                    || clientIdState == EnumClientIdState.RECEIVED_CLIENT_ID)
            {
                Logger.i("OM.ApplicationPrefs", "state: " + clientIdState.toString());
            }
            else
            {
                // The state is set before the URL is checked, so an empty URL also leaves it at
                // RETRIEVING_CLIENT_ID and later calls only log.
                clientIdState = EnumClientIdState.RETRIEVING_CLIENT_ID;
                final String url = Config.getInstance(context).getDialerIdUrl();
                if (!StringUtils.isNullOrEmpty(url))
                {
                    StringBuilder query = new StringBuilder();
                    appendQueryParam(query, "lang", Locale.getDefault().toString());
                    appendQueryParam(query, "targetclass", context.getString(StringRes.target_class));
                    appendQueryParam(query, "targetplatform", "Android");
                    appendQueryParam(query, "prodname", context.getString(StringRes.entity_name));
                    appendQueryParam(query, "prodversion", context.getString(StringRes.ipass_internal_version_number));
                    appendQueryParam(query, "guid", DeviceInfo.getSecuredDeviceId(context));
                    appendQueryParam(query, "profile", Config.getInstance(context).getProfileID());
                    appendQueryParam(query, "customer", Config.getInstance(context).getCompanyID());
                    appendQueryParam(query, "manufacturer", StringUtils.XmlEscape(android.os.Build.MANUFACTURER));
                    appendQueryParam(query, "model", StringUtils.XmlEscape(Build.MODEL));
                    appendQueryParam(query, "emailaddress",UserPreferences.getInstance(context).getActivationEmail());
                    DialerIdRetriever retriever = new DialerIdRetriever(url,
                            "application/text", context
                                    .getResources()
                                    .getString(StringRes.aca_key_value));
                    // The query is appended after a question mark, for example
                    // url?lang=en_US&targetclass=... with each value URL-encoded by
                    // appendQueryParam.
                    final String fullurl = url + "?" + query.toString();
                    DialerIdRetriever.DialerIdCallback dialerBack=new DialerIdRetriever.DialerIdCallback()
                    {
                        // Gives the retriever read and write access to the static state, so it can
                        // mark the id as received or set another state.
                        @Override
                        public EnumClientIdState getState()
                        {
                            return clientIdState;
                        }

                        @Override
                        public void handleReceivedDialerId(String dialerId)
                        {
                            // The received id is carried in a Bundle and posted to the main-looper
                            // handler, so storing and broadcasting happen on the main thread.
                            Message msg = new Message();
                            msg.what = DialerIdHelper.RECEIVED_SUCCESS;
                            Bundle data = new Bundle();
                            data.putString("dialer_data_key", dialerId);
                            msg.setData(data);
                            getDialerIdHelper(context).postMessage(msg);

                        }

                        @Override
                        public void setState(EnumClientIdState newState)
                        {
                            clientIdState = newState;
                        }
                    };
                    retriever.getDialerId(fullurl, 0, dialerBack);
                }
                else
                    Logger.e("OM.ApplicationPrefs", "invalid dialer id URL");
            }
        }
    }

    /**
     * Swaps the bytes at positions 0 and 5 of the given array in place.
     * @param guid the bytes to transform
     * @return the transformed bytes
     */
    private static byte[] swapKeyBytes(byte[] guid)
    {
        // Requires at least six bytes, or an ArrayIndexOutOfBoundsException is thrown. Applying it
        // twice restores the original, e.g. [a,b,c,d,e,f] becomes [f,b,c,d,e,a] and then back.
        byte temp;
        temp = guid[5];
        guid[5] = guid[0];
        guid[0] = temp;
        return guid;
    }

    // =============================================================================================
    private static class DialerIdHelper{

        /**
         * Static and overwritten by each constructor. Because getDialerIdHelper builds only one
         * helper, it holds the context from that first call.
         */
        private static Context context;
        // When client initiates dialer retrieval
        final static int GET_CLIENT_ID = 1;
        // When client has received a dialer id 
        final static int RECEIVED_SUCCESS = 2;

        public DialerIdHelper(Context ctxt){
            context = ctxt;
        }

        void postWhat(int what){
            // Queues a message with only `what` set; it is handled later on the main thread.
            handler.sendEmptyMessage(what);
        }

        void postMessage(Message msg){
            handler.sendMessage(msg);
        }

        /**
         * Bound to the main looper when the class is loaded, so messages are handled one at a time
         * in the order they were sent.
         */
        static Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what){
                    case GET_CLIENT_ID:
                        // Runs requestDialerId on the main thread; it starts a request only while
                        // the state is INIT.
                        getInstance(context).requestDialerId();
                        break;
                    case RECEIVED_SUCCESS:
                        String dialerId = msg.getData().getString("dialer_data_key");
                        // A null or empty id is dropped: nothing is stored, broadcast or sent as
                        // an event.
                        if (!StringUtils.isNullOrEmpty(dialerId)){
                            // The id is saved before any notification, so listeners that call
                            // getClientID or getValidClientId read the new value.
                            setClientID(context, dialerId);
                            Intent intent = new Intent();
                            intent.setAction("com.iPass.OpenMobile.ClientIDReceived");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            Logger.i("OM.ApplicationPrefs", String.format("Retrieved dialer ID [%s]", dialerId));
                            EventCenter.getInstance()
                                    .broadcast(new OMClientIDReceivedEvent(dialerId));
                        }
                        break;
                }                    
                super.handleMessage(msg);
            }
        };
    };
}
