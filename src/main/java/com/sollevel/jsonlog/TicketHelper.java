/*
 * Requests a log-upload ticket: turns a LogUploadRecord into a JSON body describing the device,
 * the log dump and the issue, sends it to a given URL in one blocking call, and turns the reply
 * into a TicketResponse. requestTicket drives the path buildDeviceJson, buildFlowJson, then
 * buildConnectionJson or activationInfoToJson, and hands the body to TicketHttpRequest, whose
 * result goes through parseResponse or createStatusResponse by status code. AuthInfo converts auth
 * details to and from JSON using the same keys the body uses. The Context passed in is kept for
 * the app id in the connection block.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.google.gson.Gson;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHelper {
    /**
     * Sent as the x-api-key header on every ticket request.
     */
    private static final String APIKEY_VALUE = "YOUR_API_KEY";

    /**
     * Used only to look up the app id when building the connection block.
     */
    private Context context;

    TicketHelper(Context ctx) {
        context = ctx;
    }

    /**
     * HttpCallback whose callback does nothing; results are read back from the client right after
     * the blocking send, so a new instance and client are made per request.
     */
    private class TicketHttpRequest implements HttpCallback {
        OMHttpClient httpClient = null;

        /**
         * The client is bound to this object as its callback and tagged with the given name.
         */
        public TicketHttpRequest(String tag) {
            httpClient = new OMHttpClient(this, tag);
        }

        public OMHttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest req) {
            // not needed for sync call. 
        }

        /**
         * Returns null when hasData is false, when the body is null, or when a parsed body is
         * missing a required key; otherwise a TicketResponse. Statuses 201, 200, 400, 401 and 404
         * have their body parsed, so for example a 201 yields ticket and upload fields; any other
         * code, such as 500, yields a response carrying only that status.
         */
        public TicketResponse sendHttpRequest(String url, int reqType, String postData, boolean hasData) {
            TicketResponse response = null;
            // The send result is only logged; the status code below is read whether or not the
            // send reported success.
            if (httpClient.sendHttpRequest(url, reqType, postData, hasData, 20)) {
                Logger.i("sendHttpRequest return value=", true);
            }

            if (hasData) {
                int statusCode = httpClient.getStatusCode();
                switch(statusCode) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        String resData = httpClient.getResponseData();
                        try {
                            // A JSONException from a missing or mistyped key is logged and leaves
                            // response null.
                            response = parseResponse(resData, statusCode);
                        } catch (JSONException je) {
                            Logger.e("SMC.TicketHelper", je.getMessage());
                        }
                        break;
                    default:
                        response = createStatusResponse(statusCode);
                        break;
                }
            }
            return response;
        }

    }

    /**
     * Holds whichever fields the status code fills: ticket and upload details for 201, dncs for
     * 200, and errorCode, message and timestamp for the error codes; other fields keep their
     * defaults.
     */
    static class TicketResponse {
        @Override
        public String toString() {
            // Passes every field through null2Empty or String.valueOf so null strings print as
            // empty text rather than null.
            return "Response[" +
                formatField("status", String.valueOf(status)) + ", " +
                formatField("ticketId", StringUtils.null2Empty(ticketId)) + ", " +
                formatField("logCollectorUrl", StringUtils.null2Empty(logCollectorUrl)) + ", " +
                formatField("fileSize", String.valueOf(fileSize)) + ", " +
                formatField("scheme", StringUtils.null2Empty(scheme)) + ", " +
                formatField("expires", String.valueOf(expires)) + ", " +
                formatField("contentType", StringUtils.null2Empty(contentType)) + ", " +
                formatField("method", StringUtils.null2Empty(method)) + ", " +
                formatField("timeStamp", StringUtils.null2Empty(timeStamp)) + ", " +
                formatField("errorCode", StringUtils.null2Empty(errorCode)) + ", " +
                formatField("message", StringUtils.null2Empty(message)) + ", " +
                formatField("dncs", String.valueOf(dncs)) + "]";
        }
        private String formatField(String name, String value) {
            return String.format("%s : %s", name, StringUtils.null2Empty(value));
        }
        /**
         * For error replies this is the status number from the body, not the HTTP code; for all
         * others it is the HTTP code.
         */
        public int status;
        String ticketId;
        // if status is 201
        String logCollectorUrl;  // {fileUpload.url}
        long fileSize; // fileUpload.maxFileSize
        String scheme; // fileUpload.scheme;
        long expires; // fileUpload.expires
        public String contentType; // fileUpload.config.headers.content-type
        public String method; // fileUpload.config.method

        public String timeStamp;
        public String errorCode;
        public String message;

        long dncs;
    }


    /**
     * Builds the connection issue block from the record plus the app id; the auth fields are added
     * only when authInfo is set, and the nested auth.types array only when it has entries.
     */
    private JSONObject buildConnectionJson(LogUploadRecord r) throws JSONException {
        JSONObject jsonConn = new JSONObject();

        jsonConn.put("appId", CoreUtil.getAppId(context));
        jsonConn.put("transactionId", r.transactionId);
        jsonConn.put("ssid", r.ssid);
        jsonConn.put("bssid", r.bssid);
        jsonConn.put("timestamp", r.createdAt);

        if (r.authInfo != null) {

            jsonConn.put("type", r.authInfo.type);
            // Key keeps this spelling, Sessionid, to match AuthInfo.toJson and parseJson; entries
            // below use sessionId instead.
            jsonConn.put("Sessionid", r.authInfo.sessionId);

            // Zero is treated as "no code" and omitted, the same rule AuthInfo.toJson applies.
            if (r.authInfo.connectionStatusCode != 0) {
                jsonConn.put("connectionStatusCode", r.authInfo.connectionStatusCode);
            }
            jsonConn.put("method",r.authInfo.method);
            if (r.authInfo.entries.size() > 0) {
                JSONArray jsonAuthTypes = new JSONArray();
                for (AuthInfo.AuthEntry ae : r.authInfo.entries) {
                    JSONObject authJson = new JSONObject();
                    authJson.put("method", ae.method);
                    // Unlike the top-level code, an entry's code is written even when zero.
                    authJson.put("connectionStatusCode", ae.connectionStatusCode);
                    authJson.put("sessionId", ae.sessionId);
                    jsonAuthTypes.put(authJson);
                }

                JSONObject authTypesJson = new JSONObject();
                authTypesJson.put("types", jsonAuthTypes);
                jsonConn.put("auth", authTypesJson);
            }
        }

        return jsonConn;
    }

    /**
     * Always writes the flow name; adds a connection or activation block only when the flow
     * matches one of those words ignoring case, so a flow such as "Connection" gets a connection
     * block and any other value gets none.
     */
    private JSONObject buildFlowJson(LogUploadRecord r) throws JSONException {


        JSONObject jsonFlow = new JSONObject();
        jsonFlow.put("flow", r.flow);

        if (!StringUtils.isNullOrEmpty(r.flow)) {
            JSONObject issue = null;

            if (r.flow.equalsIgnoreCase("connection")) {
                issue = buildConnectionJson(r);
                jsonFlow.put("connection", issue);
            } else if(r.flow.equalsIgnoreCase("activation")) {
                issue = activationInfoToJson(r.activationMetaData);
                jsonFlow.put("activation", issue);
            }
        }

        return jsonFlow;
    }

    /**
     * Assembles the whole request body: device and profile fields, a logDump object with size and
     * version, and the issue object from buildFlowJson.
     */
    private JSONObject buildDeviceJson(LogUploadRecord r) throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("installId", r.installId);
        jsonData.put("platform", r.platform);
        jsonData.put("clientVersion", r.clientVersion);
        jsonData.put("productName", r.productName);
        jsonData.put("version", r.version);
        jsonData.put("companyId", r.companyId);
        jsonData.put("profileId", r.profileId);

        jsonData.put("dialerId", r.dialerId);
        jsonData.put("osVersion", r.osVersion);
        jsonData.put("timezone", r.timeZone);
        jsonData.put("nai", r.nai);
        jsonData.put("email", r.email);
        JSONObject jsonLog = new JSONObject();
        jsonLog.put("size", r.logDumpSize);
        jsonLog.put("version", r.logDumpVersion);
        jsonData.put("logDump", jsonLog);

        JSONObject jsonIssue = buildFlowJson(r);
        jsonData.put("issue", jsonIssue);

        return jsonData;
    }

    /**
     * Used for status codes whose body is not parsed; only status is set and every other field
     * keeps its default.
     */
    private TicketResponse createStatusResponse(int statusCode) {
        TicketResponse status = new TicketResponse();
        status.status = statusCode;
        return status;
    }

    /**
     * Returns null for a null body. Every key read here is required, so a missing one throws
     * JSONException to the caller. For 400, 401 or 404 the status string from the body goes
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException, which
     * propagates out of sendHttpRequest.
     */
    private TicketResponse parseResponse(String resp, int statusCode) throws JSONException {

        TicketResponse ticketResponse = null;
        if (resp != null) {
            String ticketId = null;
            String timeStamp = null;
            JSONObject jsonObj;
            // A 201 body must contain ticketId, createdAt and a fileUpload object with scheme,
            // url, maxFileSize, expires, config.method and config.headers.content-type.
            if (statusCode == HttpURLConnection.HTTP_CREATED) { // created
                ticketResponse = new TicketResponse();
                jsonObj = new JSONObject(resp);
                ticketId = jsonObj.getString("ticketId");
                timeStamp = jsonObj.getString("createdAt");
                // set initial response
                ticketResponse.ticketId = ticketId;
                ticketResponse.timeStamp = timeStamp;

                JSONObject jsonFileUpload = jsonObj.getJSONObject("fileUpload");
                String scheme = jsonFileUpload.getString("scheme");
                String url = jsonFileUpload.getString("url");
                long maxFileSize = jsonFileUpload.getLong("maxFileSize");
                long expires = jsonFileUpload.getLong("expires");

                ticketResponse.status = statusCode;
                ticketResponse.scheme = scheme;
                ticketResponse.logCollectorUrl = url;
                ticketResponse.fileSize = maxFileSize;
                ticketResponse.expires = expires;

                JSONObject jsonConfig = jsonFileUpload.getJSONObject("config");
                String method = jsonConfig.getString("method");
                JSONObject jsonHeaders = jsonConfig.getJSONObject("headers");
                String contentType = jsonHeaders.getString("content-type");

                ticketResponse.contentType = contentType;
                ticketResponse.method = method;

            } else if (statusCode == HttpURLConnection.HTTP_OK) { // ok
                ticketResponse = new TicketResponse();
                jsonObj = new JSONObject(resp);
                // A 200 reply only has to carry the numeric dncs value.
                ticketResponse.dncs = jsonObj.getLong("dncs");

                ticketResponse.status = statusCode;
            } else {  // all other: 401, 400, 404
                ticketResponse = new TicketResponse();
                jsonObj = new JSONObject(resp);
                String errorCode = jsonObj.getString("errorCode");
                String message = jsonObj.getString("message");
                timeStamp = jsonObj.getString("timestamp");
                String status = jsonObj.getString("status");

                ticketResponse.errorCode = errorCode;
                ticketResponse.message = message;
                ticketResponse.timeStamp = timeStamp;
                ticketResponse.status = Integer.parseInt(status);

            }
        }
        return ticketResponse;
    }

    /**
     * Uses the activation record's Gson output as the block, or an empty object when there is
     * none.
     */
    private JSONObject activationInfoToJson(ActivationMetaDataInfo amd) throws JSONException {
        JSONObject jsonIssue;
        if (amd != null) {
            JSONObject jsonData = new JSONObject(amd.toJsonString());
            jsonIssue = jsonData;
        } else {
            jsonIssue = new JSONObject();
        }
        return jsonIssue;


    }

    /**
     * Synchronized, so two calls on the same helper never run at once. Builds the body, sets the
     * key header and JSON content type, and turns off logging of the body, which holds email and
     * nai, and of the reply, then makes the blocking send.
     */
    synchronized TicketResponse requestTicket(LogUploadRecord record, String url) {

        JSONObject jsonData = null;
        try {
            jsonData = buildDeviceJson(record);
            // Logs the record's toString, which passes nai and email through CoreUtil helpers
            // rather than printing them directly.
            Logger.i("SMC.TicketHelper", new Object[]{"Send data to get ticket id : ", record.toString()});
        } catch (JSONException je) {
            Logger.e("SMC.TicketHelper", je.getMessage());
        }
        TicketHttpRequest ticketHttpReq = new TicketHttpRequest(com.sollevel.util.Constants.appName);

        ticketHttpReq.getHttpClient().setHeader("x-api-key", APIKEY_VALUE);
        ticketHttpReq.getHttpClient().setContentType("application/json");
        ticketHttpReq.getHttpClient().setLogPostData(false);
        ticketHttpReq.getHttpClient().setLogResponseData(false);

        // hasData is true, so the reply is always interpreted; the result may still be null as
        // described at sendHttpRequest.
        TicketResponse response = ticketHttpReq.sendHttpRequest(url, 1, jsonData.toString(), true);

        return response;
    }

    /**
     * One log upload with its device, issue and upload-attempt details; records sort by createdAt.
     */
    public static class LogUploadRecord implements Comparable<LogUploadRecord> {

        private Context context;

        public LogUploadRecord(Context c) {
            context = c;
        }

        public int errorType;
        public String flow;
        public String transactionId;
        public String email;
        public String nai;

        public AuthInfo authInfo;
        public ActivationMetaDataInfo activationMetaData;
        public String ssid;
        public String bssid;
        public String zipFileName;
        public String extra;
        public String ticketId;

        public int uploadAttempts = 0;
        public long lastUploadAttempt; // last upload attempt timestamp.

        public String createdAt;
        public String timeZone;
        public String logDumpVersion;
        public long logDumpSize;
        public String installId;
        public String platform;
        public String clientVersion;
        public String productName;
        public String version;
        public String companyId;
        public String profileId;
        public String dialerId;
        public String osVersion;

        @Override
        public int compareTo(LogUploadRecord r) {
            // Plain lexicographic String order on createdAt, so both records need a non-null
            // createdAt in a comparable text format; for example "2" sorts after "10".
            return createdAt.compareTo(r.createdAt);
        }

        private String formatField(String name, String value) {
            return String.format("%s : %s", name, StringUtils.null2Empty(value));
        }

        @Override
        public String toString() {
            // Builds flow[name : value, ...]; a null flow prints as null, since
            // StringBuilder.append prints a null String that way, and a missing authInfo prints a
            // lone comma separator in its place.
            StringBuilder sb = new StringBuilder();
            sb.append(flow).append("[");
            sb.append(formatField("transactionId",transactionId)).append(", ");
            sb.append(formatField("zipFileName",zipFileName)).append(", ");
            sb.append(formatField("ticketId",ticketId)).append(", ");
            sb.append(formatField("ssid",ssid)).append(", ");
            sb.append(formatField("bssid",bssid)).append(", ");
            sb.append(formatField("createdAt",createdAt)).append(", ");
            sb.append(formatField("timeZone",timeZone)).append(", ");
            sb.append(formatField("uploadAttempts", String.valueOf(uploadAttempts))).append(", ");
            sb.append(formatField("lastUploadAttempt", String.valueOf(lastUploadAttempt))).append(", ");
            sb.append(formatField("nai", CoreUtil.obfuscateUsername(nai, 2, false, context))).append(", ");
            sb.append(formatField("email", CoreUtil.getLogFilteredString(email, 2))).append(", ");
            sb.append(formatField("errorType", String.valueOf(errorType))).append(", ");
            sb.append(formatField("authInfoList", authInfo != null ? authInfo.toJson().toString() : ", "));
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Auth details of one connection, converted to and from JSON with the same key names the
     * ticket body uses, so toJson output can be read back by parseJson.
     */
    public static class AuthInfo {

        String type;
        String sessionId;
        /**
         * Zero means no code: toJson and buildConnectionJson then leave the key out.
         */
        public int connectionStatusCode;
        String method;

        List<AuthEntry> entries = new ArrayList<>();
        static class AuthEntry {
            public String method;
            public int connectionStatusCode;
            public String sessionId;
        }

        /**
         * Nests entries as auth.types and adds auth only when there is at least one entry; a
         * JSONException is logged and whatever was put before it is returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json.put("Sessionid", sessionId);

                if (connectionStatusCode != 0) {
                    json.put("connectionStatusCode", connectionStatusCode);
                }
                json.put("method",method);
                JSONObject auth = new JSONObject();
                JSONArray types = new JSONArray();
                for (AuthEntry ae : entries) {
                    JSONObject entry = new JSONObject();
                    entry.put("method", ae.method);
                    entry.put("connectionStatusCode", ae.connectionStatusCode);
                    entry.put("sessionId", ae.sessionId);
                    types.put(entry);
                }
                if (types.length() > 0) auth.put("types", types);
                if (auth.length() > 0) json.put("auth", auth);
            } catch (JSONException je) {
                Logger.e("JsonMetaInfo", je.getMessage());
            }
            return json;
        }

        /**
         * Reads only known keys and ignores others; on malformed JSON or a wrongly typed value it
         * logs and returns what was read so far, and never returns null. For example
         * {"type":"x","auth":{"types":[]}} yields type x and no entries.
         */
        static public AuthInfo parseJson(String json) {
            AuthInfo info = new AuthInfo();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    switch (key) {
                        case "type":
                            info.type = jsonObj.getString(key);
                            break;
                        case "Sessionid":
                            info.sessionId = jsonObj.getString(key);
                            break;
                        case "connectionStatusCode":
                            info.connectionStatusCode = jsonObj.getInt(key);
                            break;
                        case "method":
                            info.method = jsonObj.getString(key);
                            break;
                        case "auth":
                            JSONObject auth = jsonObj.getJSONObject(key);
                            Iterator<String> iter2 = auth.keys();
                            while (iter2.hasNext()) {
                                String key2 = iter2.next();
                                if (key2.equals("types")) {
                                    JSONArray types = auth.getJSONArray("types");
                                    for (int i=0; i<types.length(); i++) {
                                        // Each types element must be an object with method,
                                        // connectionStatusCode and sessionId; a missing key throws
                                        // and ends parsing, keeping entries already added.
                                        JSONObject ae = (JSONObject)types.get(i);
                                        AuthEntry r = new AuthEntry();
                                        r.method = ae.getString("method");
                                        r.connectionStatusCode = ae.getInt("connectionStatusCode");
                                        r.sessionId = ae.getString("sessionId");
                                        info.entries.add(r);
                                    }
                                }
                            }
                            break;
                    }
                }
            } catch (JSONException je) {
                Logger.e("JsonMetaInfo", je.getMessage());
            }
            return info;
        }
    }


    /**
     * Converted to and from JSON with Gson; parseJson returns null for a null string.
     */
    public static class ActivationMetaDataInfo implements NonObfuscateable {
        ActivationMetaDataInfo(String portalUrl, String portalObj,
                               String scIdx, String pnIdx,
                               String scName, String pnName) {
        }

        static public ActivationMetaDataInfo parseJson(String json) {
            if (json == null) return null;
            Gson gson = new Gson();
            return gson.fromJson(json, ActivationMetaDataInfo.class);
        }

        /**
         * Its Gson output is parsed back into a JSONObject by activationInfoToJson to form the
         * activation block.
         */
        public String toJsonString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
}
