/*
 * Sends device registration data, encoded as JSON, to the URL from Config through OMHttpClient
 * with a fixed header, then parses the reply and reports success or failure to a listener.
 * registerCallback must be called before registerDSUsingAs for the outcome to be reported. The
 * inner request class handles the response as soon as sendHttpRequest returns, reading the status
 * and body from the same client. A reply with a status other than 200, or one that fails to parse,
 * reaches no listener.
 */
package com.sollevel.auth.ixvirio;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import app.resources.StringRes;

import com.sollevel.data.Config;
import com.sollevel.data.DsRegisterResponseParser;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DSRegistrationHelper
{

    public interface DSRegistrationListener {
        public void onDSRegistrationCallback(boolean success);
    }
    /**
     * Null until registerCallback is called; parseResponse skips the notification while it is
     * null.
     */
    private DSRegistrationListener callback;

    private class DSRegistrationRequest implements HttpCallback
    {
        OMHttpClient request = null;

        private final String headerName = "X-OM-ACA-Key";
        private final String headerValue;

        public DSRegistrationRequest(String appName, Context context)
        {
            // The header value comes from an app string resource, read once per request object.
            headerValue = context.getResources().getString(StringRes.aca_key_value);
            request = new OMHttpClient(this, appName);
            request.setHeader(headerName, headerValue);
            request.setContentType("application/json");
            request.setLogPostData(false);
        }

        public void sendHttpRequest(String url, int method, String postData, boolean redirect)
        {
            ConnectionLog.verbose(TAG, "Sending DSReg Post Data");
            request.sendHttpRequest(url, method, postData, redirect, 20);
            // Runs on the same thread straight after the send, so the listener may be called
            // before registerDSUsingAs returns.
            processResponse();
        }

        public void processResponse()
        {
            int responseCode = request.getStatusCode();
            // Only HTTP 200 is parsed; on any other status the listener is not called.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    String response = request.getResponseData();
                    handleResponse(response);
                }
                catch(SecurityException se)
                {
                    ConnectionLog.error(TAG, String.format("SecurityException %s", se.getMessage()));
                }
                ConnectionLog.info(TAG, "Successfully processed response from Activation server");
            }
            else
            {
                ConnectionLog.info(TAG, "Failed to process response from Activation server" );
            }
        }

        /**
         * Left empty; the results are read from the client in processResponse instead.
         */
        @Override
        public void httpInterfaceCallback(OMHttpRequest httpRequest) {
        }

        private void handleResponse(String input)
        {
            try
            {
                parseResponse(input);
            }
            catch (Exception e)
            {
                ConnectionLog.error(TAG, e.getMessage());
            }
        }

        private synchronized void parseResponse(String inputStr)
        {
            DsRegisterResponseParser parser;
            parser = new DsRegisterResponseParser();

            try
            {
                ConnectionLog.info(TAG, inputStr);
                parser.readXML(new ByteArrayInputStream(inputStr.getBytes()));
                String  responseStatus = parser.getResponseStatus();
                String  responseErrMsg = parser.getResponseErrMsg();
                String  responseErrCode = parser.getResponseErrCode();

                ConnectionLog.info(TAG, "Response Data: Status=", responseStatus, " Msg=", responseErrMsg, " ,Code=", responseErrCode);

                boolean success = false;
                // Both fields must be non-empty, with status "OK" and code "0" compared
                // case-insensitively; "ok" with "0" succeeds, while "OK" with "12" fails.
                if (!StringUtils.isNullOrEmpty(responseErrCode) && !StringUtils.isNullOrEmpty(responseStatus) && (0 == responseStatus.compareToIgnoreCase("OK")) &&
                        (0 == responseErrCode.compareToIgnoreCase("0")))
                {
                     success = true;
                }

                // A parsed failure still calls the listener with false, but an exception thrown
                // earlier in this block skips the call.
                if (callback != null)
                    callback.onDSRegistrationCallback(success);
            }
            catch (Exception e)
            {
                ConnectionLog.error(TAG,  e.getMessage());
            }
        }
    }

    private final static String TAG = "OM.DSRegistrationHelper";

    /**
     * Encode within JSONObject the DS registration data to be uploaded.
     */
    public JSONObject getJSONObjectForDSReg(DSRegData dsReg) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("dsRegType", dsReg.type);
            jsonObj.put("dsRegUuid", dsReg.uuid);

            // encKey takes priority, and key is sent only when encKey is null or empty, so the
            // object never holds both.
            if(StringUtils.isNullOrEmpty(dsReg.encKey))
            {
                jsonObj.put("dsRegKey", dsReg.key);
            }
            else
            {
                jsonObj.put("dsRegEncKey", dsReg.encKey);
            }
            jsonObj.put("dsRegLocale", dsReg.locale);
            jsonObj.put("dsRegModel", dsReg.model);
            jsonObj.put("dsRegSig", dsReg.sig);
            jsonObj.put("dsRegCountryCode", dsReg.countryCode);
            jsonObj.put("dsRegEmail", dsReg.email);
            jsonObj.put("dsRegPassword", dsReg.password);
        } catch (JSONException e) {
            // A JSONException stops the remaining puts, and the partly filled object is still
            // returned.
            ConnectionLog.error(TAG, "Exception:", e.getMessage());
        }
        return jsonObj;
    }

    public void registerCallback(DSRegistrationListener cb)
    {
        callback = cb;
    }

    public int registerDSUsingAs( Context context, DSRegData dsRegRequest)  {

        String url = Config.getInstance(context).getDSRegistrationUrl();
        if (StringUtils.isNullOrEmpty(url))
        {

            ConnectionLog.error(TAG, "Invalid DSRegistration URL. registration aborted");
            // -1 means no request was made because no URL is configured.
            return -1;
        }

        ConnectionLog.info(TAG, "Registering DS");


        ConnectionLog.debug(TAG, "Registration data:uuid=", dsRegRequest.uuid, ",type=", dsRegRequest.type,
                "locale=", dsRegRequest.locale, ",model=", dsRegRequest.model);

        JSONObject jsonObj = getJSONObjectForDSReg(dsRegRequest);
        String jsonStr = jsonObj.toString();

        DSRegistrationRequest  dsRegRequestInstance = new DSRegistrationRequest(Constants.appName, context);
        dsRegRequestInstance.sendHttpRequest(url, 1, jsonStr, true);

        // Returns 1 whenever a URL exists, whatever the HTTP status or parse result.
        return 1;
    }
}
