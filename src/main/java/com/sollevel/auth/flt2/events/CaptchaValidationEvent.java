package com.sollevel.auth.flt2.events;

import com.sollevel.auth.flt2.data.CredentialsPayload;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The user solved the captcha: validate it with the portal. The authenticator fills in the
 * credentials and APIs of its CredentialsPayload.
 */
public class CaptchaValidationEvent extends StateMachineEvent
{
	public CaptchaValidationEvent(String jSessionId, String originatingServer)
	{
		super("CaptchaValidationEvent");
		// The setters' casts rely on this payload type. Without a validation API URL,
		// CaptchaValidationState fails with 17300.
		payload = new CredentialsPayload(jSessionId, originatingServer);
	}

	public void setCaptchaValidationParams(AuthService.ApiInfo captchaRequestApi, AuthService.ApiInfo captchaValidationApi)
	{
		((CredentialsPayload) payload).setCaptchaValidationParams(captchaRequestApi, captchaValidationApi);
	}

	public void setCreds(String username, String password)
	{
		((CredentialsPayload) payload).setCreds(username, password);
	}

	public void setTlsProtocols(String[] tlsProtocols)
	{
		((CredentialsPayload) payload).setTlsProtocols(tlsProtocols);
	}

	/**
	 * Kept apart from the JSESSIONID given to the constructor.
	 */
	public void setSessionId(String sessionId)
	{
		((CredentialsPayload) payload).setIpassSessionId(sessionId);
	}
}
