/*
 * Handles a failed Internet reachability (AmIOn) check. On entry it closes the session accumulator
 * with a failure status and broadcasts AMION_FAILED. It then either demotes a network for which
 * isIpassIdentifiedNetwork() is true, also posting a disconnect for AUTO_CONN connections, or
 * schedules a delayed retest. Retests run on an Android Handler: message 1 starts a TestAmIOn
 * test, and its callback posts message 2 on success, which leads to a WifiConnectedEvent. The
 * handler and the callback share periodicHandler, amIOnTester and testCounter, and onExit releases
 * the handler and the tester.
 */
package com.sollevel.conn.states;

import android.os.Handler;
import android.os.Message;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.payload.ConnectionEvent;
import com.sollevel.conn.payload.TimeoutEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectSuccessReason;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.TimeUtils;

/**
 * State that represents when the AmIOn check fails.
 *
 */
public class AmIOnFailedState extends BaseConnectionState
{
	/**
	 * Created lazily by startPeriodicAmIOn and nulled by releaseResources. The callback checks it
	 * for null, so a result that arrives after release posts no message.
	 */
	private AmIOnHandler periodicHandler;

	private TestAmIOn amIOnTester;
    /**
     * Counts the tests started since startPeriodicAmIOn reset it. Message 1 increments it before
     * the test runs, so the first failed result already sees 1 and no further test is scheduled.
     */
    private int testCounter=0;
	public AmIOnFailedState(ConnectionManagerSM mgr)
	{
		super("AmIOnFailedState", mgr);
	}

	/**
	 * Process the amion failed timeout.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();

		ConnectionEvent payload = (ConnectionEvent) super.getPayload();
		EnumConnectionMode connMode = payload.getConnectionMode();
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();

		// The same payload is cast a second time, so entering this state requires a TimeoutEvent
		// payload; any other payload type fails this cast.
		TimeoutEvent timeout = (TimeoutEvent) super.getPayload();
		// The accumulator is finalised before the broadcast and before any disconnect event is
		// posted, so that event carries the completed record.
		finishAmIOnFailure(network, connMode, timeout);

		// 19112 for a timed out AmIOn check, 19106 otherwise
		EnumConnectionStatus connStatus = EnumConnectionStatus.AMION_FAILED;
		int connStatusCode = timeout.isTimeout() ?
				19112 :
				19106;
		broadcastConnectionEvent(connStatus, network, connStatusCode, buildCaptivePortalCapability(false));

		handleAmIOnFailure(payload);
	}

	@Override
	public void onExit()
	{
		super.onExit();
		// Removes queued test requests (what 1) and unregisters the tester callback. Both fields
		// are nulled, so a later entry rebuilds them.
		releaseResources();
	}

	private void handleAmIOnFailure(ConnectionEvent payload)
	{
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		ConnectionLog.i(ownerName, "AmIOn failed for network: ", network.ssid);

		EnumConnectionMode connMode = payload.getConnectionMode();
		// Networks that pass this check are demoted and never retested here. Only the other
		// networks get the periodic check.
		if (network.isIpassIdentifiedNetwork())
		{
            boolean disconnectFromNetwork=false;
		    // only auto connections are disconnected here
			if(connMode==EnumConnectionMode.AUTO_CONN){
				disconnectFromNetwork = true;
			}

            // The demotion is recorded for every such network, whether or not a disconnect
            // follows.
            recordConnectionEvent(network, ConnectionManagerSM.Action.DEMOTE);

			if (disconnectFromNetwork)
			{
				ConnectionLog.i(ownerName, "Initiating disconnect as connectionMode= ", connMode);
				StateMachineEvent disconnect = new DisconnectRequestEvent(connMode, (WiFiNetwork) payload.getNetwork());
				// The disconnect event reuses this state's accumulator, so the disconnect is
				// logged into the same session record.
				disconnect.setAccumulator(super.accumulator);
				super.postEvent(disconnect);
			}
		}
		else
		{
			// try periodic AmIOn checks every 30 seconds
			startPeriodicAmIOn();
		}
	}

	/**
	 * Fills the given accumulator with the network, the mode and the current session id. It
	 * prepares the AMION_RETRY flow before the connected event is posted.
	 */
	private void applyConnectionInfo(ConnectionEvent payload, CompositeAccumulator accumulator)
	{
		ConnectionAccumulatorHelper aHelper = ConnectionAccumulatorHelper.getInstance(appContext);
		WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
		aHelper.setConnectionInfo(network, payload.getConnectionMode(), appContext, accumulator, connectionManager.getCurrentSessionId());
	}

	private void finishAmIOnFailure(WiFiNetwork network, EnumConnectionMode connMode, TimeoutEvent timeout)
	{
		// For OS-initiated or uninitialized connections, the current session id is written as
		// baseSessionId into this state's accumulator and also into its connectionFlow child when
		// that child exists.
		if (connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED)
		{
			// update the base session id
			LeafAccumulator sessionAccum = new LeafAccumulator("baseSessionId", connectionManager.getCurrentSessionId());
			super.addLeafAccumulator(sessionAccum);


			// need to update the connectionflow accumulator as well
			CompositeAccumulator accum = super.getAccumulator().getAccumulator("connectionFlow");
			if (accum != null)
			{
				accum.addLeafAccumulator(sessionAccum);
			}
		}

		// This repeats the timeout choice made in onEnter, here for the accumulator: a
		// TimeoutEvent whose isTimeout() is true yields 19112, and any other yields 19106.
		int connStatus = 19106;
		if (timeout.isTimeout())
			connStatus = 19112;

		// The first argument is 0, while WifiConnectedState passes 1 on success.
		setConnectionStatus(Integer.parseInt("0"), connStatus);
		super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
		super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		super.evaluatePossibleFalsePositive(network);
	}

	protected void startPeriodicAmIOn()
	{
		// start testing in 30 seconds
		testCounter=0;
		// The tester and handler are built once and reused when startPeriodicAmIOn runs again
		// while they still exist.
		if (amIOnTester == null)
		{
			amIOnTester = new TestAmIOn();
			amIOnTester.registerCallback(new AmIOnCallback());
		}

		if (periodicHandler == null)
			periodicHandler = new AmIOnHandler();

		// Message what 1 is delivered after 30000 ms, which is 30 seconds.
		periodicHandler.sendEmptyMessageDelayed(1, 30000L);
		ConnectionLog.i(ownerName, "initiated periodic AmIOn check..." );
	}

	private void sendConnectedEvent()
	{
		try
		{
			// Reads the state's payload again when message 2 arrives. The whole body is guarded,
			// so any exception is only logged and no event is posted.
			ConnectionEvent payload = (ConnectionEvent) super.getPayload();
			EnumConnectionMode connMode = payload.getConnectionMode();
			WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
			EnumAuthenticationMethod authMethod = network.getAccessType();

			ConnectionAccumulatorHelper aHelper = ConnectionAccumulatorHelper.getInstance(appContext);
			CompositeAccumulator connFlow = aHelper.getAccumulator(ConnectionAccumulatorHelper.AccumulatorState.AMION_RETRY);
			applyConnectionInfo(payload, connFlow);

			network.resetAuthRecordIteration();

			// 14407 for OS-initiated or uninitialized connections, 23000 otherwise
			int statusCode = 23000;
			if (connMode == EnumConnectionMode.OS_CONN || connMode == EnumConnectionMode.UNINITIALIZED)
			{
				statusCode = 14407;
			}
			NetworkTransportHelper.getInstance(appContext).bindProcessToNetwork();
			connectionManager.evaluate(true);
			// The event carries AM_I_ON as its reason and a null extra. Its accumulator is the
			// AMION_RETRY flow filled above, not this state's accumulator.
			StateMachineEvent connected = new WifiConnectedEvent(statusCode, connMode, authMethod, network, EnumConnectSuccessReason.AM_I_ON, null);
			connected.setAccumulator(connFlow);
			super.postEvent(connected);
		}
		catch (Exception e)
		{
			ConnectionLog.e(ownerName, "error while sending connected event: ", e.getMessage());
		}
	}

	private void releaseResources()
	{
		if (periodicHandler != null)
		{
			periodicHandler.removeMessages(1);
			periodicHandler = null;
		}

		if (amIOnTester != null)
		{
			amIOnTester.unregistercallback();
			amIOnTester = null;
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first calls startPeriodicAmIOn.
	 */
	private class AmIOnHandler extends Handler
	{
		// 1: run an AmIOn test, 2: AmIOn succeeded
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
                testCounter=testCounter+1;
                ConnectionLog.i(ownerName, "testing AmIOn start...");
				amIOnTester.testConnection(appContext, 119);
				break;
			case 2:
				sendConnectedEvent();
				break;
			default:
				break;
			}
		}
	}

	private class AmIOnCallback implements TestAmIOn.TestAmIOnCallback
	{
		@Override
		public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int type)
		{
			// Success is not handled inline but posted as message 2, so sendConnectedEvent runs on
			// the handler's Looper thread.
			if (status == TestAmIOn.INTERNET_STATUS.CONNECTED)
			{
				// send connected event
				ConnectionLog.i(ownerName, "AmIOn is true, sending connected event");
				if (periodicHandler != null)
					periodicHandler.sendEmptyMessage(2);
			}
			else
			{
                if(testCounter>=1)
                {
                    ConnectionLog.i(ownerName, "maximum AmIOn trials elapsed, will not test AmIOn further");
                }
				else  {
                    // wait some time then test again
                    ConnectionLog.i(ownerName, "AmIOn is false, will check after 30 seconds, current test counter:"
                            , testCounter);
                    if (periodicHandler != null)
                        periodicHandler.sendEmptyMessageDelayed(1, 30000L);
                }
			}
		}
	}
}
