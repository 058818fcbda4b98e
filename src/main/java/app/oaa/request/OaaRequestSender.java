/*
 * Posts a JSON request synchronously to a fixed URL with fixed headers, then turns the HTTP result
 * into a status and message for a listener. sendHttpRequestSync stores the call's session, dialer,
 * mode, sequence and attempt values in fields, and handleResponse reads them back to pass through
 * notifyResponse to the listener. Because those fields are shared between calls, the send method
 * is synchronized so that one request's values are not overwritten before its response is handled.
 * Only codes 200, 500 and -1 reach the listener.
 */
package app.oaa.request;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.OAAResponse;

import java.net.HttpURLConnection;

import app.oaa.auth.ResponseListener;

public class OaaRequestSender
{
    private String sessionId;
    private String dialerId;
    private int sequenceNumber;
    private int requestMode;
    private HttpHeaders headers;
    private String url;
    private ResponseListener listener;
    private int attemptCount;

    public OaaRequestSender(String url, HttpHeaders headers, ResponseListener responseListener)
    {
        this.headers = headers;
        this.url = url;
        this.listener = responseListener;
    }

    /**
     * The status comes from the parsed body, but code 500 forces "oaaUnknown" and -1 forces
     * "oaaTimeout", whatever the body said. An unparsable body gives "oaaUnknown" with a null
     * message, and a null or empty body parses to null, so both stay null unless the code
     * overrides them.
     */
    private void notifyResponse(int httpCode, String response, String sessionId, String dialerId, int requestMode, int sequenceNumber, int attemptCount) {
        // parse the response body to get the status and message
        OAAResponse oaaResponse = null;
        String status = null;
        String message = null;
        try {
            oaaResponse = new Gson().fromJson(response, OAAResponse.class);
        } catch (JsonSyntaxException e) {
            ConnectionLog.e("SMC.OAA", "Unparsable response body", sessionId);
            status = "oaaUnknown";
        }

        if (oaaResponse != null) {
            status = oaaResponse.getStatus();
            message = oaaResponse.getMessage();
        }
        if (httpCode == 500) {
            ConnectionLog.e("SMC.OAA", "Server error", sessionId);
            // server error
            status = "oaaUnknown";
        } else if (httpCode == -1) {
            // timeout status
            ConnectionLog.e("SMC.OAA", "Timeout on session ID", sessionId);
            status = "oaaTimeout";
        }

        // notify the listener about the result
        if (listener != null) {
            listener.onResponse(status, message, sessionId, dialerId, requestMode, sequenceNumber, attemptCount);
        }
    }

    /**
     * Code 401 and any unlisted code, such as 404, are only logged, so the listener never hears
     * about those requests.
     */
    private void handleResponse(HttpResponse response) {
        int httpCode = response.getResponseCode();
        switch (httpCode) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case -1:
                notifyResponse(httpCode, response.getResponseBody(), sessionId, dialerId, requestMode, sequenceNumber, attemptCount);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                ConnectionLog.e("SMC.OAA", "API key not available in the request");
                break;
            case HttpURLConnection.HTTP_OK:
                notifyResponse(httpCode, response.getResponseBody(), sessionId, dialerId, requestMode, sequenceNumber, attemptCount);
                break;
            default:
                ConnectionLog.e("SMC.OAA", "Failed due to error:", response);
                break;
        }
    }

    public synchronized HttpResponse sendHttpRequestSync(String sessionId, String request, String dialerId, int type, int sequenceNumber, int attemptCount, int connectionTimeout) {
        this.sessionId = sessionId;
        this.requestMode = type;
        this.sequenceNumber = sequenceNumber;
        this.attemptCount = attemptCount;
        this.dialerId = dialerId;
        // A new client is built for every call, using the given connection timeout in place of a
        // shared setting.
        ServiceHttpClient.Builder builder = new ServiceHttpClient.Builder();
        builder.setConnectionTimeout(connectionTimeout);
        // do not log application json request body and response
        builder.setLogRequest(false);
        builder.setLogResponse(false);
        // The type is passed to postSync as well as being stored as the request mode reported to
        // the listener.
        HttpResponse response = builder.createUnsafeIpassHttpClient().postSync(type, request, dialerId, "application/json", url, headers);
        ConnectionLog.i("SMC.OAA", "Response from HTTP", response.getResponseBody());
        // This runs before the return, so any listener callback happens on the caller's thread
        // while the lock is still held.
        handleResponse(response);
        return response;
    }
}
