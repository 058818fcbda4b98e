/*
 * Payload that holds everything needed for captcha validation. The session id and originating
 * server are fixed at construction. The credentials, iPass session id, TLS protocols and the
 * captcha request and validation APIs are set afterwards through setters. The setters
 * setCaptchaValidationParams, setCreds and setTlsProtocols match the calls FLT2Authenticator makes
 * on a CaptchaValidationEvent.
 */
package com.sollevel.auth.flt2.data;

import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.statemachine.Payload;

public class CredentialsPayload extends Payload 
{
	private final String jSessionId;
	private final String originatingServer;
	
	/**
	 * These fields stay null until their setters are called.
	 */
	private String username;
	private String password;
	private String ipassSessionId;
	private String[] tlsProtocols;
	
	private AuthService.ApiInfo captchaRequestApi;
	private AuthService.ApiInfo captchaValidationApi;
	
	public CredentialsPayload(String jSessionId, String originatingServer)
	{
		this.jSessionId = jSessionId;
		this.originatingServer = originatingServer;
	}

	public AuthService.ApiInfo getCaptchaRequestApi() {
		return captchaRequestApi;
	}

	public AuthService.ApiInfo getCaptchaValidationApi() {
		return captchaValidationApi;
	}

	public String getIpassSessionId() {
		return ipassSessionId;
	}

	public String getJSessionId() {
		return jSessionId;
	}

	public String getOriginatingServer() {
		return originatingServer;
	}

	public String getPassword() {
		return password;
	}

	public String[] getTlsProtocols() {
		return tlsProtocols;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Both APIs are always set in the same call, so the pair stays consistent.
	 */
	public void setCaptchaValidationParams (AuthService.ApiInfo captchaRequestApi, AuthService.ApiInfo captchaValidationApi) 
	{
		this.captchaRequestApi = captchaRequestApi;
		this.captchaValidationApi = captchaValidationApi;
	}
	
	public void setCreds(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public void setIpassSessionId(String sessionId)
	{
		ipassSessionId = sessionId;
	}
	
	/**
	 * Keeps the array reference it is given, so later changes to that array are visible through
	 * getTlsProtocols.
	 */
	public void setTlsProtocols (String[] tlsProtocols) {
		this.tlsProtocols = tlsProtocols;
	}
}
