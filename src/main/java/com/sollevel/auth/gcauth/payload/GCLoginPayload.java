/*
 * Poll payload built from a GIS message, seeded with that message's login results URL.
 */
package com.sollevel.auth.gcauth.payload;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.PollPayload;

public class GCLoginPayload extends PollPayload {
    public GCLoginPayload(GisMessage gisMessage) {
        super(gisMessage.getLoginResultsURL());
    }
}
