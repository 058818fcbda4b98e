package com.sollevel.conn.util;

import android.content.Context;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import accumulator.LeafAccumulator;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;
import com.sollevel.util.WifiSignalUtil;

import java.util.Locale;

/**
 * This class maintains the state of the ConnectionInfo data accumulator
 * during a connection attempt.
 *
 * The active accumulator is serialized when the idle state is entered, when the MDS
 * state exits and when a new accumulator is created for AMION_RETRY or AMION_DEFERRED.
 */
public class ConnectionAccumulatorHelper
{
    /**
     * Lazily created by getInstance; the first caller's context is kept for the life of the
     * process and later contexts are ignored.
     */
    private static ConnectionAccumulatorHelper instance;

    private DataAccumulatorManager accumulatorManager = DataAccumulatorManager.getInstance();
    /**
     * May be null until onConnectingState, onMdsConnectedState or an amION getAccumulator call
     * sets it; the disconnect time setters dereference it without a check.
     */
    private CompositeAccumulator activeAccumulator;

    public enum AccumulatorState
    {
        INHERITED_CONNECTION,     // Accumulator inherited from an existing connection.
        CONNECTION_REQUEST,       // Accumulator that needs to be created due to a new connection request.
        AMION_RETRY,              // Accumulator that needs to created due to a new amION retry.
        MDS_CONNECTION_REQUEST,   // Accumulator created due to a new MDS connection request.
        AMION_DEFERRED            // Accumulator indicated that amION is currently deferred.
    }

    private Context context;

    private ConnectionAccumulatorHelper(Context context)
    {
        this.context = context;
    }

    /* Helper method to get EAP protocol from a WiFi network */
    private String getEapProtocol(WiFiNetwork wifiNw)
    {
        // Stays empty when the network has no record or no EAP config, so callers get "" rather
        // than null in that case.
        String eapProtocol = "";
        IpassNwRecord nwRecord = wifiNw.nwRecord;

        if (nwRecord != null && nwRecord.getEapConfig() != null)
            eapProtocol = nwRecord.getEapConfig().getProtocol();

        return eapProtocol;
    }

    private void serializeActiveAccumulator()
    {
        accumulatorManager.serializeAccumulator(context, activeAccumulator);
    }

    private void addConnectReasonAndSource(EnumConnectionMode connectionMode, CompositeAccumulator acc,
            CompositeAccumulator flow)
    {
        String reason;
        
        // Any mode other than USER_CONN or AUTO_CONN, including OS_CONN and UNINITIALIZED, is
        // reported as "other".
        switch(connectionMode) {
            case USER_CONN:
                reason = "user";
                break;
            case AUTO_CONN:
                reason = "auto";
                break;        
            default:
                reason = "other";
                break;
        }
        // The same leaf instance is added to both the top level accumulator and the connectionFlow
        // child, so it appears in both.
        LeafAccumulator connectReason = new LeafAccumulator("connectReason", reason); 
        acc.addLeafAccumulator(connectReason);
        flow.addLeafAccumulator(connectReason);
        
        // source always carries the same value as connectReason.
        LeafAccumulator source = new LeafAccumulator("source", reason);
        acc.addLeafAccumulator(source);
        flow.addLeafAccumulator(source);
    }
    
    public static ConnectionAccumulatorHelper getInstance(Context context)
    {
        // Not synchronized; two threads calling this at once on first use could each create an
        // instance.
        if (instance == null)
            instance = new ConnectionAccumulatorHelper(context);

        return instance;
    }
    
    public void addSessionId(CompositeAccumulator acc, CompositeAccumulator conn, String sessionId)
    {        
        // Either target may be null and is then skipped; the same session id is written to both
        // when both are given.
        if (acc != null)
            acc.addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));

        if (conn != null)
            conn.addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));
    }

    /*
     * For AMION_RETRY and AMION_DEFERRED the active accumulator is serialized and
     * replaced by a new one, which is returned. For MDS_CONNECTION_REQUEST a new
     * accumulator is returned. For all other states null is returned.
     */
    public CompositeAccumulator getAccumulator(AccumulatorState context)
    {
        JsonLog.ConnectionLog.info("ConnectionAccumulatorHelper", "Creating accumulator for ", context);

        // The previous active accumulator is serialized before being replaced, so its data is
        // persisted and not lost when the new one takes its place.
        if (context == AccumulatorState.AMION_RETRY || context == AccumulatorState.AMION_DEFERRED)
        {
            serializeActiveAccumulator();

            setActiveAccumulator(new CompositeAccumulator("ConnectionInfo"));
            return activeAccumulator;
        }
        else if (context == AccumulatorState.MDS_CONNECTION_REQUEST)
        {
            // This accumulator is not made active here; onMdsConnectedState does that later.
            return new CompositeAccumulator("ConnectionInfo");
        }
        else     // CONNECTION_REQUEST or INHERITED_CONNECTION
            return null;
    }

    public CompositeAccumulator getActiveAccumulator()
    {
        return activeAccumulator;
    }

    public void onConnectingState(CompositeAccumulator acc)
    {
        setActiveAccumulator(acc);
    }

    public void onIdleState()
    {
        // Serialize the active accumulator into persistent storage
        serializeActiveAccumulator();
    }

    public void onMdsConnectedState(CompositeAccumulator acc)
    {
        setActiveAccumulator(acc);
    }
    
    public void onMdsExitState()
    {
        // Serialize the active accumulator into persistent storage
        serializeActiveAccumulator();
    }

    public void setActiveAccumulator(CompositeAccumulator acc)
    {
        // The manager's "ConnectionInfo" entry is replaced as well, so the manager and this helper
        // always refer to the same object.
        this.activeAccumulator = acc;

        accumulatorManager.replaceAccumulator("ConnectionInfo", activeAccumulator);
    }

    public void setConnectionInfo(WiFiNetwork wifiNw, EnumConnectionMode connectMode, Context context,
            CompositeAccumulator acc, String sessionId)
    {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

        String userId = userPrefs.getUserName();
        String userDomain = userPrefs.getDomain();
        String clientId = appPrefs.getClientID();

        // getDomain is assumed non-null here. Example: user "bob" with domain "corp" becomes
        // "bob@corp".
        if (userDomain.length() > 0)
            userId = userId + "@" + userDomain;

        CompositeAccumulator connflow = new CompositeAccumulator("connectionFlow");
        // connectionFlow is attached before it is filled, so leaves added to it later are still
        // part of acc.
        acc.addAccumulator(connflow);

        // add the device time when we started
        acc.addLeafAccumulator(new LeafAccumulator("DeviceTime", TimeUtils.getCurrentDeviceTime()));
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartTime", TimeUtils.getCurrentTime()));
        // store start time as millis string so we don't have to do
        // time format conversions
        acc.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis", Long
                .toString(System.currentTimeMillis())));
        
        // Session ids are recorded only for modes other than OS_CONN and UNINITIALIZED, and only
        // when non-empty.
        if ((connectMode != EnumConnectionMode.OS_CONN) && 
                (connectMode != EnumConnectionMode.UNINITIALIZED)) {
            if (!StringUtils.isNullOrEmpty(sessionId))
                addSessionId(acc, connflow, sessionId);
        }
        
        // This runs after the domain append, so an empty user name with a non-empty domain still
        // gives "@domain" and not the client id.
        if (StringUtils.isNullOrEmpty(userId)) {
            // if the userId is not set, use the client id instead
            userId = String.format("cid-%s", clientId);
        }
        
        acc.addLeafAccumulator(new LeafAccumulator("sdkVersion", CoreUtil.getSDKVersion()));
        acc.addLeafAccumulator(new LeafAccumulator("userId", userId));
        acc.addLeafAccumulator(new LeafAccumulator("clientId", clientId));
        acc.addLeafAccumulator(new LeafAccumulator("timestamp", userPrefs.getClientIDTimestamp()));

        // connectMode may be null; Mode and connectReason/source are then omitted.
        if(connectMode != null)
            acc.addLeafAccumulator(new LeafAccumulator("Mode", connectMode.toString()));

        CompositeAccumulator nwAcc = new CompositeAccumulator("NetworkInfo");
        
        // wifi stuff        
        WifiConnectionInfo wifiCi = ConnectionManagerSM.getInstance(this.context).getWifiConnectionInfo();
        
        String macAddr = null;
        // With no Wi-Fi info or MAC address the leaf is still added, with a null value.
        if (wifiCi != null && wifiCi.getMacAddress() != null)
        {
            macAddr =  wifiCi.getMacAddress().toLowerCase(Locale.ENGLISH);
        }
        nwAcc.addLeafAccumulator(new LeafAccumulator("clientMacAddress", macAddr));
        // add directory id
        LeafAccumulator dirId = new LeafAccumulator("directoryId", wifiNw.getDirID());
        nwAcc.addLeafAccumulator(dirId); 
        connflow.addLeafAccumulator(dirId);

        LeafAccumulator ssidAcc = new LeafAccumulator("ssid", wifiNw.ssid);
        nwAcc.addLeafAccumulator(ssidAcc);
        connflow.addLeafAccumulator(ssidAcc);
        // add bssid
        String bssid = wifiNw.bssid != null ? wifiNw.bssid.toLowerCase(Locale.ENGLISH) : null;
        nwAcc.addLeafAccumulator(new LeafAccumulator("accessPointMacAddress",
                bssid));
        connflow.addLeafAccumulator(new LeafAccumulator("bssid", bssid));

        // get security Mode
        String secMode;
        // When the network is identified, nwRecord is used without a null check, so this assumes
        // an identified network always has a record.
        if (wifiNw.isIpassIdentifiedNetwork())
            secMode = wifiNw.nwRecord.getSecurityMode();
        else
            secMode = WiFiNetwork.android2ipassWifiEncryption(wifiNw.security);
        
        nwAcc.addLeafAccumulator(new LeafAccumulator("securityMode", secMode));
        
        // Add signal strength and percentage
        nwAcc.addLeafAccumulator(new LeafAccumulator("signalStrength",
                String.valueOf(wifiNw.signalLevel)));
        nwAcc.addLeafAccumulator(new LeafAccumulator("signalPercentage",
                String.valueOf(WifiSignalUtil.convertWifiDbmToPercentage(wifiNw.signalLevel))));

        // Add auth method and access protocol only for non-exclusive networks
        if (wifiNw.nwRecord != null && !wifiNw.isExclusive())
            updateAuthMethodInfo(wifiNw, connflow, nwAcc);

        acc.addAccumulator(nwAcc);
        
        if (connectMode != null)
            addConnectReasonAndSource(connectMode, acc, connflow);
    }

    // accumulate the end time of the disconnect request
    public void setDisconnectEndTime()
    {
        // Throws if no accumulator is active yet.
        CompositeAccumulator acc = this.activeAccumulator;
        
        // the disconnect start time may already have been set
        String dts = acc.getValue("DisconnectStartTime");
        // A start time is filled in when none exists, so an end time is never written without a
        // start time.
        if (StringUtils.isNullOrEmpty(dts))
        {
            // Just set the start time to now
            LeafAccumulator startAcc = new LeafAccumulator("DisconnectStartTime",
                 TimeUtils.getCurrentTime());
            
            acc.addLeafAccumulator(startAcc);
        }
        
        acc.addLeafAccumulator(new LeafAccumulator("DisconnectEndTime",
                TimeUtils.getCurrentTime()));
        
        acc.addLeafAccumulator(new LeafAccumulator("DisconnectEndTimeMillis",
                Long.toString(System.currentTimeMillis())));
    }
    
    // accumulate the start time of the disconnect request
    public void setDisconnectStartTime()
    {
        // Just set the start time to now
        LeafAccumulator acc = new LeafAccumulator("DisconnectStartTime",
                 TimeUtils.getCurrentTime());

        activeAccumulator.addLeafAccumulator(acc);
    }

    /**
     * Sets the auth method and access protocol info in the ConnectionInfo data accumulator.
     *
     * @param nw WiFiNetwork object
     * @param connectionInfo nested connectionFlow accumulator
     * @param networkInfo nested NetworkInfo accumulator
     */
    public void updateAuthMethodInfo(WiFiNetwork nw, CompositeAccumulator connectionInfo, CompositeAccumulator networkInfo)
    {
        // EAP networks always report 8021x with the EAP protocol as access procedure
        String authMethod = StringUtils.null2Empty(nw.nwRecord.getAuthMethod()), accessProtocol = StringUtils.null2Empty(nw.nwRecord.getAccessProcedure());
        // With EAP support the record's values are replaced; the protocol may come back empty, in
        // which case accessProcedure is left untouched.
        if (nw.supportsEap())
        {
            accessProtocol = getEapProtocol(nw);
            authMethod = "8021x";
        }

        // Removing any existing entry first stops a second call from adding a duplicate authMethod
        // leaf.
        if (!StringUtils.isNullOrEmpty(authMethod))
        {
            // we might have put in authMethod, if so we'll overwrite it
            networkInfo.removeAccumulator("authMethod");
            connectionInfo.removeAccumulator("authMethod");

            LeafAccumulator authMethodAcc = new LeafAccumulator("authMethod", authMethod);
            networkInfo.addLeafAccumulator(authMethodAcc);
            connectionInfo.addLeafAccumulator(authMethodAcc);
        }
        if (!StringUtils.isNullOrEmpty(accessProtocol))
        {
            // accessProcedure is written only to NetworkInfo and not to connectionFlow.
            networkInfo.removeAccumulator("accessProcedure");

            networkInfo.addLeafAccumulator(new LeafAccumulator("accessProcedure", accessProtocol));
        }
    }
}
