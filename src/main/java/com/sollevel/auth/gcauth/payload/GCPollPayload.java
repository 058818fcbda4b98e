/*
 * Holds the URL to poll after captcha success. It can also hold a GIS message and the dynPassword
 * flag, both set after construction.
 */
package com.sollevel.auth.gcauth.payload;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.statemachine.Payload;

public class GCPollPayload extends Payload {
    private final String pollURL;
    /**
     * Null unless set. GCPollState processes a non-null message directly instead of polling
     * pollURL.
     */
    private GisMessage gisMessage;
    private boolean dynPassword;
    
    public GCPollPayload(String pollURL) {
        this.pollURL = pollURL;
    }
    
    public GisMessage getGISMessage() {
        return gisMessage;
    }
    public String getPollURL() {
        return pollURL;
    }
    public boolean hasDynPassword() {
        return dynPassword;
    }
    public void setGISMessage(GisMessage gisMessage) {
        this.gisMessage = gisMessage;
    }
    public void setHasDynPassword(boolean dynPassword) {
        this.dynPassword = dynPassword;
    }
}
