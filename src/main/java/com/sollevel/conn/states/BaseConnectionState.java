package com.sollevel.conn.states;

import android.location.Location;
import android.util.Log;

import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.database.ConnectionDatabase;
import com.sollevel.conn.database.entity.LoginHistory;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.mds.MdsNetwork;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.data.inflightv2.EnumServiceCategory;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import ch.hsr.geohash.GeoHash;
import com.sollevel.statemachine.State;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.Logger;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

import java.util.List;

/**
 * This is the base class for all the ConnectionManagerSM states. It provides functionality for posting
 * connection related broadcast messages.
 * 
 */
public abstract class BaseConnectionState extends State {
    ConnectionManagerSM connectionManager;

    public BaseConnectionState(String stateName, ConnectionManagerSM sm) {
        super(stateName, sm);
        connectionManager = sm;
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, Connection network) {
        dispatchConnectionEvent(connStatus, network, 0, null);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, Connection network, int statusCode) {
        dispatchConnectionEvent(connStatus, network, statusCode, null);
    }

    protected final void broadcastConnectionEvent(EnumConnectionStatus connStatus, Connection network, int statusCode,
            Object eventExtra) {
        dispatchConnectionEvent(connStatus, network, statusCode, eventExtra);
    }

    /**
     * A wrapper method when we want to post a client specific connection event based on the connect mode.
     * 
     * @param connStatus
     *            the connection status.
     * @param network
     *            the connection.
     * @param statusCode
     *            the status code.
     * @param eventExtra
     *            extra data passed with the event.
     */
    private void dispatchConnectionEvent(EnumConnectionStatus connStatus, Connection network, int statusCode,
            Object eventExtra) {
        // The connect mode is read before the event is built so the event carries the mode in
        // force at broadcast time.
        final EnumConnectionMode connectMode = connectionManager.getConnectMode();
        // A null network is tolerated in production and only throws when the log level is exactly
        // 2; otherwise the event is still broadcast with a null network.
        if (network == null) {
            // Helps catch problems during testing - only throws at log level 2
            if (Logger.getLogLevel() == Log.VERBOSE) {
                String errMsg = " network is null while broadcasting: " + connStatus;
                throw new NullPointerException(errMsg);
            }
        } else {
            // The connection object's own status is updated before the event is built, so
            // listeners that read it from the event see the new status.
            network.setConnectionStatus(connStatus); // update connection status in connection object
        }
        OMConnectionEvent event = new OMConnectionEvent(connStatus, network, connectMode, statusCode,
                getAccumulator(), connectionManager.getCurrentSessionId(), connectionManager.getBaseSessionId(),
                eventExtra);
        // Connection events are delivered on the main thread, unlike result and record events,
        // which use the plain broadcast.
        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    protected final void broadcastConnectionResultEvent(EnumConnectionStatus connStatus, Connection network,
            int statusCode) {
        dispatchConnectionResultEvent(connStatus, network, statusCode, null);
    }

    protected final void broadcastISeelAuthEvent(String themisLoginValue,String themisPassword, boolean isTIAuth){
        OMISEELAuthEvent iseelAuthEvent = new OMISEELAuthEvent(themisLoginValue,themisPassword, isTIAuth);
        EventCenter.getInstance().broadcast(iseelAuthEvent);
    }

    protected static final void recordConnectionEvent(WiFiNetwork network, ConnectionManagerSM.Action action) {
        OMRecordConnectionEvent recordEvent = new OMRecordConnectionEvent(network, action, null);
        EventCenter.getInstance().broadcast(recordEvent);
    }

    /**
     * A wrapper method when we want to post a client specific connection result event based on the connect mode.
     * 
     * @param connStatus
     *            the connection status.
     * @param network
     *            the connection.
     * @param statusCode
     *            the status code.
     * @param eventExtra
     *            extra data passed with the event.
     */
    private void dispatchConnectionResultEvent(EnumConnectionStatus connStatus, Connection network, int statusCode,
                                               Object eventExtra) {
        final EnumConnectionMode connectMode = connectionManager.getConnectMode();

        OMConnectionResultEvent event = new OMConnectionResultEvent(connStatus, network, connectMode, statusCode,
                getAccumulator(), connectionManager.getCurrentSessionId(), connectionManager.getBaseSessionId(),
                eventExtra);
        // Result events use the plain broadcast rather than the main-thread variant used for
        // connection events.
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Runs the given runnable through the ConnectionManager.
     * 
     * @param processEventRunnable
     *            the runnable.
     */
    public void execute(Runnable processEventRunnable) {
        connectionManager.execute(processEventRunnable);
    }

    protected final NetworkTransportHelper getNetworkTransportHelper() {
        return NetworkTransportHelper.getInstance(appContext);
    }

    protected final WifiStateMachine getWifiSM() {
        return connectionManager.getWifiSM();
    }

    /**
     * checks if the given network has an auth record with the given authMethod
     * @param network
     * @param method
     * @return
     */
    boolean hasAuthMethod(WiFiNetwork network, EnumAuthenticationMethod method) {
        // A null record list, an empty list or null entries all count as "no match" rather than
        // failing.
        AuthRecordList tempAuthRecList = network.getAuthRecords();
        if (tempAuthRecList != null) {
            List<AuthRecord> authRecordList = tempAuthRecList.getAllRecords();
            if (authRecordList != null && authRecordList.size() > 0) {
                for (AuthRecord record : authRecordList) {
                    if (null != record && record.getAuthMethod() == method) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * To check if the given AuthService object has ServiceStatus API or not
     * @param authService
     * @return
     */
    boolean hasServiceStatusApi(AuthService authService) {
        // True only when the service exists and exposes a ServiceStatus API; a null service gives
        // false.
        if (authService != null && authService.getApi(EnumServiceCategory.ServiceStatus) != null) {
            return true;
        }
        return false;
    }

    boolean isInStandByMode() {
        return DozeUtil.isStandByMode(appContext);
    }
    boolean isDeviceDozing() {
        return DozeUtil.isDozing(appContext);
    }

    ConnectivityFlags buildCaptivePortalCapability(boolean isChinaPortalSupported) {
        ConnectivityFlags flags  = new ConnectivityFlags();
        flags.setCaptivePortalCapability(isChinaPortalSupported);
        return flags;
    }


    @Override
    public void onEnter() {
        super.onEnter();
        logNetworkProperties();
    }

    /**
     * utility function to print network properties
     */
    private void logNetworkProperties() {

        // Logging failures are caught so that a bad payload or network can never stop a state from
        // being entered.
        try{

            if (getPayload() instanceof ConnectionEvent) {
                Connection network = ((ConnectionEvent) getPayload()).getNetwork();

                if (network instanceof WiFiNetwork) {
                    ConnectionLog.info(ownerName, "Network properties : ",
                            ((WiFiNetwork) network).getLogString());
                } else if (network instanceof MdsNetwork) {
                    ConnectionLog.info(ownerName, "Mobile network properties : ", network.toString());
                }
            } else {
                ConnectionLog.info(ownerName, "Wrong payload type");
            }
        }catch (Exception e){
            ConnectionLog.error(ownerName, "error while printing network properties");
            ConnectionLog.error(ownerName, e.getMessage());
        }

    }

    /**
     * marks a network supporting authentication that was blacklisted in pre-auth for false positive
     * @param network
     */
    public void evaluatePossibleFalsePositive(WiFiNetwork network) {
        // Only networks that support authentication are considered; the rest return without
        // touching the accumulator.
        if (!network.supportsAuthentication()) {
            return;
        }
        if (network.isBlackListedInPreAuth()) {
            network.setSendFalsePositiveRecord(true);
            // The network is flagged and the two reason codes are added to this state's
            // accumulator together.
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    protected void setPossibleFalsePositiveCode(int locClass, int code) {
        // Both values are written as strings, for example locClass 20100 becomes "20100".
        LeafAccumulator codeAccumulator = new LeafAccumulator("locClass", Integer.toString(locClass));
        super.addLeafAccumulator(codeAccumulator);
        codeAccumulator = new LeafAccumulator("conn_fp_reasoncode", Integer.toString(code));
        super.addLeafAccumulator(codeAccumulator);
    }

    /**
     * utility function to get geoHash string for current and Kona location
     * @param currentLocation
     * @param konaLocation
     * @return
     */
    private String[] getGeoHashStrings(Location currentLocation, Location konaLocation) {
        // Empty strings are returned for a missing location or when hashing throws, so callers
        // always get a two-element array.
        String currentLocHash = "";
       String konaLocHash = "";

        try{
            if (null != currentLocation)
                currentLocHash = GeoHash.geoHashStringWithCharacterPrecision(currentLocation.getLatitude(), currentLocation.getLongitude(), 6);

            if (null != konaLocation)
            konaLocHash = GeoHash.geoHashStringWithCharacterPrecision(konaLocation.getLatitude(), konaLocation.getLongitude(), 6);
        }catch (Exception exp){
            ConnectionLog.error(ownerName, exp.getMessage());
        }

        return new String[]{currentLocHash, konaLocHash};
    }

    /**
     * to insert a login record in database for the given arguments
     * @param kLocation
     * @param cLocation
     * @param method
     * @param errorCode
     * @param ssid
     */
    void recordLoginHistory(final Location kLocation, final Location cLocation,
                            final EnumAuthenticationMethod method,
                            final int errorCode, final String ssid) {

        // perform DB operation in separate thread
         Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // An expiry of 0 means this method and error code are not worth remembering, so no
                // history row is written.
                long expiryTime = computeExpiryTime(method, errorCode, System.currentTimeMillis());

                ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(appContext);

                if (0 != expiryTime) {
                    // Note the argument order: index 0 is the current location hash and index 1
                    // the kona location hash.
                    String[] geoHashStrings = getGeoHashStrings(cLocation, kLocation);
                    LoginHistory loginHistory = new LoginHistory(ssid,
                            NetworkUtil.getAccessProcedure(method),
                            System.currentTimeMillis(), expiryTime, errorCode,
                            geoHashStrings[0], geoHashStrings[1]);

                    ConnectionLog.info(ownerName, "LoginHistory = ", loginHistory);
                    connectionDatabase.getDb().getLoginHistoryDao().insertHistory(loginHistory);
                }
                // Maintenance runs after every call, including when nothing was inserted.
                connectionDatabase.performMaintenance();
            }
        });

        // The database work runs on a new, unjoined thread, so the record may land after this
        // method returns.
        t.start();
    }

    // compute span based on login result
    long computeExpiryTime(EnumAuthenticationMethod method, int errorCode,
                           long currentTime) {
        // Expiry spans: 259200000 ms is 3 days, 2592000000 ms is 30 days and 7776000000 ms is 90
        // days, all added to currentTime.
        switch (method) {

            case FLT1:
                // Any code of 900000 or above is treated like the listed codes and also earns the
                // 3-day expiry.
                if (errorCode == 26050 || errorCode == 26000 || errorCode >= 900000)
                    return currentTime + 259200000L;
                else
                    return 0L;

            case FHIS2:
                if (errorCode == 27050 || errorCode == 27051 || errorCode == 27056 || errorCode >= 900000)
                    return currentTime + 2592000000L;
                else if (errorCode == 27052 || errorCode == 27001 || errorCode == 27515 ||
                        errorCode == 27100 || errorCode == 27101)
                    return currentTime + 7776000000L;
                else
                    return 0L;

            case GIS:
            case GC:
            case CG:
            case FLT2:
                if (errorCode == 17050 || errorCode == 14407 || errorCode >= 900000)
                    return currentTime + 259200000L;
                else
                    return 0L;

            case DS:
                if (errorCode == 18050)
                    return currentTime + 2592000000L;
                else if (errorCode == 18052 || errorCode == 18100)
                    return currentTime + 7776000000L;
                else
                    return 0L;

            // Methods not listed here are never recorded, because 0 suppresses the insert.
            default:
                break;
        }
        return 0L;
    }

    /**
     * Get child login accumulator and add it to connectionFlow accumulator under Session.
     *
     * @return the login accumulator for operations ConnectWiFiSession or LoginFlow.
     */
    CompositeAccumulator createLoginAccumulator(AuthRecord authRecord, String sessionId) {
        String accessProcedure = null;

        // Returns null when the root has no connectionFlow child, so callers must handle a missing
        // login accumulator.
        CompositeAccumulator connectionFlow = getConnectionFlowAccumulator(super.getAccumulator());
        if (connectionFlow != null) {
            CompositeAccumulator loginAccumulator = new CompositeAccumulator("login");
            connectionFlow.addAccumulator(loginAccumulator);
            LeafAccumulator accumulator = new LeafAccumulator("sessionId", sessionId);
            loginAccumulator.addLeafAccumulator(accumulator);

            if (authRecord != null && authRecord.getNwRecord() != null) {
                accessProcedure = authRecord.getNwRecord().getAuthMethod();
            }
            // accessProcedure is still added, with a null value, when the record or its network
            // record is missing.
            accumulator = new LeafAccumulator("accessProcedure", accessProcedure);
            loginAccumulator.addLeafAccumulator(accumulator);
            return loginAccumulator;
        }

        return null;
    }

    CompositeAccumulator getConnectionFlowAccumulator(CompositeAccumulator parentAccumulator) {
        // Throws if the parent is null; setConnectionStatus checks for null first.
        return parentAccumulator.getAccumulator("connectionFlow");
    }

    /**
     * Create a new composite accumulator and add a leaf accumulator for session ID.
     *
     * @param authRecord
     * @param naiString
     * @param sessionId
     * @return composite accumulator for authentication.
     */
    CompositeAccumulator createAuthAccumulator(AuthRecord authRecord, String naiString, String sessionId) {
        CompositeAccumulator root = getAccumulator();
        CompositeAccumulator compAccumulator;
        LeafAccumulator leafAccumulator;

        // The Authentication node is reused when present, so repeated logins each add a method
        // child under one parent.
        compAccumulator = root.getAccumulator("Authentication");
        if (compAccumulator == null) {
            compAccumulator = new CompositeAccumulator("Authentication");
            root.addAccumulator(compAccumulator);
        }

        // Without an auth record the method defaults to Other, so the child node name is never
        // null.
        EnumAuthenticationMethod method = EnumAuthenticationMethod.Other;
        if (authRecord != null) {
            method = authRecord.getAuthMethod();
        }
        String methodName = method.toString();

        CompositeAccumulator authAccumulator = compAccumulator;
        // A new child is added on every call, even if one with the same method name already
        // exists.
        compAccumulator = new CompositeAccumulator(methodName);
        authAccumulator.addAccumulator(compAccumulator);

        String timestampStr = Long.toString(System.currentTimeMillis());
        leafAccumulator = new LeafAccumulator("loginStartTimeMillis", timestampStr);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        leafAccumulator = new LeafAccumulator("NAIString", naiString);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        if (authRecord != null) {
            leafAccumulator = new LeafAccumulator("directoryId", authRecord.getDirId());
            compAccumulator.addLeafAccumulator(leafAccumulator);
        }

        leafAccumulator = new LeafAccumulator("sessionId", sessionId);
        compAccumulator.addLeafAccumulator(leafAccumulator);

        String accessProcedure = null;
        String authMethodString = null;

        if (authRecord != null && authRecord.getNwRecord() != null) {
            authMethodString = authRecord.getNwRecord().getAuthMethod();
            accessProcedure = authRecord.getNwRecord().getAccessProcedure();

            // For dot1X use the auth method name and the EAP protocol as access procedure
            if (method == EnumAuthenticationMethod.X8021) {
                IpassNwRecord.EapConfig eapConf = authRecord.getNwRecord().getEapConfig();
                authMethodString = method.toString();
                if (eapConf != null) {
                    accessProcedure = eapConf.getProtocol();
                }
            }
            leafAccumulator = new LeafAccumulator("accessProcedure", accessProcedure);
            compAccumulator.addLeafAccumulator(leafAccumulator);

            leafAccumulator = new LeafAccumulator("authMethod", authMethodString);
            compAccumulator.addLeafAccumulator(leafAccumulator);
        }

        return compAccumulator;
    }

    protected void setConnectionStatus(int connectionStatus, int connectionStatusCode) {
        setConnectionStatus(super.getAccumulator(), connectionStatus, connectionStatusCode);
    }

    /**
     * Add leaf accumulators for the given connection status and status code at two levels in the
     * log record file: first level is right underneath the rootAccumulator (connectionStatus=<val>)
     * and second level is child of the connectionFlow accumulator. The code above is
     * written so that connection status and status code appears just like any other field. The
     * second level is to support client side accumulators which uses accumulator tree within
     * the connectionFlow accumulator.
     *
     * @param rootAccumulator
     *            the leaf is added to this accumulator.
     * @param connectionStatus
     *            the connection status value.
     * @param connectionStatusCode
     *            the connection status code
     */
    protected void setConnectionStatus(CompositeAccumulator rootAccumulator, int connectionStatus,
            int connectionStatusCode) {

        if (rootAccumulator != null) {
            LeafAccumulator connStatusAccumulator = new LeafAccumulator("connectionStatus",
                    Integer.toString(connectionStatus));
            // Root-level values are updated in place, so a repeated call overwrites instead of
            // duplicating.
            rootAccumulator.updateLeafAccumulator(connStatusAccumulator);

            LeafAccumulator codeAccumulator = new LeafAccumulator("connectionStatusCode",
                    Integer.toString(connectionStatusCode));
            rootAccumulator.updateLeafAccumulator(codeAccumulator);

            // Used for session callbacks.
            CompositeAccumulator connectionFlowAccumulator = getConnectionFlowAccumulator(rootAccumulator);
            if (connectionFlowAccumulator != null) {
                // Under connectionFlow the code is appended rather than updated, so each call adds
                // another entry there.
                connectionFlowAccumulator.addLeafAccumulator(codeAccumulator);
            }
        }
    }


}
