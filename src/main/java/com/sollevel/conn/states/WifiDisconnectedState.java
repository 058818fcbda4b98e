/*
 * Final step of a disconnect. On entry it collects an open-access stop record when applicable,
 * resets the network's auth record iteration and broadcasts DISCONNECTED in three ways. It then
 * posts a DisconnectDoneEvent with the manager's current connect mode. A null payload still posts
 * DisconnectDoneEvent, with a null network, so the done event is sent in both cases.
 */
package com.sollevel.conn.states;

import app.oaa.auth.OpenAccessAuthenticator;
import app.oaa.store.OaaUtils;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionState;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import app.event.EventCenter;

/**
 * Represents the disconnected state of the ConnectionManagerSM.
 *
 */
public class WifiDisconnectedState extends BaseConnectionState
{
	/**
	 * Constructor.
	 * @param mgr the ConnectionManagerSM that owns this state
	 */
	public WifiDisconnectedState(ConnectionManagerSM mgr)
	{
		super("WifiDisconnectedState", mgr);
	}

	/**
	 * Sends a DISCONNECTED connection state.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();

		ConnectionLog.d(ownerName, getName(), " enter");

		DisableNetworkEvent payload = (DisableNetworkEvent) getPayload();
		if (payload == null)
		{
			ConnectionLog.e(ownerName, "received null payload instance during wifi disconnected state");
			super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), null));
			return;
		}

		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		// The stop record is collected here with the last argument true, whereas
		// WifiDisconnectingState.disconnectNetwork passes false.
		if (OaaUtils.isOpenAccess(network.getCurrentAuthRecord()))
			OpenAccessAuthenticator.getInstance(appContext).collectSessionStopRecord(network, connectionManager.getCurrentSessionId(), true);

		processDisconnected(payload);
	}

	protected void processDisconnected(DisableNetworkEvent payload)
	{
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		network.resetAuthRecordIteration();

		broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTED, network);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(EnumConnectionState.DISCONNECTED, "wifi"));

        // The result broadcast for a disconnect uses status code 0.
        broadcastConnectionResultEvent(EnumConnectionStatus.DISCONNECTED, network, 0);

		// The done event is posted only after all three broadcasts.
		super.postEvent(new DisconnectDoneEvent(connectionManager.getConnectMode(), network));
	}
}
