/*
 * Starts a Wi-Fi disconnect and turns its outcome into a WifiDisconnectedEvent. A
 * DisableNetworkEvent payload triggers the disconnect through the WifiStateMachine. A
 * NetworkPayload skips that step and posts the disconnected event at once with the manager's
 * connect mode. If the state times out while holding a DisableNetworkEvent, onTimeout posts the
 * same event. Null and unknown payloads are only logged.
 */
package com.sollevel.conn.states;

import app.oaa.auth.OpenAccessAuthenticator;
import app.oaa.store.OaaUtils;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.payload.DisableNetworkEvent;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Represents the disconnecting state of the ConnectionManagerSM.
 *
 */
public class WifiDisconnectingState extends BaseConnectionState
{
	/**
	 * Constructor.
	 * @param mgr the ConnectionManagerSM that owns this state
	 */
	public WifiDisconnectingState(ConnectionManagerSM mgr)
	{
		super("WifiDisconnectingState", mgr);
	}

	/**
	 * Sends a DISCONNECTING connection state.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();

		ConnectionLog.d(ownerName, getName(), " enter");

		Payload payload = super.getPayload();
		// A null payload is logged and no event is posted.
		if (payload == null)
		{
            ConnectionLog.e(ownerName, "received null payload during disconnection start");
			return;
		}

		// received a DisableNetworkEvent payload
		if (payload instanceof DisableNetworkEvent)
		{
			disconnectNetwork((DisableNetworkEvent) payload);
		}
		else if (payload instanceof NetworkPayload) // received NetworkPayload
		{
            ConnectionLog.i(ownerName, "received WifiLinkPayload for WifiDisconnectingState, will get connection mode from ConnMgr");
            sendWifiDisconnectedEvent(((NetworkPayload) payload).getWifiNetwork(), connectionManager.getConnectMode());
		}
		else // received an unknown payload
		{
			ConnectionLog.e(ownerName, String.format("received unknown payload %s during connection initiation",
							payload.getClass().getSimpleName()));
		}
	}

	/**
	 * Callback invoked when the disconnect has timed out.
	 */
	@Override
	public void onTimeout()
	{
		super.onTimeout();

		// Only a DisableNetworkEvent payload produces an event on timeout, because a
		// NetworkPayload already posted its event in onEnter.
		Payload payload = super.getPayload();
		if (payload == null)
		{
			ConnectionLog.e(ownerName, "received null payload during disconnection start");
			return;
		}

		// received a DisableNetworkEvent payload
		if (payload instanceof DisableNetworkEvent)
		{
			sendWifiDisconnectedEvent((WiFiNetwork) ((DisableNetworkEvent) payload).getNetwork(),
						connectionManager.getConnectMode());
		}
	}

	private void disconnectNetwork(DisableNetworkEvent request)
	{
		WifiStateMachine wifiSM = super.getWifiSM();
		WiFiNetwork network = (WiFiNetwork) request.getNetwork();

		// DISCONNECTING is broadcast before any Wi-Fi action is taken.
		broadcastConnectionEvent(EnumConnectionStatus.DISCONNECTING, network);
		if (OaaUtils.isOpenAccess(network.getCurrentAuthRecord()))
        {
            OpenAccessAuthenticator oaa = OpenAccessAuthenticator.getInstance(appContext);
            // This stop record is flagged false, and sendWifiDisconnectedEvent later collects
            // another one flagged true.
            oaa.collectSessionStopRecord(network, connectionManager.getCurrentSessionId(), false);
        }

		/* If connected or connecting and removing the network config is
		 * allowed, remove the network. Otherwise, just disconnect.
		 */
		if (wifiSM.isConnectedOrConnecting() && connectionManager.removeNetworkConfigAllowed(network))
		{
			wifiSM.removeNetworkConfigOrDisable(network);
		}
		else
		{
			ConnectionLog.i(ownerName, "disconnecting from current network");
			wifiSM.disconnect();
		}

		// Disabling is a separate step that runs after the disconnect or removal, and only when
		// disablenetwork() returns true.
		if (request.disablenetwork())
			wifiSM.disableNetwork(network);
	}

	/**
	 * Called from onEnter for a NetworkPayload and from onTimeout. The event carries this state's
	 * accumulator, so its receiver gets the same session record.
	 */
	protected void sendWifiDisconnectedEvent(WiFiNetwork network, EnumConnectionMode connectMode)
	{
		if (OaaUtils.isOpenAccess(network.getCurrentAuthRecord()))
			OpenAccessAuthenticator.getInstance(appContext).collectSessionStopRecord(network, connectionManager.getCurrentSessionId(), true);

		StateMachineEvent event = new WifiDisconnectedEvent(network, connectMode);
		event.setAccumulator(super.accumulator);
		super.postEvent(event);
	}
}
