package com.sollevel.events;

import accumulator.Accumulator;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

/**
 * Event triggers for a number of events for the currently probing WiFiNetwork through to
 * the delivery of the Themis response to that probe request.
 */
public class OMThemisProbeEvent extends OMEvent {

    public enum ProbeCompletionType {
        STARTED,
        ASSOCIATED,
        SUCCESSFUL,
        FAILED,
        ABORTED
    }

    // The probing network
    private final WiFiNetwork probingNetwork;

    // The probe session ID
    private final String sessionId;

    // The network authentication method
    private final EnumAuthenticationMethod authMethod;

    // The probe stopwatch clock when completed
    private final Accumulator accumulator;

    // Themis probe status while completed
    private ProbeCompletionType completionType;

    // The themis response to the probe request.
    private ThemisAPResponse themisAPResponse;


    public OMThemisProbeEvent(
            final WiFiNetwork probingNetwork,
            final EnumAuthenticationMethod authMethod,
            final Accumulator accumulator) {
        // With no session ID given, an empty string is used instead of null.
        this(probingNetwork, authMethod, accumulator, "");
    }

    public OMThemisProbeEvent(
            final WiFiNetwork probingNetwork,
            final EnumAuthenticationMethod authMethod,
            final Accumulator accumulator,
            final String sessionId) {

        this.accumulator = accumulator;
        this.probingNetwork = probingNetwork;
        this.authMethod = authMethod;
        this.sessionId = sessionId;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public EnumAuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * Null until setCompletionType is called.
     */
    public ProbeCompletionType getCompletionType() {
        return completionType;
    }

    public WiFiNetwork getProbingNetwork() {
        return probingNetwork;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Null until the response is set with setThemisAPResponse.
     */
    public ThemisAPResponse getThemisAPResponse() {
        return themisAPResponse;
    }

    /**
     * The completion type and the response can be changed after construction, so listeners that
     * share one instance see each other's updates.
     */
    public void setCompletionType(ProbeCompletionType type) {
        completionType = type;
    }

    public void setThemisAPResponse(ThemisAPResponse response) {
        themisAPResponse = response;
    }
}
