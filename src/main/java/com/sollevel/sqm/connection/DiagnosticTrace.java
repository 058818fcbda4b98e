package com.sollevel.sqm.connection;

import android.util.Base64;
import android.util.Pair;

import com.sollevel.util.Logger;
import com.sollevel.util.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the diagnostic trace for a connection or connection attempt. It holds link, IP, authentication,
 * AmION and error traces, serialized as compressed, base64 encoded JSON with a maximum size of 4000 characters.
 */

class DiagnosticTrace
{
    // Tag for the logs.
    private final String tag = DiagnosticTrace.class.getSimpleName();

    /**
     * Newest traces are added at the front, so iteration visits them from newest to oldest.
     */
    private LinkedList<Pair<String,JSONObject>> traces = new LinkedList<Pair<String,JSONObject>>();

    /**
     * Gets a trace by name of the specified type.
     * @param name Name of the trace.
     * @return Trace object.
     */
    private JSONObject getTrace(String name) {
        JSONObject target = null;
        // The loop does not stop at the first match, so the last match (the oldest entry with this
        // name) is returned.
        for(Pair<String,JSONObject> pair : traces) {
            if(name.compareTo(pair.first)==0)
                target = pair.second;
        }
        // Returns null when no trace with this name exists; callers depend on that to create or
        // skip.
        return target;
    }

    /**
     * Puts a trace for AmION.
     * @param preauth True to put Pre Auth AmION, false to put Post Auth.
     * @param amionUrl URL of the AmION.
     * @param userAgent User agent sent with amionUrl.
     * @param response Response received.
     * @param responseCode HTTP response status code.
     * @param proxySet True if a proxy is set.
     */
    private void putAmionTrace(boolean preauth, String amionUrl, String userAgent, String response,
                               int responseCode, boolean proxySet) {
        String key = preauth ? "AmION" : "PostAuthAmION";
        JSONObject postAmion = new JSONObject();
        // Each call adds a new entry, even if one with the same key exists. toString keeps only
        // the newest entry per key.
        traces.addFirst(new Pair<String,JSONObject>(key, postAmion));
        try {
            postAmion.put("URL", amionUrl);
            postAmion.put("UA", userAgent);
            postAmion.put("Resp", response);
            postAmion.put("Stat", responseCode);
            postAmion.put("Proxy", proxySet);

        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    /**
     * Adds an element in array for an authentication attempt by type.
     * @param typeKey Key of the attempts array in the auth trace.
     * @param url URL to try.
     * @param response Response received.
     */
    private void addAuthAttempt(String typeKey, String url, String response) {
        // Attempts are recorded only after addAuthTrace has created the auth trace; before that
        // they are silently dropped.
        JSONObject traceAuth = getTrace("Auth"); // Full JSON of the auth trace
        if (traceAuth == null)
            return;
        try {
            JSONObject authAttempt = new JSONObject(); // {"A":{....}}
            authAttempt.put("URL", url);
            authAttempt.put("Resp", response);

            JSONObject parent = new JSONObject();
            parent.put("A", authAttempt);
            // getJSONArray throws JSONException if typeKey is not an array that addAuthTrace
            // created; the exception is logged and the attempt is lost.
            traceAuth.getJSONArray(typeKey).put(parent);
        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    /**
     * Clears all traces.
     */
    void clearTraces() {
        Logger.info("SQMDiag", "Diagnostic traces cleared.");
        traces.clear();
    }

    void addLinkTrace(String ssid, int signal, String security, String bssid)
    {
        JSONObject traceLink = new JSONObject();
        try {
            traceLink.put("SSID", ssid);
            // Putting the same key twice just overwrites it with the same value.
            traceLink.put("SSID", ssid);
            traceLink.put("Sig", signal);
            traceLink.put("Sec", security);
            traceLink.put("apmac", bssid);
            // The pair is added only if every put succeeded, so a failed put leaves no partial
            // link trace.
            traces.addFirst(new Pair<String, JSONObject>("Link", traceLink));
        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    void addLoginPoll(String url, String response)
    {
        addAuthAttempt("LoginPoll", url, response);
    }

    void addAuthTrace(String profile, String provisioning, String userAgent)
    {
        // Reuses an existing auth trace, so repeated calls reset its fields instead of adding more
        // entries.
        JSONObject authTrace = getTrace("Auth");
        if(authTrace == null) {
            authTrace = new JSONObject();
            traces.addFirst(new Pair<String,JSONObject>("Auth", authTrace));
        }
        try {
            authTrace.put("P", profile);
            authTrace.put("Dir", provisioning);
            authTrace.put("UA", userAgent);
            // The attempt arrays are replaced with empty ones, which discards earlier LoginPoll
            // attempts.
            authTrace.put("Dis", new JSONArray());
            authTrace.put("LoginPoll", new JSONArray());
        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    void addPostAuthAmion(String amionUrl, String userAgent, String response, int responseCode, boolean proxySet)
    {
        putAmionTrace(false, amionUrl, userAgent, response, responseCode, proxySet);
    }

    void addIpTrace(String nic, String dns, String dhcp, String gw)
    {
        JSONObject traceIp = new JSONObject();
        try {
            traceIp.put("NIC", nic);
            traceIp.put("DNS", dns);
            traceIp.put("DHCP", dhcp);
            traceIp.put("GW", gw);
            traces.addFirst(new Pair<String, JSONObject>("IP", traceIp));
        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    /**
     * It will add error a diagnostic trace.
     * @param errorCode
     * @param errorDescription
     */
    public void addErrorTrace(String errorCode, String errorDescription){

        Logger.info("SQMDiag", "Adding errror trace"+errorCode + " Det: "+errorDescription);

        // Only one error entry is kept. A later call overwrites Code and Details, so only the last
        // error survives.
        JSONObject errorTraceObj = getTrace("Error");
        if (errorTraceObj==null){
            //It is first call for adding error in this current diagnostic
            // trace so create new entry in Diagnostic trace.
            errorTraceObj = new JSONObject();
            traces.addFirst(new Pair<String,JSONObject>("Error", errorTraceObj));
        }

        try {
            errorTraceObj.put("Code",errorCode);
            errorTraceObj.put("Details", errorDescription);
        } catch (JSONException ex) {
            Logger.error(tag, ex.getMessage());
        }
    }

    void addAmion(String amionUrl, String userAgent, String response, int responseCode, boolean proxySet)
    {
        putAmionTrace(true, amionUrl, userAgent, response, responseCode, proxySet);
    }

    /**
     * Checks if some error was logged in this diagnostics trace.
     * @return True if at least one error was logged, false otherwise.
     */
    boolean hasError() {
        return (getTrace("Error") != null);
    }

    /**
     * Converts traces into a compressed, Base64-encoded string. The maximum length is 4000 characters.
     * @return Base64-encoded string of built traces or empty string.
     */
@Override  
    public String toString()
    {
        if(hasError()) Logger.info("SQMDiag", "has error");
        JSONObject main = new JSONObject(); // For the top-level element trace.
        try {
            JSONObject traceobj = new JSONObject();
            main.put("Trace", traceobj);
            for (Pair<String,JSONObject> pair : traces) {
                // Traces are visited newest first, so the first pair with a given name wins and
                // older duplicates are skipped.
                if(traceobj.isNull(pair.first))
                    traceobj.put(pair.first, pair.second);
            }


        } catch(JSONException ex) {
            Logger.error(tag, ex.getMessage());
            return "";
        }

        String zipContent = Base64.encodeToString(ZipUtil.compress(main.toString()),
                                                  Base64.NO_WRAP);
        // Blobs of 4000 characters or more are dropped completely instead of being truncated, and
        // the result is "".
        if(zipContent.length() < 4000)
            return zipContent;
        else {
            Logger.info(tag, "Discarding Diagnostis stack as the length of blob is greater than 4000 bytes.");
            return "";
        }
    }
}
