package com.sollevel.auth.gc.events;

import com.sollevel.auth.gcauth.payload.GCPollPayload;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.message.GisMessage;

/**
 * GCCaptchaSuccessEvt carries the CAPTCHA success URL in a GC poll payload.
 */
public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt
{
    /**
     * Constructor
     *
     * @param captchaSuccessURL String
     */
    public GCCaptchaSuccessEvt(String captchaSuccessURL)
    {
        super("GCCaptchaSuccessEvt");

        // The payload must stay a GCPollPayload, because both setters below cast payload to that type.
        payload = new GCPollPayload(captchaSuccessURL);
    }

    /**
     * Sets the GIS message in the GCPollPayload
     *
     * @param gisMessage
     */
    public void setGISMessage(GisMessage gisMessage)
    {
        ((GCPollPayload) payload).setGISMessage(gisMessage);
    }

    /**
     * Sets whether the GC password has been updated in the GCPollPayload.
     *
     * @param value
     */
    public void setHasDynPassword(boolean value)
    {
        ((GCPollPayload) payload).setHasDynPassword(value);
    }

}
