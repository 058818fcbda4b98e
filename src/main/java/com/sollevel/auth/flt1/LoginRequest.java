/*
 * Carries the two API descriptors that login reads after casting its AuthResult argument, and
 * passes them into a new AuthenticateEvent together with the TLS protocols.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthResult;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;

public class LoginRequest extends AuthResult
{
	private ApiInfo activateDeviceApi;
	private ApiInfo activationStateApi;

	public LoginRequest(ApiInfo activateDeviceApi, ApiInfo activationStateApi)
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
}
