/*
 * State machine event that starts a login, carrying an InflightAuthState built from mode, network
 * and fetched configuration. The setters fill in further login inputs after construction, each by
 * casting the payload, so they all assume it is still an InflightAuthState and throw
 * ClassCastException otherwise. Setters may be called in any order; each one writes an independent
 * field of the shared payload.
 */
package com.sollevel.conn.events;

import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class LoginEvent extends ConnectivityEvent {
    public LoginEvent(EnumConnectionMode connectionMode, WiFiNetwork network, ConfigFetchResult configFetchResult) {
        super("LoginEvent");
        setPayload(new InflightAuthState(connectionMode, network, configFetchResult));
    }

    /**
     * Stores the given list in the payload; any entries added to it later are visible to the
     * payload as well.
     */
    public void setAmIOnList(ArrayList<AmIOnEntry> amIOnList) {
        ((InflightAuthState) getPayload()).setAmIonList(amIOnList);
    }

    /**
     * Stores the credentials the login should use in the payload.
     */
    public void setCredentials(Credentials credentials) {
        ((InflightAuthState) getPayload()).setCredentials(credentials);
    }

    /**
     * Stores the FhisWifiNetwork data as the payload's login info.
     */
    public void setFhisData(FhisWifiNetwork data) {
        ((InflightAuthState) getPayload()).setFhisLoginInfo(data);
    }

    /**
     * The three ISEEL setters each store one string independently; none checks the others, so a
     * caller needing all three must set each.
     */
    public void setISEELAlgorithm(String ISEELAlg) {
        ((InflightAuthState) getPayload()).setISEELAlgorithm(ISEELAlg);
    }

    public void setISEELKeyVersion(String ISEELKeyVer) {
        ((InflightAuthState) getPayload()).setISEELKeyVersion(ISEELKeyVer);
    }

    public void setISEELPublicKey(String ISEELPublicKey) {
        ((InflightAuthState) getPayload()).setISEELPublicKey(ISEELPublicKey);
    }

    /**
     * Stores the API description used for flight information.
     */
    public void setFlightInfoApi(AuthService.ApiInfo flightInfoApi) {
        ((InflightAuthState) getPayload()).setFlightInfoApi(flightInfoApi);
    }

    /**
     * Sets two APIs at once, the device-auth API and the auth-check API, in that order on the
     * payload.
     */
    public void setInflightAuthUrl(AuthService.ApiInfo authDeviceApi, AuthService.ApiInfo inflightAuthCheckApi) {
        ((InflightAuthState) getPayload()).setAuthDeviceApi(authDeviceApi);
        ((InflightAuthState) getPayload()).setInflightAuthCheckApi(inflightAuthCheckApi);
    }

    /**
     * Sets the captcha request API and the captcha validation API together.
     */
    public void setInflightCaptchaUrl(AuthService.ApiInfo captchaRequestApi, AuthService.ApiInfo captchaValidateApi) {
        ((InflightAuthState) getPayload()).setCaptchaRequestApi(captchaRequestApi);
        ((InflightAuthState) getPayload()).setCaptchaValidateApi(captchaValidateApi);
    }

}
