/*
 * Stores session stop payloads in preferences and sends them to the configured stop endpoint,
 * removing the stored copy once the server accepts or rejects the stop. stopSession always stores
 * first, then sends only for non-nested stops whose session has no auth record pending;
 * sendStopRequest re-sends under the same auth-record check. onResponse handles request mode 101
 * replies, and an "oaaUnknown" result triggers another send while attempt is below retryLimit.
 */
package app.oaa.auth;

import android.content.Context;

import app.oaa.request.OaaRequestSender;
import app.oaa.store.OaaJsonParser;
import app.oaa.store.OaaPrefs;
import app.oaa.store.OaaUtils;

import com.google.gson.Gson;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.Config;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.net.http.HttpHeaders;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.util.Constants;

public class SessionStopHandler implements ResponseListener {
    private static SessionStopHandler instance;
    private Context context;
    private OaaRequestSender httpClient;

    /**
     * The Context from the first call is kept; later arguments are ignored.
     */
    public static SessionStopHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStopHandler(context);
        }
        return instance;
    }

    private SessionStopHandler(Context context) {
        this.context = context;
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("authkey", "YOUR_AUTH_KEY");
        // Replies to stop requests come back to this class's onResponse, separate from the
        // authenticator's listener.
        httpClient = new OaaRequestSender(Constants.appName, headers, this);
    }

    void stopSession(String json, String sessionId, boolean isNestedSessionStop) {
        // Stored before any sending, so the stop survives a failed or skipped request and
        // uploadFailedSessionRecords can send it later.
        addStopRecord(sessionId, json);
        int attempt = 0;
        // With attempt 0 and limit 0 given back to onResponse, the attempt < retryLimit check
        // fails, so an unknown result is not re-sent.
        int maxRetryLimit = 0;

        if (!isNestedSessionStop) {
            // A session with a stored auth record gets no stop request yet; its stop stays stored.
            if (!OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPrefs.getRecord(context), sessionId)) {
                String endPointUrl = Config.getInstance(context).getOaaSessionStopURL();
                httpClient.sendHttpRequestSync(sessionId, endPointUrl, json,
                        101, attempt, maxRetryLimit, 20);
            }
        }
    }

    void sendStopRequest(String json, String sessionId, int attempt, int maxRetryLimit) {
        if (!OaaJsonParser.getInstance().hasSessionAuthRecord(OaaPrefs.getRecord(context), sessionId)) {
            String endPointUrl = Config.getInstance(context).getOaaSessionStopURL();
            httpClient.sendHttpRequestSync(sessionId, endPointUrl, json,
                    101, attempt, maxRetryLimit, 20);
        }
    }

    void removeStopRecord(String sessionId) {
        String updatedRecord = OaaJsonParser.getInstance().removeSessionStopRequestParams(OaaPrefs.getRecord(context), sessionId);
        if (updatedRecord != null && OaaPrefs.setRecord(context, updatedRecord)) {
            ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Removed stop record in preference : " + sessionId);
        }
    }

    private void addStopRecord(String sessionId, String stopRequestParamsJSON) {
        ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
        SessionStopRequestParams parameters = new Gson().fromJson(stopRequestParamsJSON, SessionStopRequestParams.class);

        String updatedRecord = OaaJsonParser.getInstance().addSessionStopRequestParams(OaaPrefs.getRecord(context),
                sessionId, parameters, connMgr.getDialerId(), connMgr.getDialerCounter());

        if (updatedRecord != null && OaaPrefs.setRecord(context, updatedRecord)) {
            OaaUtils.checkRecordSizeExceeded(context, updatedRecord);
            ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", "Added stop record in preference : " + sessionId);
        }
    }

    @Override
    public void onResponse(String status, String apiResponse, String sessionId, String requestParamsJson,
                           int requestMode, int attempt, int retryLimit) {
        /* callback for session stop responses */

        if (requestMode == 101) {

            switch (status) {
                case "accept":
                case "reject":
                    // Both outcomes are final, so the stored stop record is dropped; "oaaTimeout"
                    // matches no case and keeps it.
                    removeStopRecord(sessionId);
                    break;

                case "oaaUnknown":
                    ConnectionLog.i("SMC.OAA.OpenAccessAuthenticator", apiResponse);

                    // currentRetries is the next attempt number: with limit 2, attempt 0 re-sends
                    // as 1, 1 as 2, and at 2 the check 2 < 2 fails and sending stops.
                    int currentRetries = attempt + 1;
                    if (attempt < retryLimit) {
                        sendStopRequest(requestParamsJson, sessionId, currentRetries, retryLimit);
                    }

                    break;
            }
        }

    }
}
