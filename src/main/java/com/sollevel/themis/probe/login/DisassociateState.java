/*
 * Ends a probe run: on entry it may report success, removes or disables the probed network if
 * ConnectionManagerSM allows it, then always posts StopProbeEvent, which the machine maps back to
 * IdleState. Its payload must be a ThemisSessionPayload; any other payload type makes the cast
 * throw ClassCastException.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.requests.ThemisSessionPayload;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;

public class DisassociateState extends State
{

    public DisassociateState(StateMachine caller)
    {
        super("DisassociateState: ", caller);
    }

    public void onEnter()
    {
        super.onEnter();
        ThemisSessionPayload payload = (ThemisSessionPayload) super.getPayload();
        WiFiNetwork network = payload.getProbingNetwork();
 
        // Only a payload with the done flag set produces this event; it stamps ProbeEndTime,
        // carries the session id, is marked SUCCESSFUL and is sent with broadcastOnCurrentThread.
        if (payload.getIsSendThemisDone())
        {
            CompositeAccumulator accumulator = super.getAccumulator();
            accumulator.addLeafAccumulator(new LeafAccumulator("ProbeEndTime",
                    Long.toString(System.currentTimeMillis())));
            OMThemisProbeEvent event =
                    new OMThemisProbeEvent(network, payload.getAuthMethod(),
                                        accumulator, payload.getSessionId());
            event.setCompletionType(OMThemisProbeEvent.ProbeCompletionType.SUCCESSFUL);
            EventCenter.getInstance().broadcastOnCurrentThread(event);
        }
        ConnectionManagerSM conn = ConnectionManagerSM.getInstance(super.appContext);
        // disable network using removeNetworkConfigOrDisable
        if (conn.removeNetworkConfigAllowed(network))
        {
            ActivationLog.info(ownerName, displayName,
                "Disconnect initiated from ThemisProbeSM");
            // Only a ThemisProbeStateMachine owner gets the flag, and it is set before the network
            // is removed or disabled.
            if (this.machine instanceof ThemisProbeStateMachine) {
                ((ThemisProbeStateMachine)this.machine).
                    setDisconnectInitiatedByProbe(true);
            }

            conn.getWifiSM().removeNetworkConfigOrDisable(network);
        }
        // post StopProbeEvent
        StateMachineEvent event = new StopProbeEvent();
        // send accumulator from this state
        event.setAccumulator(super.getAccumulator());
        // StopProbeEvent is posted whether or not the network was touched, so the machine always
        // returns to idle from here.
        super.postEvent(event);
    }

    public void onExit()
    {
        super.onExit();
    }
}
