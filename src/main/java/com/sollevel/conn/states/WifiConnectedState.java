/*
 * On entry into the connected state, reads the ConnectResultPayload and may start an open-access
 * auth request. It writes a success status and end times into the session accumulator. It then
 * broadcasts CONNECTED, a POI update and an ONLINE connectivity event, and records PROMOTE for the
 * network.
 */
package com.sollevel.conn.states;

import app.event.EventCenter;
import app.oaa.auth.OpenAccessAuthenticator;
import app.oaa.store.OaaUtils;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.payload.ConnectResultPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.TimeUtils;

/**
 * Represents the state of the ConnectionSM when connected.
 *
 */
public class WifiConnectedState extends BaseConnectionState
{
	/**
	 * Constructor.
	 * @param mgr the SM that owns this state
	 */
	public WifiConnectedState(ConnectionManagerSM mgr)
	{
		super("WifiConnectedState", mgr);
	}

	/**
	 * Processes the received ConnectResultPayload.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();

		ConnectResultPayload payload = (ConnectResultPayload) getPayload();
		// A null payload ends onEnter after logging, and no broadcast is sent.
		if (payload == null)
		{
			ConnectionLog.e(ownerName, "received null payload in wificonnected state");
			return;
		}

		processConnected(payload);
	}

	protected void processConnected(ConnectResultPayload payload)
	{
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		int statusCode = payload.getConnectionStatusCode();

		OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(appContext);
		// This upload is attempted on every entry, before the auth-request decision.
		oaa.uploadFailedSessionRecords(); // try to upload persisted failed session records

		// no auth request for status codes 14407 and 23000
		if ((statusCode != 14407) &&
				(statusCode != 23000) &&
				OaaUtils.isOpenAccess(network.getCurrentAuthRecord()))
		{
			oaa.performAuthRequest(network, connectionManager.getCurrentSessionId());
		}

		// Status 21050 also closes the X8021 child of the "Authentication" accumulator with status
		// 1 and end times. Either accumulator being absent skips this step silently.
		if (statusCode == 21050) {
			CompositeAccumulator auth = super.getAccumulator().getAccumulator("Authentication");
			if (auth != null) {
				CompositeAccumulator authX8021 = auth.getAccumulator(EnumAuthenticationMethod.X8021.toString());
				if (authX8021 != null) {
					setConnectionStatus(authX8021, 1, statusCode);
					authX8021.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
					authX8021.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
				}
			}
		}
		Object extra = payload.getExtra();

		// The value 1 marks success, while AmIOnFailedState writes 0. It is paired with the
		// payload's status code.
		setConnectionStatus(1, statusCode);
		super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

		// send ConnectionEvent
		broadcastConnectionEvent(EnumConnectionStatus.CONNECTED, network, statusCode, extra);
		// The detailed event, which carries the extra, and the result event report the same status
		// code.
		broadcastConnectionResultEvent(EnumConnectionStatus.CONNECTED, network, statusCode);

		connectionManager.broadcastPoiUpdateEvent(network);
		EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.ONLINE, "wifi"));

		// Promotion is recorded last, after every broadcast. AmIOnFailedState records DEMOTE in
		// the failure case.
		recordConnectionEvent(network, ConnectionManagerSM.Action.PROMOTE);
	}
}
