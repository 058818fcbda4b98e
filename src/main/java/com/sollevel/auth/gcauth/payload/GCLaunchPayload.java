/*
 * Carries a GIS message to the captcha launch state: its redirection URL goes to the captcha
 * payload base, and the whole message is kept for polling.
 */
package com.sollevel.auth.gcauth.payload;

import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.CaptchaPayload;

public class GCLaunchPayload extends CaptchaPayload {
    final GisMessage gisInfo;
    
    public GCLaunchPayload(GisMessage gisInfo) {
        super(gisInfo.getRedirectionURL());
        this.gisInfo = gisInfo;
    }
    
    public GisMessage getGisInfo() {
        return gisInfo;
    }
}
