/*
 * Extends AuthResult with a network name, a config response and two optional CAPTCHA API
 * descriptors. The HTTP response and the AmIOn list go to the parent. When GisAuthenticator.login
 * receives one of these, it builds its LookupEvt from getResponse and getConfigResponse.
 */
package com.sollevel.auth.gis;

import com.sollevel.auth.AuthResult;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Extension of the AuthResult class with additional GIS-specific members.
 */
public class GisLoginRequest extends AuthResult
{
    /**
     * Both start as null and are only set through their setters, unlike the final fields fixed in
     * the constructor.
     */
    private AuthService.ApiInfo captchaRequestApi, captchaValidateApi;
    private final String networkName;
    private final String configResponse;

    public GisLoginRequest(String networkName, HttpResponse response,
            String challenge, String email, String cc,
            ArrayList<AmIOnEntry> amIOnList)
    {
        super(response, amIOnList);
        this.networkName = networkName;
        // The challenge argument is what getConfigResponse later returns.
        configResponse = challenge;
    }

    public AuthService.ApiInfo getCaptchaRequestApi()
    {
        return captchaRequestApi;
    }

    public AuthService.ApiInfo getCaptchaValidateApi()
    {
        return captchaValidateApi;
    }

    public String getConfigResponse()
    {
        return configResponse;
    }

    public String getNetworkName()
    {
        return networkName;
    }

    public void setCaptchaRequestApi(AuthService.ApiInfo captchaRequestApi)
    {
        this.captchaRequestApi = captchaRequestApi;
    }

    public void setCaptchaValidateApi(AuthService.ApiInfo captchaValidateApi)
    {
        this.captchaValidateApi = captchaValidateApi;
    }
}
