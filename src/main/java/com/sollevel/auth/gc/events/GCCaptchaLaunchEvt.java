package com.sollevel.auth.gc.events;

import com.sollevel.auth.gcauth.payload.GCLaunchPayload;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisMessage;

/**
 * GCCaptchaLaunchEvt carries the CAPTCHA launch page URL (the redirection
 * URL of the GIS message) and a GC launch payload built from the GIS message.
 */
public class GCCaptchaLaunchEvt extends CaptchaLaunchEvt
{
    /**
     * Constructor
     *
     * @param gisMessage
     */
    public GCCaptchaLaunchEvt(GisMessage gisMessage)
    {
        super(gisMessage.getRedirectionURL());
        // The payload goes into the inherited field payload; it is built from the same GIS message whose
        // redirection URL was handed to the parent.
        payload = new GCLaunchPayload(gisMessage);
    }

}
