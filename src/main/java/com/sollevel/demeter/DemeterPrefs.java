/*
 * Persists usage-tracking state in one private SharedPreferences file: the session record, the
 * session ids, lists of cell and VPN usage records, the last cell and VPN record, an inactive
 * cellular rating, inactive speed records and a heartbeat timestamp. Lists are kept as JSON array
 * strings, and each append reads the stored list back, adds one entry, serialises the whole list
 * again and commits it. Readers return null or a default when a key is missing or its JSON cannot
 * be parsed. Every writer uses commit(), which writes synchronously, so the value is on disk when
 * the call returns.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.SessionRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
class DemeterPrefs {

    /**
     * All keys below are stored in this one preferences file, opened in private mode by every
     * method.
     */
    private static final String OM_PREF_NAME = "demeter_usage_pref";
    private static final String DEMETER_LOG_TAG = "OM.DemeterPrefs";
    private static final String SESSION_RECORD = "session_record";
    private static final String LAST_CELL_RECORD = "last_cell_record";
    private static final String CELL_RECORDS = "cell_records";
    private static final String VPN_RECORDS = "vpn_records";
    private static final String LAST_VPN_RECORD = "last_vpn_record";
    private static final String HEARTBEAT_CELL_USAGES_TIMESTAMP = "heartbeat_cell_usages_timestamp";
    private static final String INACTIVE_CELLULAR_RATING = "inactive_cellular_rating";
    private static final String INACTIVE_SPEED_RECORD = "inactive_speed_record";
    private static final String SESSION_ID = "session_Id";
    private static final String BASE_SESSION_ID = "base_session_Id";

    /**
     * Each clear method removes one key and commits at once. Afterwards the matching getter sees
     * its default; for example, getCellRecords then parses the default "[]".
     */
    static void clearCellRecords(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(CELL_RECORDS).commit();
    }

    /**
     * After this, getInactiveCellularRating returns -1 again.
     */
    static void clearInactiveCellularRating(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(INACTIVE_CELLULAR_RATING).commit();
    }

    static void clearInactiveSpeedRecords(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(INACTIVE_SPEED_RECORD).commit();
    }

    static void clearLastCellRecord(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(LAST_CELL_RECORD).commit();
    }

    static void clearLastVpnRecord(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(LAST_VPN_RECORD).commit();
    }

    /**
     * After both removals, getSessionId and getBaseSessionId return null.
     */
    static void clearSessionIds(Context context) {
        Editor editor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(SESSION_ID).commit();
        editor.remove(BASE_SESSION_ID).commit();
    }

    static void clearSessionRecord(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(SESSION_RECORD).commit();
    }

    static void clearVpnRecords(Context context) {
        context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit().remove(VPN_RECORDS).commit();
    }

    /**
     * Read-modify-write of the whole list: the stored records are parsed, the new one is added,
     * and all of them are written back. If the stored text fails to parse, getCellRecords returns
     * null, the list restarts with only the new record, and the old text is overwritten.
     */
    static void appendCellRecord(Context context, CellUsageRecord cell) {
        List<CellUsageRecord> cellUsages = getCellRecords(context);
        if (cellUsages == null) {
            cellUsages = new ArrayList<CellUsageRecord>();
        }
        cellUsages.add(cell);

        JSONArray cellUsagesArray = new JSONArray();
        for (CellUsageRecord aCellUsages : cellUsages) {
            JSONObject jCellUsage = aCellUsages.getJSONObject();
            // Records that serialise to null are skipped, so the stored array can hold fewer
            // entries than the in-memory list.
            if (jCellUsage == null) {
                continue;
            }
            cellUsagesArray.put(jCellUsage);
        }
        Editor configEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        configEditor.putString(CELL_RECORDS, cellUsagesArray.toString());
        configEditor.commit();
    }

    /**
     * Works the same way as appendCellRecord but has no null check on the serialised record. Note
     * that the record comes before the context here.
     */
    static void appendVpnRecord(VpnRecord vpn, Context context) {
        List<VpnRecord> vpnUsages = getVpnRecords(context);
        if (vpnUsages == null) {
            vpnUsages = new ArrayList<VpnRecord>();
        }
        vpnUsages.add(vpn);

        JSONArray vpnUsagesArray = new JSONArray();
        for (VpnRecord aVpnUsages : vpnUsages) {
            JSONObject jVpnUsage = aVpnUsages.getJSONObject();
            vpnUsagesArray.put(jVpnUsage);
        }
        Editor configEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        configEditor.putString(VPN_RECORDS, vpnUsagesArray.toString());
        configEditor.commit();
    }

    /**
     * Null when no ids have been saved, or after clearSessionIds.
     */
    static String getBaseSessionId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(BASE_SESSION_ID, null);
    }

    static List<CellUsageRecord> getCellRecords(Context context) {
        SharedPreferences settings = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        // The "[]" default makes a missing key parse as an empty array. Only malformed stored text
        // reaches the catch and yields null, which appendCellRecord treats as an empty list.
        String cellUsagesConfig = settings.getString(CELL_RECORDS, "[]");
        try {
            return CellUsageRecord.fromJson(new JSONArray(cellUsagesConfig));
        } catch (JSONException e) {
            ActivationLog.e(DEMETER_LOG_TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Return the last known cellular rating of an inactive cellular session
     * @param context
     * @return rating of last inactive session
     */
    static int getInactiveCellularRating (Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        // -1 means no rating has been saved, or it was cleared.
        return preferences.getInt(INACTIVE_CELLULAR_RATING, -1);
    }


    static CellUsageRecord getLastCellRecord(Context context) {
        SharedPreferences settings = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        String jString = settings.getString(LAST_CELL_RECORD, null);
        // Null or empty text means there is no record; otherwise parsing is left to
        // CellUsageRecord.fromJson.
        if (StringUtils.isNullOrEmpty(jString)) {
            return null;
        }
        return CellUsageRecord.fromJson(jString);
    }

    static VpnRecord getLastVpnRecord(Context context) {
        SharedPreferences settings = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        String jString = settings.getString(LAST_VPN_RECORD, null);
        if (!StringUtils.isNullOrEmpty(jString)) {
            return VpnRecord.fromJson(jString);
        }
        return null;
    }

    static SessionRecord loadSessionRecord(Context context, List<CellUsageRecord> cellUsages,
                                           List<VpnRecord> vpnUsages) {
        SharedPreferences settings = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        String jString = settings.getString(SESSION_RECORD, null);
        // The cell and VPN lists are passed through to SessionRecord.fromJson. Any exception
        // during parsing is logged and returns null, the same result as a missing key.
        if (!StringUtils.isNullOrEmpty(jString)) {
            try {
                return SessionRecord.fromJson(new JSONObject(jString), cellUsages, vpnUsages);
            } catch (Exception e) {
                ActivationLog.e(DEMETER_LOG_TAG, e.getMessage());
                return null;
            }
        }
        return null;
    }

    static String getSessionId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SESSION_ID, null);
    }

    static long getHeartbeatTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        // 0 means no heartbeat timestamp has been saved yet.
        return preferences.getLong(HEARTBEAT_CELL_USAGES_TIMESTAMP, 0);
    }

    static List<SpeedRecord> getInactiveSpeedRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        // Same "[]" default and null-on-parse-failure rule as getCellRecords.
        String speedRecords = prefs.getString(INACTIVE_SPEED_RECORD, "[]");
        try {
            return SpeedRecord.fromJson(new JSONArray(speedRecords));
        } catch (JSONException e) {
            ActivationLog.e(DEMETER_LOG_TAG, e.getMessage());
        }
        return null;
    }

    static List<VpnRecord> getVpnRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE);
        String vpnUsagesConfig = prefs.getString(VPN_RECORDS, "[]");
        try {
            return VpnRecord.fromJson(new JSONArray(vpnUsagesConfig));
        } catch (JSONException e) {
            ActivationLog.e(DEMETER_LOG_TAG, e.getMessage());
            return null;
        }
    }

    static void saveHeartbeatTimestamp(Context context, long timestamp) {
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putLong(HEARTBEAT_CELL_USAGES_TIMESTAMP, timestamp);
        prefsEditor.commit();
    }

    static void saveInactiveCellularRating(Context context, int rating) {
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt(INACTIVE_CELLULAR_RATING, rating);
        prefsEditor.commit();
    }

    static void saveInactiveSpeedRecords(Context context, List<SpeedRecord> speedRecords) {
        // A null list leaves the stored value as it was, while an empty list stores "[]".
        if (speedRecords == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (SpeedRecord aSpeedRecord : speedRecords) {
            JSONObject jSpeedRecord = aSpeedRecord.getJSONObject();
            if (jSpeedRecord == null) {
                continue;
            }
            jsonArray.put(jSpeedRecord);
        }
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(INACTIVE_SPEED_RECORD, jsonArray.toString());
        prefsEditor.commit();
    }

    static void saveLastCellRecord(Context context, CellUsageRecord lastCellRecord) {
        // Nothing is written for a null record or one that serialises to null, so the previously
        // saved last record remains.
        if (lastCellRecord != null) {
            JSONObject jsonObject = lastCellRecord.getJSONObject();
            if (jsonObject != null) {
                Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
                prefsEditor.putString(LAST_CELL_RECORD, jsonObject.toString());
                prefsEditor.commit();
            }
        }
    }

    static void saveLastVpnRecord(VpnRecord vpn, Context context) {
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        // Unlike saveLastCellRecord, there is no null check: vpn must be non-null and must
        // serialise to a JSONObject.
        prefsEditor.putString(LAST_VPN_RECORD, vpn.getJSONObject().toString());
        prefsEditor.commit();
    }

    /**
     * Both ids go into a single commit, so they are stored together.
     */
    static void saveSessionIds(Context context, String sessionId, String baseId) {
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(BASE_SESSION_ID, baseId);
        prefsEditor.putString(SESSION_ID, sessionId);
        prefsEditor.commit();
    }

    static void saveSessionRecord(Context context, SessionRecord session) {
        Editor prefsEditor = context.getSharedPreferences(OM_PREF_NAME, Context.MODE_PRIVATE).edit();
        // session must be non-null; its JSON text is what loadSessionRecord later parses back.
        prefsEditor.putString(SESSION_RECORD, session.getJSONObject().toString());
        prefsEditor.commit();
    }

}
