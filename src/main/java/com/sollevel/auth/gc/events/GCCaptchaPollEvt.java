package com.sollevel.auth.gc.events;

import com.sollevel.auth.gcauth.payload.GCLoginPayload;
import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.message.GisMessage;

/**
 * GCCaptchaPollEvt carries a GC login payload built from the GIS message.
 */
public class GCCaptchaPollEvt extends CaptchaPollEvt
{
    /**
     * Constructor
     *
     * @param gcMessage
     */
    public GCCaptchaPollEvt(GisMessage gcMessage)
    {
        super("GCCaptchaPollEvt");

        // The poll event carries a login payload, not a poll payload, built from the GIS message.
        payload = new GCLoginPayload(gcMessage);
    }

}
