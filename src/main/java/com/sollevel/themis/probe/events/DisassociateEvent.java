/*
 * State machine event that bundles the network being left, its authentication method, an error
 * text and an update flag into a ThemisSessionPayload.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.requests.ThemisSessionPayload;

public class DisassociateEvent extends StateMachineEvent {

    public DisassociateEvent(WiFiNetwork associatedNetwork, EnumAuthenticationMethod authMethod, boolean doUpdate)
    {
         // Without an explicit error, the error text is an empty string.
         this(associatedNetwork, authMethod,"", doUpdate);
    }

    public DisassociateEvent(WiFiNetwork associatedNetwork, EnumAuthenticationMethod authMethod, String error, boolean doUpdate)
    {
        super("themis.probe.DisassociateEvent");
        payload = new ThemisSessionPayload(associatedNetwork, authMethod, doUpdate, error);
    }
}
