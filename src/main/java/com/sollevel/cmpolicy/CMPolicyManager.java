/*
 * Singleton that owns the individual policy objects, loads them from the app profile and answers
 * policy questions for the connection flow. initialize stores the context and event handler,
 * initializes each policy, loads the log-upload policy, subscribes three receivers to EventCenter,
 * reads the listed policy files into policyEntries and then broadcasts OMPolicyLoadedEvent. reinit
 * repeats the loading and also stops a running session limit when the profile turns timeouts off.
 * Connection events drive Wi-Fi session limiting, pre-connect events pass through the roaming
 * policy before OMProceedConnectEvent is broadcast, and the query methods mostly delegate to the
 * matching policy object.
 */
package com.sollevel.cmpolicy;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.event.EventCenter;
import app.handler.ServiceEventHandler;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.AutoRedirectSetting;
import com.sollevel.data.CMPolicyParser;
import com.sollevel.data.CmPolicyLoader;
import com.sollevel.data.Config;
import com.sollevel.data.GlobalCMPolicyLoader;
import com.sollevel.data.IpassDirectoryRecord;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.InflightPolicyManager;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CMPolicyManager
{
    /**
     * Static and shared by all calls; set by initialize or setContext and used by reinit,
     * policy-file loading and the session-control handlers.
     */
    private static Context             context;

    private static CMPolicyManager     instance;
    private ConnectionProgressReceiver connectionProgressReceiver;
    private PreConnectReceiver         preConnectReceiver;

    /**
     * Set in initialize. proceedConnect does nothing while it is null, and the session-control
     * branches call into it, so initialize must run before connection events arrive.
     */
    private ServiceEventHandler        preConnectHandler = null;
    private PreLoginReceiver           preLoginReceiver;

    /**
     * Keyed by the amId passed to the store-info callback; a later entry with the same amId
     * replaces the earlier one.
     */
    private Map<String, PolicyEntry>   policyEntries     = new HashMap<String, PolicyEntry>();


    // policies
    private RoamingAlertPolicy         connectPolicy;
    private TimeoutPolicy              timeoutPolicy;
    private TlsProtocolPolicy          tlsPolicy;
    private AutoRedirectPolicy         autoRedirectPolicy;
    private SslErrorPolicy             sslErrorPolicy;
    private InflightPolicyManager      authServicePolicy;
    private AmionPolicy                amIonPolicy;
    private ProbePolicy                probePolicy;
    private GlobalCMPolicyLoader       curationPolicy;
    private CmPolicyLoader             logUploadPolicy;

    /**
     * Builds each policy and receiver once. ProbePolicy and GlobalCMPolicyLoader take the static
     * context as it stands when the singleton is first created.
     */
    private CMPolicyManager()
    {
        connectionProgressReceiver = new ConnectionProgressReceiver();
        preConnectReceiver = new PreConnectReceiver();
        preLoginReceiver = new PreLoginReceiver();
 
        connectPolicy = new RoamingAlertPolicy();
        timeoutPolicy = new TimeoutPolicy();
        tlsPolicy = new TlsProtocolPolicy();
        autoRedirectPolicy = new AutoRedirectPolicy();
        sslErrorPolicy = new SslErrorPolicy();
        authServicePolicy = new InflightPolicyManager();
        amIonPolicy = new AmionPolicy();
        probePolicy = new ProbePolicy(context);
        curationPolicy = new GlobalCMPolicyLoader(context);
        logUploadPolicy = new CmPolicyLoader();
    }

    /**
     * The first call creates the shared instance; later calls return that same object.
     */
    public static CMPolicyManager getInstance()
    {
        if (instance == null)
            instance = new CMPolicyManager();

        return instance;
    }

    public List<AuthService> getAuthServices(String SSID)
    {
        return authServicePolicy.getAuthServices(SSID);
    }

    // log upload policy related API's
    public List<Integer> getLogUploadPolicyErrors()
    {
        return logUploadPolicy.getCommonErrors();
    }

    // curation policy api's
    public double getNonPortalCurationVicinity()
    {
        return curationPolicy.getVicinityDistance();
    }

    /**
     * Builds a query-string fragment from the stored entries. For example, policy id P1, store id
     * S2 and operator id O3 give &policyid=P1S2O3. Entries whose combined id is empty are skipped,
     * and the order follows HashMap iteration, so it is not fixed.
     */
    public String getPolicyIds()
    {
        StringBuilder policyIds = new StringBuilder();

        if (policyEntries != null)
        {
            Iterator<PolicyEntry> itr = policyEntries.values().iterator();

            while (itr.hasNext())
            {
                PolicyEntry entry = itr.next();
                String id = entry.getPolicyId();

                if (id.length() > 0)
                {
                    policyIds.append("&policyid=");
                    policyIds.append(id);
                }
            }
        }

        Logger.i("OM.CMPolicyManager", "Returning policyids= " + policyIds.toString());

        return policyIds.toString();
    }

    public List<ProbePolicy.ManufacturerExclusion> getProbeExcludedManufacturers()
    {
        return probePolicy.getProbeExcludedManufacturers();
    }

    public String[] getTLSProtocols(String SSID)
    {
        return tlsPolicy.getTLSProtocols(SSID);
    }

    public TimeoutPolicy.Timeout getTimeout(String SSID, TimeoutPolicy.Type type)
    {
        return timeoutPolicy.getTimeout(SSID, type);
    }

    /**
     * Policies load before the receivers are subscribed, and OMPolicyLoadedEvent goes out only
     * after every step, including reading the policy files, has finished.
     */
    public void initialize(Context ctx, ServiceEventHandler handler)
    {
        context = ctx;
        preConnectHandler = handler;

        connectPolicy.initialize(ctx, handler);
        timeoutPolicy.initialize(ctx);
        tlsPolicy.initialize(ctx);
        autoRedirectPolicy.initialize(ctx);
        sslErrorPolicy.initialize(ctx);
        authServicePolicy.initialize(ctx);
        amIonPolicy.initialize(ctx);
        probePolicy.initialize();
        curationPolicy.initialize();
        loadProfile(ctx);
        // subscribeEvents removes any earlier registration first, so calling initialize again does
        // not register the receivers twice.
        subscribeEvents();

        loadPolicyFiles(context);
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    public boolean isAmIonRequired(String SSID, int errorcode)
    {
        return amIonPolicy.isAmIonRequired(SSID, errorcode);
    }

    /**
     * Returns the enabled flag of the first setting for this SSID whose type matches. An unknown
     * SSID or no matching type yields false. For example, settings [AM_I_ON disabled, AM_I_ON
     * enabled] give false.
     */
    public boolean isAutoRedirectEnabled(String SSID, AutoRedirectPolicy.Type type)
    {
        List<AutoRedirectSetting> configs = autoRedirectPolicy.getAutoRedirectConfig(SSID);
        if (configs != null)
        {
            for (AutoRedirectSetting config : configs)
            {
                if (config.getType() == type)
                    return config.getIsEnabled();
            }
        }

        return false;
    }

    public boolean isRoaming(WiFiNetwork wifiNetwork)
    {
        return connectPolicy.isRoaming(wifiNetwork);
    }

    /**
     * Reloads using the context and handler kept from initialize, so initialize must have run
     * first. Unlike initialize, it leaves event subscriptions as they are.
     */
    public void reinit()
    {
        connectPolicy.initialize(context, preConnectHandler);
        // Cleared before the files are reread, so entries that came from files no longer listed
        // disappear.
        policyEntries.clear();
        loadPolicyFiles(context);

        tlsPolicy.initialize(context);
        timeoutPolicy.initialize(context);
        autoRedirectPolicy.initialize(context);
        sslErrorPolicy.initialize(context);
        authServicePolicy.initialize(context);
        amIonPolicy.initialize(context);
        probePolicy.initialize();
        curationPolicy.initialize();
        loadProfile(context);

        // if profile settings opted out from session control, make sure any active session limit controls
        // are disabled & any pending session control reminder is removed
        SessionLimitController controller = SessionLimitController.getInstance(context);
        if (!controller.isTimeoutEnabled() && controller.isSessionControlRunning())
        {
            controller.cancelAlert();
            // This is the same local Session broadcast sent on a Wi-Fi disconnect, so listeners
            // refresh the session state.
            Intent intent = new Intent("com.iPass.OpenMobile.intent.Session");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    public void setContext(Context ctx)
    {
        context = ctx;
    }

    /**
     * Same first-match rule as isAutoRedirectEnabled: the first rule for this SSID with the given
     * error type decides, and its ignore flag is returned. If no rule exists, the result is false.
     */
    public boolean shouldProcessError(String SSID, SslErrorPolicy.Type type)
    {
        List<SslErrorPolicy.SslErrorRule> configs = sslErrorPolicy.getSslConfig(SSID);
        if (configs != null)
        {
            for (SslErrorPolicy.SslErrorRule config : configs)
            {
                if (config.getErrorType() == type)
                    return config.shouldIgnore();
            }
        }

        return false;
    }

    // wifi session usage policy
    private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
    {
        /**
         * Null events are dropped here because the handler reads the event's status without a
         * check.
         */
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event != null)
                handleConnectionProgress(event);
        }
    }

    // roaming policy
    private class PreConnectReceiver extends OMEventReceiver<OMPreConnectEvent>
    {
        public void onEvent(OMPreConnectEvent event)
        {
            if (event != null)
                handlePreConnectEvent(event);
        }
    }

    private class PreLoginReceiver extends OMEventReceiver<OMPreLoginEvent>
    {
        public void onEvent(OMPreLoginEvent event)
        {
            if (event != null)
                handlePreLoginEvent(event);
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED events for Wi-Fi networks act; every other status or network
     * type falls through with no effect.
     */
    private void handleConnectionProgress(OMConnectionProgressEvent event)
    {
        switch (event.getStatus())
        {
        case CONNECTED:

            Logger.i("OM.CMPolicyManager", "connection type is ", event.getNetworkType());

            if (event.getNetworkType() == EnumOMNetworkType.WIFI)
            {
                WiFiNetwork wifiNetwork = (WiFiNetwork) event.getNetwork();
                String networkName = wifiNetwork.getDirID();

                IpassDirectoryRecord dir = Config.getInstance(context).getDirectoryRecord(networkName);
                // A missing directory record counts as not forced.
                boolean isForced = dir != null && dir.getForcedAutoConnect();

                SessionLimitController controller = SessionLimitController.getInstance(context);

                // Two status codes are handled: 17050 only when the access type is GIS, and 17408
                // for any access type; other codes do nothing. Forced auto-connect and exclusive
                // networks are never limited, and neither is any network while timeouts are
                // disabled.
                if (wifiNetwork.getAccessType() == EnumAuthenticationMethod.GIS
                        && event.getStatusCode() == 17050)
                {
                    // start a new session
                    if (controller.isTimeoutEnabled() && !isForced && !wifiNetwork.isExclusive())
                    {
                        Logger.i("OM.CMPolicyManager", "Starting wifi session control");
                        // The true flag marks a fresh session, unlike the false passed on the
                        // 17408 path below. The controller reports to the handler obtained from
                        // preConnectHandler.
                        controller.startControl(preConnectHandler.getWifiSessionLimitHandler(), true);
                    }
                    else
                        Logger.i("OM.CMPolicyManager", "Session limits is not applied");
                }
                else if (event.getStatusCode() == 17408)
                {
                    if (controller.isTimeoutEnabled() && !isForced && !wifiNetwork.isExclusive())
                    {
                        // if timeout is already exceed, disconnect from wifi network
                        if (controller.isSessionLimitExceed())
                        {
                            Logger.i("OM.CMPolicyManager", "Session Limit already exceeded, disconnecting from the network");
                            controller.handleDisconnect();

                            // broadcast the session state change
                            Intent sessionIntent = new Intent("com.iPass.OpenMobile.intent.Session");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(sessionIntent);
                        }
                        else
                        {
                            // restart session from last remaining time point
                            Logger.i("OM.CMPolicyManager", "Starting wifi session control for remeaning time");
                            controller.startControl(preConnectHandler.getWifiSessionLimitHandler(), false);
                        }
                    }
                    else
                        Logger.i("OM.CMPolicyManager", "Session limits is not applied");
                }
            }
            break;
        case DISCONNECTED:
            // Every Wi-Fi disconnect cancels the session alert and broadcasts the Session intent,
            // whether or not a session was running.
            if (event.getNetworkType() == EnumOMNetworkType.WIFI)
            {
                Logger.i("OM.CMPolicyManager", "network disconnected");
                SessionLimitController.getInstance(context).cancelAlert();

                // broadcast the session state change
                Intent sessionIntent = new Intent("com.iPass.OpenMobile.intent.Session");
                LocalBroadcastManager.getInstance(context).sendBroadcast(sessionIntent);
            }
            break;
        default:
            break;
        }
    }

    private void handlePreConnectEvent(OMPreConnectEvent connectEvent)
    {
        // connectPolicy receives this callback object and returns whether the connect may go
        // ahead.
        RoamingAlertPolicy.AlertCallback callback = new RoamingAlertPolicy.AlertCallback()
        {

        };
        // proceed with the connect only when the policy accepts the pre-connect event
        if (connectPolicy.processPreconnectEvent(connectEvent, callback))
        {
            proceedConnect(connectEvent.getWifiNetwork(), connectEvent.getConnectionMode());
        }
    }

    private void handlePreLoginEvent(OMPreLoginEvent event)
    {
        connectPolicy.processPreloginEvent(event);
    }

    /**
     * Reads each file named in Config's policy list from the profile directory. The inner catch
     * covers opening and parsing, and the outer catch covers building the path, so a bad file is
     * logged and the loop moves on to the next one.
     */
    private void loadPolicyFiles(Context context)
    {
        // find the policy file names
        List<String> policies = Config.getInstance(context).getPolicyFilesList();

        for (String policy : policies)
        {
            try
            {
                // look for the file in current application profile
                File file = new File(Config.getProfilePath(), policy);

                // Listed files that are absent from the profile are skipped without a log entry.
                if (file.exists())
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(file);

                        CMPolicyParser.StoreInfoListener listener = new CMPolicyParser.StoreInfoListener()
                        {
                            @Override
                            public void addStoreInfo(String amId, String policyId, String sId, String opId)
                            {
                                PolicyEntry entry = new PolicyEntry(amId, policyId, opId, sId);
                                // Entries accumulate across all files read in one pass, keyed by
                                // amId.
                                policyEntries.put(amId, entry);
                            }
                        };
                        CMPolicyParser policyReader = new CMPolicyParser(listener, policy);
                        policyReader.readXML(fis);
                    }
                    // catch all exception, do not break the workflow
                    catch (Exception e)
                    {
                        Logger.e("OM.CMPolicyManager", "Exception:", e.getMessage());
                    }
                    finally
                    {
                        closeStream(fis);
                    }
                }
            }
            catch (Exception e)
            {
                Logger.e("OM.CMPolicyManager", "Exception :", e.getMessage());
            }
        }
    }
    
    private void closeStream(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch(IOException ex)
            {
                Logger.e("OM.CMPolicyManager", "IOException: ", ex.getMessage());
            }
        }
    }

    /**
     * Hands whatever findConfigFile returns for the app profile straight to the log-upload loader,
     * without checking it here.
     */
    private void loadProfile(Context context)
    {
        Config.EnumFileLocation location[] = new Config.EnumFileLocation[]
        { Config.EnumFileLocation.AppProfile };

        File appProfileFile = Config.getInstance(context).findConfigFile(location, CmPolicyLoader.globalCmPolicy);

        logUploadPolicy.initialize(appProfileFile);
    }

    /**
     * Broadcasts OMProceedConnectEvent only when the handler exists and its handlePreConnectEvent
     * returns false; a true result stops the connect at this point.
     */
    private void proceedConnect(WiFiNetwork wifiNetwork, EnumConnectionMode connectionMode)
    {
        if (preConnectHandler != null)
        {
            if (!preConnectHandler.handlePreConnectEvent(wifiNetwork))
            {
                // All clear to proceed with connect
                EventCenter.getInstance().broadcast(new OMProceedConnectEvent(wifiNetwork, connectionMode));
            }
        }
    }

    /**
     * This method unsubscribes all events for CMPolicyManager and registers again.
     */
    private void subscribeEvents()
    {
        // Unsubscribe for any events for CMPolicyManager.
        unsubscribeEvents();
        // One receiver per event class, each forwarding non-null events to the matching handle
        // method.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, preConnectReceiver);
        EventCenter.getInstance().subscribe(OMPreLoginEvent.class, preLoginReceiver);
    }

    /**
     * Unsubscribes any events that has been subscribed
     */
    private void unsubscribeEvents()
    {
        EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
        EventCenter.getInstance().unsubscribe(preConnectReceiver);
        EventCenter.getInstance().unsubscribe(preLoginReceiver);
    }

    /**
     * One store-info record. The amId serves only as the map key and is not kept in the entry.
     */
    private class PolicyEntry
    {
        private String first;
        private String last;
        private String middle;

        /**
         * Field mapping: first holds policyId, middle holds storeId, last holds operatorId.
         */
        private PolicyEntry(String amId, String policyId, String operatorId, String storeId)
        {
            this.first = policyId;
            this.last = operatorId;
            this.middle = storeId;
        }

        private String getPolicyId()
        {
            // Joins the parts as policyId + storeId + operatorId with no separator; for example,
            // P1, S2 and O3 give P1S2O3.
            return first + middle + last;
        }
    }

}
