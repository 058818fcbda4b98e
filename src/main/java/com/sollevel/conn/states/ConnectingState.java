/*
 * Starts a Wi-Fi connection attempt, or takes over one the OS already made, depending on the
 * payload delivered on entry. A CredentialsEvent goes to initiateConnection, which records the
 * attempt in the accumulator and broadcasts LINK_CONNECTING. It then checks the CA certificate of
 * 802.1X records, and either posts a ConnectionFailedEvent or hands the network and credentials to
 * the Wi-Fi state machine. For 802.1X access types the credentials are rebuilt first, from an auth
 * map the connection manager fills. A NetworkPayload only broadcasts LINK_CONNECTING in OS_CONN
 * mode.
 */
package com.sollevel.conn.states;

import android.content.Context;

import com.sollevel.auth.AuthRecord;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.ConnectionManagerSM.Action;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.payload.CredentialsEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.constants.EnumAssociationFailReason;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;

import java.util.HashMap;

public class ConnectingState extends BaseConnectionState
{
    /**
     * @param connectionManager owning connection state machine
     */
    public ConnectingState(ConnectionManagerSM connectionManager)
    {
        super("ConnectingState", connectionManager);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload is the data delivered with the transition into this state; when it is null
        // or of an unknown type, only a log line is written and nothing is broadcast or posted.
        Payload payload = super.getPayload();
        if (payload == null) {
            JsonLog.ConnectionLog.error(ownerName, "received null payload during connection initiation");
            return;
        }
        if (payload instanceof CredentialsEvent) {
            CredentialsEvent credEvent = (CredentialsEvent) payload;
            initiateConnection(credEvent);
        } else if (payload instanceof NetworkPayload) {
            NetworkPayload linkPayload = (NetworkPayload) payload;
            inheritConnection(linkPayload);
        } else {
            String errmsg = String.format("received unknown payload %s during connection initiation", payload.getClass().getSimpleName());
            JsonLog.ConnectionLog.error(ownerName, errmsg);
        }
    }

	protected void inheritConnection(NetworkPayload payload)
	{
		// In this scenario we do not connect to the access point, we just
		// inherit a connection already established by the OS.
		WiFiNetwork wifiNetwork = payload.getWifiNetwork();
		// The mode is always OS_CONN here whatever the payload held, and there is no certificate
		// check, no credential building and no connect call.
		broadcastLinkConnecting(EnumConnectionMode.OS_CONN, wifiNetwork);
	}

    protected void initiateConnection(CredentialsEvent credEvent)
    {
        WifiStateMachine wifiSM = super.getWifiSM();
        WiFiNetwork wifiNetwork = (WiFiNetwork)credEvent.getNetwork();
        // Runs before the broadcast, which hands listeners the same getAccumulator() result, so
        // the connecting data is recorded first.
        updateAccumulatorForConnecting(credEvent);
        broadcastLinkConnecting(credEvent.getConnectionMode(), wifiNetwork);

        // LINK_CONNECTING has already been broadcast at this point, so listeners see a connecting
        // status even when the certificate check fails straight away.
        if (isCertificateError(wifiNetwork, appContext)) {
            // certificate was not found, do not continue
            StateMachineEvent event = new ConnectionFailedEvent(EnumAssociationFailReason.EAP_CERTIFICATE_FAILURE, credEvent.getConnectionMode(), wifiNetwork);
            // The failure event carries this attempt's accumulator so that failure handling
            // records into the same data.
            event.setAccumulator(getAccumulator());
            super.postEvent(event);
        } else {
            Credentials creds = credEvent.getCredentials();
            // Only 802.1X access types get rebuilt credentials; every other type connects with the
            // credentials exactly as the event supplied them.
            if (wifiNetwork.getAccessType().equals(EnumAuthenticationMethod.X8021)) {
                // Called before buildCredentials, so the session id that buildCredentials reads
                // through getCurrentSessionId is read after this increment.
                connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
                creds = buildCredentials(wifiNetwork, credEvent);
            }
            wifiSM.connect(wifiNetwork, creds);
        }
    }

    /**
     * Collects the auth record, the current session id and the ISEEL algorithm, key version and
     * public key, then passes an empty map for getAuthCreds to fill. The NAI, PASSWORD and
     * OUTER_NAI entries are read back out of that map afterwards.
     */
    private Credentials buildCredentials(WiFiNetwork wifiNetwork, CredentialsEvent credEvent)
    {
        AuthRecord authRecord = wifiNetwork.getCurrentAuthRecord();
        String baseSessionId = connectionManager.getCurrentSessionId();
        String iseelAlgo = connectionManager.getISEELAlgorithm();
        String iseelKeyVer = connectionManager.getISEELKeyVersion();
        String iseelPublicKey = connectionManager.getISEELPublicKey();
        Credentials creds = credEvent.getCredentials();

        HashMap<String, String> authMap = new HashMap<String, String>();
        connectionManager.getAuthCreds(authRecord, baseSessionId, creds, authMap, iseelPublicKey, iseelKeyVer, iseelAlgo);
        // If getAuthCreds leaves a key out, get returns null and that null is what gets stored on
        // the network or in the credentials.
        String eapIdentity = authMap.get("NAI");
        String password = authMap.get("PASSWORD");
        String eapOuterIdentity = authMap.get("OUTER_NAI");
        // Credentials from the API keep their own password; otherwise a new Credentials copies
        // prefix, username and domain but takes the password from the auth map.
        if (!creds.isCredentialsFromAPI()) {
            creds = new Credentials(creds.getCustomerPrefix(), creds.getUsername(), password, creds.getDomain(), false);
        }

        // The identities are stored on the network object itself, which is what initiateConnection
        // then passes to wifiSM.connect.
        wifiNetwork.setEapInnerIdenity(eapIdentity);
        wifiNetwork.setEapOuterIdenity(eapOuterIdentity);

        /* Create a connection accumulator for authentication */
        createAuthAccumulator(authRecord, eapIdentity, baseSessionId);
        return creds;
    }

    /**
     * Marks the network LINK_CONNECTING, then broadcasts on the main thread an event with that
     * status, the mode, 0, the accumulator and both session ids.
     */
    private void broadcastLinkConnecting(EnumConnectionMode connectMode, WiFiNetwork wifiNetwork)
    {
        EnumConnectionStatus connStatus = EnumConnectionStatus.LINK_CONNECTING;
        wifiNetwork.setConnectionStatus(connStatus);
        OMConnectionEvent connectionEvent = new OMConnectionEvent(connStatus,
                wifiNetwork,
                connectMode,
                0,
                getAccumulator(),
                connectionManager.getCurrentSessionId(),
                connectionManager.getBaseSessionId(),
                null);
        EventCenter.getInstance().broadcastOnMainThread(connectionEvent);
    }

    /**
     * Accepts any Payload but does nothing unless it is a CredentialsEvent; initiateConnection
     * always passes one.
     */
    private void updateAccumulatorForConnecting(Payload pd)
    {
        CredentialsEvent credEvent = null;
        WiFiNetwork wifiNetwork = null;
        EnumConnectionMode connectionMode = null;

        if (pd instanceof CredentialsEvent) {
            credEvent = (CredentialsEvent)pd;
            wifiNetwork = (WiFiNetwork)credEvent.getNetwork();
            connectionMode = credEvent.getConnectionMode();

            ConnectionAccumulatorHelper.getInstance(appContext).onConnectingState(getAccumulator());

            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(wifiNetwork,
                    connectionMode,
                    appContext,
                    getAccumulator(),
                    null);

            // take the user probe setting from the current auth record, if any
            if (wifiNetwork.getCurrentAuthRecord() != null) {
                // With no current auth record, the network's user probe flag is left as it was.
                wifiNetwork.setUserProbeEnabled(wifiNetwork.getCurrentAuthRecord().isThemisUserProbe());
            }
        }
    }

    /**
     * Check to see if certificate is valid, if certificate is not valid, do not continue for this access point
     * @param wifiNetwork
     * @return false if certificate is valid, true if certificate is invalid
     */
    protected static boolean isCertificateError(WiFiNetwork wifiNetwork, Context context)
    {
        // Returns false unless the record is 802.1X and names a non-empty CA file; only then is
        // the certificate store consulted.
        if (wifiNetwork.nwRecord != null && wifiNetwork.nwRecord.is8021X()) {
            String caFilename = null;
            IpassNwRecord.EapConfig eapConfig = wifiNetwork.nwRecord.getEapConfig();
            if (eapConfig != null) {
                caFilename = eapConfig.getCaFileName();
            }

            if (!StringUtils.isNullOrEmpty(caFilename)) {
                CertKey certKey = new CertKey(caFilename);
                CertificateManager certManager = new CertificateManager(context);
                // A null result means no valid certificate for that CA file, so the network is
                // marked CERTIFICATE_EXPIRED and recorded with DISABLE before returning true.
                if (certManager.getValidCertUname(certKey) == null) {
                    wifiNetwork.setConnectionStatus(EnumConnectionStatus.CERTIFICATE_EXPIRED);
                    recordConnectionEvent(wifiNetwork, Action.DISABLE);
                    return true;
                }
            }
        }
        return false;
    }
}
