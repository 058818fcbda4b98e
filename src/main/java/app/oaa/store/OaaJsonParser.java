/*
 * Keeps two JSON stores as text. One is a session request record, keyed by session ID. The other
 * is a flat map from network ID to a start time in milliseconds. Each public method except
 * getInstance parses the text it is given, reads or changes it, and returns new text or a value;
 * nothing is cached between calls, so callers must persist each returned string before the next
 * change. A session entry is a Gson-serialized SessionData that can hold an auth request section,
 * a session stop section or both. Usernames in those sections are hex-encoded on write and decoded
 * on read.
 */
package app.oaa.store;

import android.util.Log;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OaaJsonParser {

    /**
     * Lazily created single instance, guarded by the class lock in getInstance.
     */
    private static OaaJsonParser instance = null;

    private OaaJsonParser() {

    }

    /**
     * Null or empty text becomes an empty object, so the first write starts a fresh record.
     * Malformed non-empty text throws JSONException, which every caller catches.
     */
    private JSONObject parseJson(String text) throws JSONException {
        if (text == null || text.isEmpty()) {
            return new JSONObject();
        } else {
            JSONObject json = new JSONObject(text);
            return json;
        }
    }

    /**
     * Synchronized so two threads calling at once, such as the background trim thread in OaaUtils,
     * cannot each create an instance.
     */
    public static synchronized OaaJsonParser getInstance() {
        if (instance == null) {
            instance = new OaaJsonParser();
        }
        return instance;
    }


    /**
     * Returns the updated record with auth params stored under the session, or null on a JSON
     * error. For an existing session only the "authrequestparams" key is replaced; its dialer ID,
     * counter and creation time stay as they were. Otherwise a new SessionData is built with the
     * current time.
     */
    public String addAuthRequestParams(String existingParamObj, String sessionID, AuthRequestParams authRequestParams, String dialerID, String dialerCounter) {
        try {
            // The username is hex-encoded on the caller's object before branching, so both paths
            // store the encoded form and the caller's object keeps it afterwards. getSessionData
            // reverses this with hexToAscii.
            String ascii = authRequestParams.getUsername();
            String hex = StringUtils.asciiToHex(ascii);
            authRequestParams.setUsername(hex);

            Gson gson = new Gson();
            JSONObject reqsParamsObj = parseJson(existingParamObj);
            if (reqsParamsObj.has(sessionID)) {
                // The key is written by hand here, while the new-session branch gets its keys from
                // Gson, so both must name the same field for getSessionData to read the section
                // back.
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionID);
                JSONObject authReqParams = new JSONObject(gson.toJson(authRequestParams));
                sessionObj.put("authrequestparams", authReqParams);
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionID);
                sessionData.setDialerId(dialerID);
                sessionData.setDialerCounter(dialerCounter);
                // This creation time is what checkRecordSizeAndUpdate compares to find the oldest
                // session to evict.
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setAuthRequestParams(authRequestParams);

                JSONObject sessionObj = new JSONObject(gson.toJson(sessionData));
                reqsParamsObj.put(sessionID, sessionObj);
            }
            return reqsParamsObj.toString();
        } catch (JSONException e) {
            String error = "Failed to add Auth Request Params : " + e.getMessage();
        }
        return null;
    }

    /**
     * Same flow as addAuthRequestParams, but it fills the "sessionstoprequestparams" section.
     */
    public String addSessionStopRequestParams(String existingParamObj, String sessionID, SessionStopRequestParams sstopRequestParams, String dialerID, String dialerCounter) {
        try {
            String ascii = sstopRequestParams.getUsername();
            String hex = StringUtils.asciiToHex(ascii);
            sstopRequestParams.setUsername(hex);

            Gson gson = new Gson();
            JSONObject reqsParamsObj = parseJson(existingParamObj);
            if (reqsParamsObj.has(sessionID)) {
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionID);
                JSONObject sstopReqParams = new JSONObject(gson.toJson(sstopRequestParams));
                sessionObj.put("sessionstoprequestparams", sstopReqParams);
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionID);
                sessionData.setDialerId(dialerID);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setSessionStopRequestParams(sstopRequestParams);
                JSONObject sessionObj = new JSONObject(gson.toJson(sessionData));
                reqsParamsObj.put(sessionID, sessionObj);
            }
            return reqsParamsObj.toString();
        } catch (JSONException e) {
            String error = "Failed to add Session Stop Request Params : " + e.getMessage();
        }
        return null;
    }

    /**
     * Puts netId, replacing any earlier time for it. On any failure, including malformed text, it
     * returns the input unchanged, so the result can always be stored.
     */
    public String addStartTime(String jsonCBack, String netId, long startTimeInMs) {
        try {
            JSONObject reqsCallbackObj = new JSONObject(jsonCBack);
            reqsCallbackObj.put(netId, startTimeInMs);
            return reqsCallbackObj.toString();
        } catch (Exception e) {
            String error = "Failed to add start time : " + e.getMessage();
            return jsonCBack;
        }
    }

    /**
     * Once there are more than 50 sessions, removes the single one with the smallest
     * "timecreatedinms" and returns the trimmed record. It returns null when nothing was removed.
     * With 51 sessions created at 1000, 2000, … ms, the one at 1000 goes and 50 remain; with 53,
     * only one goes per call, leaving 52. Empty text fails here, since it is not routed through
     * parseJson, and gives null.
     */
    public String checkRecordSizeAndUpdate(String existingParamObj) {
        try {
            JSONObject reqsParamsObj = new JSONObject(existingParamObj);
            if (reqsParamsObj.length() > 50) {
                // Starting at the current time means only entries created before now can be
                // chosen. Entries without a creation time are skipped.
                long smallest = System.currentTimeMillis();
                String keyToRemove = null;
                for (Iterator<String> iter = reqsParamsObj.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // A value that is not an object makes getJSONObject throw, which ends the scan
                    // and returns null.
                    JSONObject sessionObj = reqsParamsObj.getJSONObject(key);
                    if (sessionObj.has("timecreatedinms")) {
                        long timeCreatedInMs = sessionObj.getLong("timecreatedinms");
                        if (timeCreatedInMs < smallest) {
                            smallest = timeCreatedInMs;
                            keyToRemove = key;
                        }
                    }
                }
                if (keyToRemove != null) {
                    reqsParamsObj.remove(keyToRemove);
                    Log.i("SMC.OAAJsonParser", "Removed old session from preference : " + keyToRemove);
                    return reqsParamsObj.toString();
                }
            }
            return null;
        } catch (Exception e) {
            String error = "Failed to remove old session from json : " + e.getMessage();
            return null;
        }
    }

    /**
     * Returns an iterator over the session IDs. It is empty for null or empty input and null for
     * malformed JSON.
     */
    public Iterator<String> getPendingSessionIds(String reqParams) {
        Iterator<String> iterator = null;
        try {
            iterator = parseJson(reqParams).keys();
        } catch (JSONException e) {
            String error = "Failed to get session ids : " + e.getMessage();
        }
        return iterator;
    }

    /**
     * Returns null when the session is absent or on any error. Otherwise it deserializes the entry
     * with Gson and decodes the hex username back to ASCII in whichever sections are present.
     */
    public SessionData getSessionData(String reqParams, String sessionID) {

        SessionData sessionData = null;
        try {
            JSONObject reqsParamsObj = parseJson(reqParams);
            if (reqsParamsObj.has(sessionID)) {
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionID);
                sessionData = new Gson().fromJson(sessionObj.toString(), SessionData.class);

                if(sessionData.getAuthRequestParams()!=null)
                {
                    String username = sessionData.getAuthRequestParams().getUsername();
                    username = StringUtils.hexToAscii(username);
                    sessionData.getAuthRequestParams().setUsername(username);
                }

                if(sessionData.getSessionStopRequestParams()!=null)
                {
                    String username = sessionData.getSessionStopRequestParams().getUsername();
                    username = StringUtils.hexToAscii(username);
                    sessionData.getSessionStopRequestParams().setUsername(username);
                }
            }
        } catch (Exception e) {
            String error = "Failed to get session data : " + e.getMessage();
            return null;
        }
        return sessionData;
    }

    /**
     * -1 stands for both "no entry for netId" and "text could not be parsed".
     */
    public long getStartTime(String jsonCBack, String netId) {
        long startTime = -1;
        try {
            JSONObject reqsCallbackObj = new JSONObject(jsonCBack);
            if (reqsCallbackObj.has(netId)) {
                startTime = reqsCallbackObj.getLong(netId);
            }
        } catch (Exception e) {
            String error = "Failed to get start time : " + e.getMessage();
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * True only when the session exists and has an auth section. Malformed input gives false.
     */
    public boolean hasSessionAuthRecord(String reqParams, String sessionId) {
        boolean hasRecord = false;
        try {
            JSONObject reqsParamsObj = parseJson(reqParams);
            if (reqsParamsObj.has(sessionId)) {
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionId);
                hasRecord = sessionObj.has("authrequestparams");
            }
        } catch (Exception e) {
            String error = "Failed check session record : " + e.getMessage();
        }
        return hasRecord;
    }

    /**
     * Drops the auth section; if the session has no stop section, the whole entry is removed so no
     * empty session remains. Null means either the session was not found or a JSON error occurred.
     */
    public String removeAuthRequestParams(String existingParamObj, String sessionID) {
        try {
            JSONObject reqsParamsObj = parseJson(existingParamObj);
            if (reqsParamsObj.has(sessionID)) {
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionID);
                if (sessionObj.has("sessionstoprequestparams"))
                sessionObj.remove("authrequestparams");
                else
                    reqsParamsObj.remove(sessionID);
                return reqsParamsObj.toString();
            }
        } catch (JSONException e) {
            String error = "Failed to remove Auth Request Params : " + e.getMessage();
        }
        return null;
    }

    /**
     * Mirror of removeAuthRequestParams. The whole session goes when no auth section is left.
     */
    public String removeSessionStopRequestParams(String existingParamObj, String sessionID) {
        try {
            JSONObject reqsParamsObj = parseJson(existingParamObj);
            if (reqsParamsObj.has(sessionID)) {
                JSONObject sessionObj = reqsParamsObj.getJSONObject(sessionID);
                if (sessionObj.has("authrequestparams"))
                    sessionObj.remove("sessionstoprequestparams");
                else
                    reqsParamsObj.remove(sessionID);
                return reqsParamsObj.toString();
            }
        } catch (JSONException e) {
            String error = "Failed to remove Session Stop Request Params : " + e.getMessage();
        }
        return null;
    }

    /**
     * A missing netId still returns the re-serialized object. On failure the input is returned
     * unchanged, as in addStartTime.
     */
    public String removeStartTime(String jsonCBack, String netId) {
        try {
            JSONObject reqsCallbackObj = new JSONObject(jsonCBack);
            if (reqsCallbackObj.has(netId)) {
                reqsCallbackObj.remove(netId);
            }
            return reqsCallbackObj.toString();
        } catch (Exception e) {
            String error = "Failed to get start time : " + e.getMessage();
            return jsonCBack;
        }
    }
}
