/*
 * Runs one probe of a Wi-Fi network as a state machine. postThemisProbeEvent turns a
 * LINK_CONNECTED status into a StartAmiOnEvent that moves Idle to AmIOn; AmIOn may post
 * StartLoginEvent to reach LoggingIn; a DisassociateEvent leads to Disassociate, whose
 * StopProbeEvent returns to Idle. The one CompositeAccumulator passed in travels with each posted
 * event, so the states add timing and trace data to the same tree. On shutdown a FAILED or ABORTED
 * completion is broadcast unless a DisassociateEvent was handled first.
 */
package com.sollevel.themis.probe;

import android.content.Context;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.login.AmIOnState;
import com.sollevel.themis.probe.login.DisassociateState;
import com.sollevel.themis.probe.login.ExitState;
import com.sollevel.themis.probe.login.IdleState;
import com.sollevel.themis.probe.login.LoggingInState;

public class ThemisProbeStateMachine extends StateMachine
{
    /**
     * Cleared by handleDisassociate; when false, shutdown skips broadcastCompletion, since that
     * path ends in DisassociateState, which broadcasts SUCCESSFUL itself when its payload's done
     * flag is set.
     */
    private boolean sendCompletion = true;
    private WiFiNetwork probingNetwork = null;
    /**
     * Becomes true when DisassociateState has itself removed or disabled the probed network; it is
     * never reset in the code here.
     */
    private boolean disconnectInitiatedByProbe;
    private CompositeAccumulator accumulator;
    private EnumAuthenticationMethod authMethod;
    private boolean themisProbeAborted = false;
    private IdleState idleState;
    private AmIOnState amIOnState;
    private LoggingInState loginState;
    private DisassociateState disassociateState;
    private ExitState exitState;
    private AnyState rootState;

    public ThemisProbeStateMachine(Context appContext, WiFiNetwork probingNetwork,
            CompositeAccumulator accumulator, EnumAuthenticationMethod authMethod)
    {
        super(appContext, "ThemisProbeSM", "OM.ThemisProbeSM");
        this.probingNetwork = probingNetwork;
        this.accumulator = accumulator;
        this.authMethod = authMethod;
    }

    /**
     * The completion type depends on where the machine stopped: still in idleState gives FAILED,
     * any other state gives ABORTED. The event carries the probed network, the auth method and the
     * accumulated data.
     */
    private void broadcastCompletion()
    {
        OMThemisProbeEvent event =
            new OMThemisProbeEvent(probingNetwork, authMethod, accumulator);
        OMThemisProbeEvent.ProbeCompletionType type;
        com.sollevel.statemachine.State currentState = getCurrentState();
        if (currentState == idleState) {
            type = OMThemisProbeEvent.ProbeCompletionType.FAILED;
        } else {
            type = OMThemisProbeEvent.ProbeCompletionType.ABORTED;
        }
        event.setCompletionType(type);
        EventCenter.getInstance().broadcast(event);
    }

    private boolean handleDisassociate(DisassociateEvent event)
    {
        sendCompletion = false;
        return true;
    }

    protected void createStates()
    {
        idleState = new IdleState(this);
        amIOnState = new AmIOnState(this);
        loginState = new LoggingInState(this);
        disassociateState = new DisassociateState(this);
        exitState = new ExitState(this);
        rootState = new AnyState(this);
    }

    public com.sollevel.statemachine.State getFinalState()
    {
        return exitState;
    }

    public com.sollevel.statemachine.State getInitialState()
    {
        return idleState;
    }

    public String getOwnerName()
    {
        return "ThemisProbeSM";
    }

    protected void initializeTransitionTable()
    {
        // Four transitions: Idle to AmIOn on StartAmiOnEvent, AmIOn to LoggingIn on
        // StartLoginEvent, Disassociate to Idle on StopProbeEvent, and rootState to Disassociate
        // on DisassociateEvent; none of them leads to exitState.
        addTransition(DisassociateEvent.class, rootState, disassociateState);
        addTransition(StartAmiOnEvent.class, idleState, amIOnState);
        addTransition(StartLoginEvent.class, amIOnState, loginState);
        addTransition(StopProbeEvent.class, disassociateState, idleState);
    }

    public boolean isDisconnectInitiatedByProbe()
    {
        return disconnectInitiatedByProbe;
    }

    public boolean isThemisProbeAborted()
    {
        return themisProbeAborted;
    }

    /**
     * Returns true for the four event types in the transition table and false for anything else;
     * only DisassociateEvent has a side effect, clearing sendCompletion.
     */
    protected boolean onEvent(StateMachineEvent payload)
    {
        if (payload instanceof StartAmiOnEvent)
        {
            return true;
        } else if (payload instanceof StartLoginEvent)
        {
            return true;
        } else if (payload instanceof DisassociateEvent)
        {
            return handleDisassociate((DisassociateEvent) payload);
        } else if (payload instanceof StopProbeEvent)
        {
            return true;
        }
        return false;
    }

    public void postThemisProbeEvent(ThemisProbeEvent payload)
    {
        switch (payload.getStatus())
        {
            // Only LINK_CONNECTED starts a probe; every other status is ignored. The login start
            // time is stamped into the shared accumulator just before posting, and the same
            // accumulator is attached to the event so later states write into it.
            case LINK_CONNECTED:
                WiFiNetwork network = (WiFiNetwork) payload.getNetwork();
                StateMachineEvent event =
                        new StartAmiOnEvent(network, authMethod);
                event.setAccumulator(accumulator);
                accumulator.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis",
                    Long.toString(System.currentTimeMillis())));
                super.postEvent(event);
                break;

            default:
                break;
        }
    }

    public void setAbortingThemisProbe()
    {
        this.themisProbeAborted = true;
    }

    public void setDisconnectInitiatedByProbe(boolean value)
    {
        disconnectInitiatedByProbe = value;
    }

    /**
     * Completion is reported first, from the state current at this call, and only when no
     * DisassociateEvent was handled.
     */
    public void shutdown()
    {
        if (sendCompletion)
        {
            broadcastCompletion();
        }
        super.shutdown();
    }
}
