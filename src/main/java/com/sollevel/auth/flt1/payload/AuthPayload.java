/*
 * Holds the two API descriptors, which are fixed at construction, plus credentials that stay null
 * until setUserCreds is called during the authenticate event. startAuthentication reads the
 * descriptors to find the login and poll URLs, and reads the credentials to build the login body.
 */
package com.sollevel.auth.flt1.payload;

import com.sollevel.data.inflightv2.AuthService.ApiInfo;
import com.sollevel.statemachine.Payload;

public class AuthPayload extends Payload
{
	private final ApiInfo activateDeviceApi;
	private final ApiInfo activationStateApi;
	private String nai;
	private String password;

	public AuthPayload(ApiInfo activateDeviceApi, ApiInfo activationStateApi, String[] tlsProtocols)
	{
		this.activateDeviceApi = activateDeviceApi;
		this.activationStateApi = activationStateApi;
	}

	public ApiInfo getActivateDeviceApi()
	{
		return activateDeviceApi;
	}

	public ApiInfo getActivationStateApi()
	{
		return activationStateApi;
	}

	public String getNai()
	{
		return nai;
	}

	public String getPassword()
	{
		return password;
	}

	public void setUserCreds(String nai, String password)
	{
		this.nai = nai;
		this.password = password;
	}
}
