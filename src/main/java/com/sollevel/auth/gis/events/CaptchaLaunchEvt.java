/*
 * Event named "CaptchaLaunchEvt" that stores the captcha URL in a CaptchaPayload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.CaptchaPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class CaptchaLaunchEvt extends StateMachineEvent {

	public CaptchaLaunchEvt(String captchaUrl) {
		super("CaptchaLaunchEvt");
		payload = new CaptchaPayload(captchaUrl);
	}
	
	/**
	 * The cast requires payload to still hold a CaptchaPayload.
	 */
	public String getCaptchaURL() { return ((CaptchaPayload) payload).getCaptchaURL(); }
	
}
