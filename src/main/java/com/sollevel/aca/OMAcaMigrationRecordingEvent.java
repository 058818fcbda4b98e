/*
 * Event that carries an AcaMigrationData payload, fixed at construction and returned by
 * getPayload.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaMigrationRecordingEvent extends OMEvent {

    private AcaMigrationData payload;
    
    public OMAcaMigrationRecordingEvent(AcaMigrationData payload) {
        this.payload = payload;
    }
    
    public AcaMigrationData getPayload() {
        return payload;
    }
}
