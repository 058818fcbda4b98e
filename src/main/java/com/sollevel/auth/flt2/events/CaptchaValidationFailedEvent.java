package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.data.ErrorPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The captcha failed, timed out or was refused by the portal; the code is in an ErrorPayload.
 */
public class CaptchaValidationFailedEvent extends StateMachineEvent
{
	public CaptchaValidationFailedEvent(int errorCode)
	{
		super("CaptchaValidationFailedEvent");
		// Carries 26006 or 26007 from the display, or a code from CaptchaValidationState.
		payload = new ErrorPayload(errorCode);
	}
}
