package com.sollevel.conn.payload;

import com.sollevel.auth.fhis.data.FhisWifiNetwork;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/*
 * This is a class to bundle all the data required to perform Inflight Authentication.
 */
public class InflightAuthState extends ConnectionEvent{
	/**
	 * Everything except the mode, network and config result is null until its setter runs, so
	 * consumers must check before use.
	 */
	private Credentials credentials;
	private FhisWifiNetwork fhisLoginData;
	//Potential ips of airborne captive portal
	private ArrayList<AmIOnEntry> amIonList;
	//CaptchaRequest API
	private AuthService.ApiInfo captchaRequestApi;
	//CaptchaValidate API
	private AuthService.ApiInfo captchaValidateApi;
	private String iseelPublicKey;
	private String iseelKeyVersion;
	private String iseelAlgorithm;
	private AuthService.ApiInfo flightInfoApi;
	
	/**
	 * Set through setAuthDeviceApi, whose name differs from this field and its getter.
	 */
	private AuthService.ApiInfo inflightAuthApi;
	private AuthService.ApiInfo inflightAuthCheckApi;
	/**
	 * Fixed at construction; the other fields are filled in later by setters.
	 */
	private final ConfigFetchResult amIOnResult;
	/**
	 * Creates an InflightAuthState object given configuration result.
	 * @param connectionMode
	 * @param ea
	 * @param amIOnResult
	 */
	public InflightAuthState(EnumConnectionMode connectionMode, WiFiNetwork ea,
			ConfigFetchResult amIOnResult) {
		super(connectionMode, ea);
		this.amIOnResult = amIOnResult;
	}

	/**
	 * Returns the current Configuration result response.
	 * @return
	 */
	public ConfigFetchResult getAmIOnResult() {
		return amIOnResult;
	}

	/**
	 * Returns the list of airborne captive portal urls supported by the client.
	 * @return
	 */
	public ArrayList<AmIOnEntry> getAmIonList() {
		// Returned by reference, so callers share the same list object.
		return amIonList;
	}

	/**
	 * Returns the captcha request API
	 * @return
	 */
	public AuthService.ApiInfo getCaptchaRequestApi() {
		return captchaRequestApi;
	}

	/**
	 * Returns the captcha validate API
	 * @return
	 */
	public AuthService.ApiInfo getCaptchaValidateApi() {
		return captchaValidateApi;
	}

	/**
	 * Returns the credentials of the client.
	 * @return
	 */
	public Credentials getCredentials() {
		return credentials;
	}
	
	/**
	 * Returns the Fhis Wifi Network for this inflight event.
	 * @return
	 */
	public FhisWifiNetwork getFhisLoginData() {
		return fhisLoginData;
	}
	
	/**
	 * Returns the flight info API
	 * @return
	 */
	public AuthService.ApiInfo getFlightInfoApi() {
		return flightInfoApi;
	}
	
	/**
	 * Returns the ISEEL algorithm
	 * @return
	 */
	public String getISEELAlgorithm() {
		return iseelAlgorithm;
	}
	
	/**
	 * Returns the ISEEL Key Version 
	 * @return
	 */
	public String getISEELKeyVersion() {
		return iseelKeyVersion;
	}
	
	/**
	 * Returns the ISEEL public key
	 * @return
	 */
	public String getISEELPublicKey() {
		return iseelPublicKey;
	}
	
	/**
	 * Returns the Authentication Device API(Login API)
	 * @return
	 */
	public AuthService.ApiInfo getInflightAuthApi() {
		return inflightAuthApi;
	}
	
	/**
	 * Returns the Authentication Check API
	 * @return
	 */
	public AuthService.ApiInfo getInflightAuthCheckApi() {
		return inflightAuthCheckApi;
	}
	
	/**
	 * Sets the airborne captive portal ip list
	 * @param amIonList
	 */
	public void setAmIonList(ArrayList<AmIOnEntry> amIonList) {
		// Stores the list reference without copying it.
		this.amIonList = amIonList;
	}

	/**
	 * Sets the authorization device API(Login API)
	 * @param authDeviceApi
	 */
	public void setAuthDeviceApi(AuthService.ApiInfo authDeviceApi) {
		this.inflightAuthApi = authDeviceApi;
	}

	/**
	 * Sets the captcha request API
	 * @param captchaRequestApi
	 */
	public void setCaptchaRequestApi(AuthService.ApiInfo captchaRequestApi) {
		this.captchaRequestApi = captchaRequestApi;
	}

	/**
	 * Sets the captcha validate API
	 * @param captchaValidateApi
	 */
	public void setCaptchaValidateApi(AuthService.ApiInfo captchaValidateApi) {
		this.captchaValidateApi = captchaValidateApi;
	}

	/**
	 * Sets the client credentials
	 * @param credentials
	 */
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Sets fhis login data
	 * @param fhisLoginData
	 */
	public void setFhisLoginInfo(FhisWifiNetwork fhisLoginData) {
		this.fhisLoginData = fhisLoginData;
	}

	/**
	 * Sets the flight info API
	 * @param flightInfoApi
	 */
	public void setFlightInfoApi(AuthService.ApiInfo flightInfoApi) {
		this.flightInfoApi = flightInfoApi;
	}

	/**
	 * Sets the ISEEL algorithm data.
	 * @param iseelAlgorithm
	 */
	public void setISEELAlgorithm(String iseelAlgorithm) {
		this.iseelAlgorithm = iseelAlgorithm;
	}

	/**
	 * Sets ISEEL key version
	 * @param iseelKeyVersion
	 */
	public void setISEELKeyVersion(String iseelKeyVersion) {
		this.iseelKeyVersion = iseelKeyVersion;
	}

	/**
	 * Sets the ISEEL public Key
	 * @param iseelPublicKey
	 */
	public void setISEELPublicKey(String iseelPublicKey) {
		this.iseelPublicKey = iseelPublicKey;
	}

	/**
	 * Sets the authentication check API
	 * @param authCheckApi
	 */
	public void setInflightAuthCheckApi(AuthService.ApiInfo authCheckApi) {
		this.inflightAuthCheckApi = authCheckApi;
	}


}
