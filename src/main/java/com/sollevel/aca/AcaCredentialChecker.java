/*
 * Runs a one-shot credential sync check against the configured server and returns the status
 * string from the reply. performAcaCredentialCheck first checks that the app is activated, the
 * credentials are auto-assigned and ACA credentials exist. It then builds a dynamic or one-time
 * password through the JNI helper, an NAI string from user preferences and a JSON payload. It
 * posts that through one shared OMHttpClient and parses the "status" field of the response it
 * holds. The shared client holds the status code and response data, which readCredentialStatus
 * reads after the send. Any failure yields an empty string, which AcaController ignores.
 */
package com.sollevel.aca;

import android.content.Context;

import app.resources.StringRes;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.Constants;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.NaiStringBuilder;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * This class is responsible for checking credentials are synced with server.
 * When the Client credentials failed frequently, It will check if credentials are synced
 * with server and sends result back to controller.
 */

public class AcaCredentialChecker implements HttpCallback {

	private static AcaCredentialChecker instance;
	private Context context;
	/**
	 * The same client is used for every check; its last status code and response data are what
	 * readCredentialStatus reads.
	 */
	private OMHttpClient httpRequest = null;
	/**
	 * Loaded once from a string resource at construction and sent on every request as the
	 * X-OM-ACA-Key header.
	 */
	private final String acaKey;

	private AcaCredentialChecker (Context context) {
		this.context = context;
		httpRequest = new OMHttpClient(this, Constants.appName);
		acaKey = context.getResources().getString(StringRes.aca_key_value);
	}

	public static AcaCredentialChecker getInstance(Context context) {
		if (instance == null) {
			instance = new AcaCredentialChecker(context);
		}
		return instance;
	}

	@Override
	public void httpInterfaceCallback(OMHttpRequest req) {

	}

	/**
	 * Synchronized, so concurrent callers run their checks one after another on the shared client.
	 */
	synchronized public String performAcaCredentialCheck() {

	    int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
		// Only the exact state value 2 counts as activated.
		boolean isAppActivated = (activationState == 2);
		boolean isAutoAssigned = UserPreferences.getInstance(context).isAutoAssignedCredentials();
		boolean isACACredentialEmpty = AcaUtil.areACACredEmpty(context);
		if (!isAppActivated || !isAutoAssigned || isACACredentialEmpty) {
			Logger.i("SMC.AcaCredentialCheck", String.format("Skipping Aca Credential check as Activation State=%s Auto Assigned=%s Credential Empty=%s",
							isAppActivated, isAutoAssigned, isACACredentialEmpty));
			// The skip path still reads whatever the shared client holds from its previous
			// request, giving an empty string if that was not HTTP 200.
			return readCredentialStatus();
		}

		Logger.i("SMC.AcaCredentialCheck", "Performing Aca credential Check");

		UserPreferences userPref = UserPreferences.getInstance(context);
		String acaSecretKey = userPref.getAcaSecret();
		String acaAuthToken = userPref.getAcaUserAuthToken();
		AcaDynamicPasswordJni.PLATFORM_IDENTIFIER platformIdentifier = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
		String deviceId = ApplicationPrefs.getInstance(context).getClientID();

		// The same "999" value is also appended to the unique SID in buildNaiString.
		String offset = "999";
		String sessionIdentifierPrefix = UserPreferences.getInstance(context).getSessionIdentifierPrefix();
		// Only a prefix exactly equal to "1M" selects getOTPPassword; null, empty or any other
		// prefix uses getDynamicPassword.
		String dynamicPassword = StringUtils.isNullOrEmpty(sessionIdentifierPrefix) ||
                !sessionIdentifierPrefix.equals("1M") ?
						new AcaDynamicPasswordJni().getDynamicPassword(acaAuthToken,acaSecretKey, platformIdentifier.getValue(), offset, deviceId)
						: new AcaDynamicPasswordJni().getOTPPassword(acaAuthToken, acaSecretKey, platformIdentifier.getValue(), offset, deviceId);

		String naiString = buildNaiString(sessionIdentifierPrefix, deviceId);
		String url = Config.getInstance(context).getCredentialsCheckURL();

		// The NAI string goes in as the deviceId argument, so it ends up in the payload's
		// "username" field.
		String payload = buildCredentialJson(context.getString(StringRes.target_class), "Android", context.getString(StringRes.entity_name), context.getString(StringRes.ipass_internal_version_number), naiString, dynamicPassword);
		httpRequest.setContentType("application/json");
		httpRequest.setHeader("X-OM-ACA-Key", acaKey);

		httpRequest.sendHttpRequest(url, 1, payload, true, 20);
		return readCredentialStatus();
	}

	private String readCredentialStatus () {
		synchronized (this) {
			int statusCode = httpRequest.getStatusCode();
			// Any status other than 200 is logged and the method falls through to return an empty
			// string.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Logger.e("SMC.AcaCredentialCheck", "http error code " + statusCode);
			} else {
				Logger.i("SMC.AcaCredentialCheck", "processing authentication resposne stream");
				return parseStatus(httpRequest.getResponseData());
			}
		}
		return "";
	}

	private String parseStatus(String jsonResponse) {
		String status = "";
		try {
			if (jsonResponse != null) {
				JSONObject json = new JSONObject(jsonResponse);
				// getString throws JSONException when "status" is absent, which the catch turns
				// into an empty result.
				status = json.getString("status");
			} else {
				Logger.e("SMC.AcaCredentialCheck", "Response is empty");
			}
		} catch (JSONException e) {
			Logger.e("SMC.AcaCredentialCheck", e.getMessage());
		}
		return status;
	}

	private String buildNaiString(String sessionIdentifierPrefix, String deviceId) {

		UserPreferences prefs = UserPreferences.getInstance(context);
		NaiStringBuilder naiStrBldr = new NaiStringBuilder();
		// Example: with prefix "1M" and device ID "abc" the SID becomes "1Nabc999"; with any other
		// prefix it becomes "0Xabc999".
		String userSid = "0X";

		if (!StringUtils.isNullOrEmpty(sessionIdentifierPrefix) && sessionIdentifierPrefix.equals("1M")) {
			userSid = "1N";
		}

		userSid = userSid + deviceId + "999";
		naiStrBldr.setAuthFormat(CredentialUtil.getAuthFormat(context));
		naiStrBldr.setDomain(prefs.getDomain());
		naiStrBldr.setUserName(prefs.getUserName());
		naiStrBldr.setUniqueSID(userSid);
		naiStrBldr.setDynPasswordAuthEnabled(true);
		naiStrBldr.setNetworkUSIDEnabled(true);
		naiStrBldr.setCustomerPrefix(CredentialUtil.getPrefix(context));

		// return current user's NAI string
		return naiStrBldr.naiString(Config.getInstance(context));
	}

	private String buildCredentialJson(String targetClass, String targetPlatform, String prodName, String prodVersion, String deviceId, String dynamicPassword) {

		// If a put fails, the error is logged and the fields added so far are still serialized and
		// returned.
		JSONObject json = new JSONObject();
		try {
			json.put("username", deviceId);
			json.put("password", dynamicPassword);
			json.put("targetclass", targetClass);
			json.put("targetplatform", targetPlatform);
			json.put("prodname", prodName);
			json.put("prodversion", prodVersion);
		} catch (JSONException e) {
			Logger.e("SMC.AcaCredentialCheck", e.getMessage());
		}
		return json.toString();
	}
}
