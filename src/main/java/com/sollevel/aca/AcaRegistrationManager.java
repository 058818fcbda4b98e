/*
 * Decides when to ask a server for this device's registration status, sends that request and
 * applies the answer to local state and to the SolleVel SDK. Connection events from
 * ConnectionEventReceiver reach onConnectionEvent. On Wi-Fi or non-roaming MDS it asks isCheckDue
 * and then calls doRegistrationCheck. The HTTP reply arrives later in httpInterfaceCallback, which
 * passes a 200 body through handleRegistrationStatus to applyDeviceStatus. Device status lives in
 * ApplicationPrefs as 1, 2 or 3, matching REGISTERED, UN_REGISTERED and SUSPENDED in
 * getMappedDeviceStatusCode. Both due-checks read the saved check timestamp, and the suspended one
 * also uses a back-off index.
 */
package com.sollevel.aca;

import android.content.Context;

import app.resources.StringRes;
import app.event.EventCenter;
import app.handler.ServiceEventHandler;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Singleton that is also the callback of its own HTTP client, so every response to a registration
 * check lands in httpInterfaceCallback.
 */
public class AcaRegistrationManager implements HttpCallback
{
    private Context context;
    /**
     * A single client is created in the constructor and reused for every check.
     */
    private OMHttpClient httpRequest = null;

    /**
     * Created lazily by getInstance, which keeps the Context of its first caller.
     */
    private static AcaRegistrationManager sInstance;
    /**
     * Stays null until registerCallback is called; until then notifyRegistrationStatus only logs.
     */
    private ServiceEventHandler callback;

    private ApplicationPrefs prefs;

    /**
     * Reloaded from a string resource on each doRegistrationCheck and sent as a request header.
     */
    private static String acaKeyValue;

    /**
     * Passed to ProvisionManager.deactivate on every deactivation path; it is false unless
     * setSelectiveDelete set it.
     */
    private boolean selectiveDelete;

    private AcaRegistrationManager(final Context context) {

        ActivationLog.i("OM.AcaRegistrationManager", new Object[] {
                String.format("AcaRegistrationManager instance %d", hashCode()) });

        this.context = context;
        httpRequest = new OMHttpClient(this, Constants.appName);
        // Subscribing here means the singleton reacts to connection progress from the first
        // getInstance call onward.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionEventReceiver());


        prefs = ApplicationPrefs.getInstance(context);

        ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Initialized AcaRegistrationManager" });

    }

    private class ConnectionEventReceiver extends OMEventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(final OMConnectionProgressEvent event) {
            if (event != null) {
                onConnectionEvent(event);
            }
        }

    }

    /**
     * A status applied before a callback is registered is logged and not delivered later.
     */
    private void notifyRegistrationStatus(final int deviceRegistrationCode, boolean newStateChange) {
        if(this.callback!=null){
            this.callback.handleDeviceRegistrationStatusChange(deviceRegistrationCode,newStateChange);
        }
        else{
            ActivationLog.e("OM.AcaRegistrationManager", "launchAcaSuspendedActivity : Callback is null!");
        }

    }

    private void logRegistrationCheckUrl(final String url) {
        try {
            UserPreferences pref = UserPreferences.getInstance(context);
            String domain = pref.getDomain();
            String username = pref.getUserName();
            ActivationLog.i(2, "OM.AcaRegistrationManager", new Object[] {
                    "doRegistrationCheck url: "
                    + CoreUtil.obfuscateParam(url, username + "@" + domain, 2, true) });
        }
        catch (Exception e) {
            ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
        }
    }

    /**
     * A null or empty body is ignored and no timestamp is saved, so the check stays due. The
     * timestamp is saved before the status is applied, so both due-checks count from the last
     * non-empty answer.
     */
    private void handleRegistrationStatus(final String registrationStatus) {

        if (!StringUtils.isNullOrEmpty(registrationStatus)) {
            long ts = System.currentTimeMillis();
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Registration status:", registrationStatus,
            ", saving current timestamp: ", String.valueOf(ts) });

            prefs.saveCfcRegCheckTS(ts);

            applyDeviceStatus(registrationStatus, false);

            EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent(registrationStatus));
        }
    }

    /**
     * The request URL carries user@domain and the secured device id, so the check is blocked if
     * any one of these is null or empty.
     */
    private boolean hasMissingCredentials() {
        UserPreferences pref = UserPreferences.getInstance(context);
        String userName = pref.getUserName();
        String domain = pref.getDomain();
        String deviceId = DeviceInfo.getSecuredDeviceId(context);

        ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "userName empty: ",
                           StringUtils.isNullOrEmpty(userName), " domain empty: ",
                           StringUtils.isNullOrEmpty(domain), " deviceId empty: ",
                           StringUtils.isNullOrEmpty(deviceId) });
        return (StringUtils.isNullOrEmpty(userName) ||
                StringUtils.isNullOrEmpty(domain) ||
                StringUtils.isNullOrEmpty(deviceId));
    }

    /**
     * Example: if the last saved check was 90,000,000 ms ago, that exceeds 86,400,000, so this
     * returns true.
     */
    private boolean isRegistrationCheckDue() {
        long lastRegistrationCheckTs = ApplicationPrefs.getInstance(context).getCfcRegCheckTs();
        long now = System.currentTimeMillis();
        ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Current timestamp:", String.valueOf(now),
                           " Last check timestamp:", String.valueOf(lastRegistrationCheckTs) });
        // at most one check per day
        if ((now - lastRegistrationCheckTs) >= 86400000L) {
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Need to do registration check" });
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Plain recursion, used only for back-off indexes from 0 to 6, which give 0, 1, 1, 2, 3, 5, 8
     * hours.
     */
    int fibonacci(int num) {
        if (num <= 1) return num;
        else return fibonacci(num - 1) + fibonacci(num - 2);
    }

    /**
     * Returns the difference in the first field that differs, among year, month and day of month,
     * not the elapsed days. For the 31st of one month against the 1st of the next month in the
     * same year it returns 1. It is positive when day1 is later.
     */
    int daysBetween(Calendar day1, Calendar day2) {
        int field;
        if(day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)) {
            field = (day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH)) ? Calendar.DAY_OF_MONTH : Calendar.MONTH;
        }
        else {
            field = Calendar.YEAR;
        }
        return day1.get(field) - day2.get(field);
    }

    /**
     * Measures from the same timestamp as the daily check. Any later calendar day resets the
     * back-off index and makes the check due at once.
     */
    private boolean isSuspendedCheckDue() {
        long lastSuspendedCheckTs = ApplicationPrefs.getInstance(context).getCfcRegCheckTs();
        long now = System.currentTimeMillis();
        Calendar currentCalendar = Calendar.getInstance();
        Calendar lastSuspendedCheckCalendar = Calendar.getInstance();
        lastSuspendedCheckCalendar.setTimeInMillis(lastSuspendedCheckTs);
        int daysbetween = daysBetween(currentCalendar, lastSuspendedCheckCalendar);
        if (daysbetween > 0) {
            prefs.resetAcaSuspendIndex();
            return true;
        }
        ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Current timestamp:", String.valueOf(now),
                           " Last check timestamp:", String.valueOf(lastSuspendedCheckTs) });
        // back off in Fibonacci-hour steps while suspended
        int index = prefs.getAcaSuspendBackOffIndex();
        // Indexes 0 to 6 each allow one check, so after seven back-off checks nothing more is due
        // until the calendar day changes.
        if (index > 6)
            return false;
        // Example: index 0 gives 0 hours and is due at once; index 4 gives 3 hours, so 10,800,000
        // ms must pass. Each due result advances the index.
        if ((now - lastSuspendedCheckTs) >= fibonacci(index) * 3600000L) {
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Need to do registration check" });
            prefs.setAcaSuspendBackOffIndex(index + 1);
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isAutoAssigned() {
        return UserPreferences.getInstance(context).isAutoAssignedCredentials();
    }

    public static AcaRegistrationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AcaRegistrationManager(context);
        }
        return sInstance;
    }

    /**
     * Matching is case-sensitive, so callers uppercase first. DEVICE_NOT_FOUND, UNKNOWN and any
     * other string map to 0.
     */
    public static int getMappedDeviceStatusCode(final String status) {

        int code = 0;
        switch (status){
            case "REGISTERED":
                code = 1;
                break;
            case "UN_REGISTERED":
                code = 2;
                break;
            case "SUSPENDED":
                code = 3;
                break;

        }
        return code;
    }

    /**
     * The status is matched in upper case. isAcaReissue marks a reissue answer: most outcomes then
     * reset the reissue attempt timestamp to 0, and UNKNOWN stores the current time instead.
     */
    void applyDeviceStatus(final String status, boolean isAcaReissue) {
        boolean newStateChange = false;
        switch (status.toUpperCase()) {
        case "REGISTERED":
            prefs.resetAcaSuspendIndex();
            int oldState = prefs.getDeviceStatus();
            prefs.setDeviceStatus(1);
            // The SDK is resumed only on a move from suspended (3); a device that is already
            // registered just keeps status 1.
            if (oldState == 3) {
                // device changed from SUSPENDED to REGISTERED
                ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Resuming SDK as device is registered" });
                try {
                    SolleVel.resume();
                    newStateChange = true;
                    if (AcaUtil.areACACredEmpty(context)) {
                        ActivationLog.i("OM.AcaRegistrationManager",
                        new Object[] { "Credentials are empty.Sending Aca reissue event" });
                        EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
                    }
                    newStateChange = true;
                }
                catch (SMCException e) {
                    ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
                    // If resume fails the status returns to 3, so a later REGISTERED answer tries
                    // the resume again.
                    prefs.setDeviceStatus(3);
                }
            }
            if(isAcaReissue){
                prefs.saveACAReissueAttemptTS(0);
            }
            break;
        case "SUSPENDED":
            // The SDK is suspended only once, and the status becomes 3 even if suspend throws. The
            // suspended event below is broadcast on every SUSPENDED answer.
            if (prefs.getDeviceStatus() != 3) {
                ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Suspending SDK as device is suspended" });
                try {
                    SolleVel.suspend();
                    newStateChange = true;
                }
                catch (SMCException e) {
                    ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
                }
                prefs.setDeviceStatus(3);
            }
            EventCenter.getInstance().broadcast(new OMAcaSuspendedEvent());
            if(isAcaReissue){
                prefs.saveACAReissueAttemptTS(0);
            }
            break;
        case "UN_REGISTERED":
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Deactivating SDK as device is unregistered" });
            // Log collection is requested before deactivation, while the activation state still
            // exists.
            EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_UNREGISTERED"));
            ProvisionManager.getInstance(context).deactivate(selectiveDelete);
            prefs.setDeviceStatus(2);
            break;
        case "DEVICE_NOT_FOUND":
            if(!isAcaReissue) {
                prefs.resetAcaSuspendIndex();
                // Outside a reissue, the credentials are checked first. REJECTED deactivates as
                // for an unregistered device, AUTHENTICATED marks the device registered, and any
                // other answer leaves the status unchanged.
                String resp = AcaCredentialChecker.getInstance(context).performAcaCredentialCheck();
                if (resp.equals("REJECTED")) {
                    ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Deactivating SDK as Credentials are rejected" });
                    EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND"));
                    ProvisionManager.getInstance(context).deactivate(selectiveDelete);
                    prefs.setDeviceStatus(2);
                }else if(resp.equals("AUTHENTICATED")){
                    prefs.setDeviceStatus(1);
                }
            } else {
                prefs.saveACAReissueAttemptTS(0);
                ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Deactivating SDK as DEVICE_NOT_FOUND in aca reissue" });
                EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND"));
                ProvisionManager.getInstance(context).deactivate(selectiveDelete);
                prefs.setDeviceStatus(2);
            }
            break;
        // UNKNOWN never changes the stored device status.
        case "UNKNOWN":
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Device Status is unknown" });
            if(isAcaReissue){
                ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Saving aca reissue attempt time stamp" });
                ActivationLog.collectLog("REISSUE");
                prefs.saveACAReissueAttemptTS(System.currentTimeMillis());
            }
            break;
        }
        // The callback is told about every answer, including those that map to code 0.
        notifyRegistrationStatus(getMappedDeviceStatusCode(status.toUpperCase()), newStateChange);
    }

    /**
     * Suspended devices use the Fibonacci back-off; all others use the daily interval.
     */
    boolean isCheckDue() {
        int currentDeviceStatus = prefs.getDeviceStatus();
        if (currentDeviceStatus == 3) {
            return isSuspendedCheckDue();
        }
        else {
            return isRegistrationCheckDue();
        }
    }

    /**
     * Synchronized, as is the response handler. A suspended device is checked even if it is not
     * activated, so it can learn it has been registered again. Credentials must be auto-assigned
     * and complete.
     */
    public synchronized void doRegistrationCheck() {
        boolean activated = (prefs.getAppActivatedState() == 2);
        boolean suspended = (prefs.getDeviceStatus() == 3);

        if (!(activated || suspended) || !isAutoAssigned() || hasMissingCredentials()) {
            ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Un-activated or non-CFC client - skipped registration check" });
            return;
        }

        ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "Performing aca Registration Check" });
        ActivationLog.incrementCounter();

        String url = null;
        try {
            url = getRegistrationCheckUrl();
            logRegistrationCheckUrl(url);
        }
        catch (UnsupportedEncodingException e) {
            ActivationLog.e("OM.AcaRegistrationManager", "error formatting URL parameters");
            return;
        }

        // Client-side logging of this request is turned off; the URL is logged separately by
        // logRegistrationCheckUrl.
        httpRequest.setLogResponseData(false);
        httpRequest.setLogUrl(false);
        httpRequest.setLogPostData(false);

        acaKeyValue = this.context.getResources().getString(StringRes.aca_key_value);
        httpRequest.setHeader("X-OM-ACA-Key", acaKeyValue);

        String data = null;
        // Method 0 with a null body; the result arrives asynchronously in httpInterfaceCallback.
        httpRequest.sendHttpRequest(url, 0, data);

    }

    /**
     * Example: user "a" and domain "b.com" give username=a%40b.com, because URLEncoder encodes the
     * @. An encoding failure is thrown to doRegistrationCheck, which then skips the request.
     */
    protected String getRegistrationCheckUrl() throws UnsupportedEncodingException{
            UserPreferences pref = UserPreferences.getInstance(context);
            String userName = pref.getUserName() + "@" + pref.getDomain();

            String urlParameters = String.format("?guid=%s&username=%s",
                    URLEncoder.encode(DeviceInfo.getSecuredDeviceId(context), "UTF-8"),
                    URLEncoder.encode(userName, "UTF-8"));

            String url = Config.getInstance(context).getCfcRegistrationCheckURL() + urlParameters;
            return url;
    }

    @Override
    public void httpInterfaceCallback(OMHttpRequest req) {
        synchronized (this) {
            // The status and body are read from the shared client, not from req.
            int statusCode = httpRequest.getStatusCode();    //async - get statuscode from HttpRequest
            switch(statusCode) {
                case 200:
                    ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "processing authorization resposne stream" });
                    String response = httpRequest.getResponseData();
                    handleRegistrationStatus(response);
                    break;
                default:
                    // A non-200 answer saves no timestamp, so the check stays due on the next
                    // qualifying connection.
                    ActivationLog.e("OM.AcaRegistrationManager", "http error code " + statusCode);
            }
        }
    }

    /**
     * Per-instance counter: only the first qualifying connection of a device that is not suspended
     * is skipped.
     */
    private int skipCount = 1;

    public void onConnectionEvent(final OMConnectionProgressEvent event) {
        switch (event.getStatus()) {
        case CONNECTED:
            EnumOMNetworkType networkType = event.getNetworkType();
            // For MDS the network is cast to MdsNetwork to read its roaming flag; roaming MDS is
            // treated like any other network type.
            if (networkType == EnumOMNetworkType.WIFI || (networkType == EnumOMNetworkType.MDS && !((MdsNetwork)event.getNetwork()).isRoaming())) {

                boolean activated = (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2);
                boolean suspended = (prefs.getDeviceStatus() == 3);
                if ((activated || suspended) && isAutoAssigned()) {
                    // Suspended devices bypass the skip without using it up.
                    if (skipCount > 0 && !suspended) {
                        ActivationLog.i("OM.AcaRegistrationManager", new Object[] {
                        "skipping first registration to avoid profile update collision" });
                        --skipCount;
                        return;
                    }

                    // A true result from isCheckDue may already have advanced the suspend back-off
                    // index, and doRegistrationCheck checks its own conditions again.
                    if (isCheckDue()) {
                        ActivationLog.incrementCounter();
                        doRegistrationCheck();
                    }
                }
            }
            else {
                ActivationLog.i("OM.AcaRegistrationManager", new Object[] { "connected to network type other than Wi-Fi" });
            }
        default:
        }
    }

    /**
     * Replaces any earlier callback; only one handler receives status changes.
     */
    public void registerCallback(ServiceEventHandler callback) {
        this.callback = callback;
    }

    /**
     * Affects only deactivations that happen after it is set.
     */
    public void setSelectiveDelete(boolean selectiveDelete) {
        this.selectiveDelete = selectiveDelete;
    }
}
