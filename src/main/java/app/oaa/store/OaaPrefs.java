/*
 * Persists the two JSON strings handled by OaaJsonParser in the private "oaa_pref" preferences
 * file. These are the session request record and the network start-time map. The record defaults
 * to "", which parseJson treats as an empty object. The start data defaults to "{}" because the
 * start-time methods parse with new JSONObject directly, which rejects empty text.
 */
package app.oaa.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.data.UserPreferences;

public class OaaPrefs {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("oaa_pref", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, unlike the apply used by the setters, so the cleared state is
     * on disk when this returns.
     */
    public static void clearOAAPrefs(Context context) {
        SharedPreferences sp = getPrefs(context);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
        }
    }

    public static String getRecord(Context context) {
        return getPrefs(context).getString("oaa_record", "");
    }

    public static String getSessionStartData(Context context) {
        return getPrefs(context).getString("oaa_session_start", "{}");
    }

    /**
     * Skips the write and returns false unless credentials are auto-assigned or password
     * remembering is on. True only means the write was queued by apply, not that it reached disk.
     */
    public static boolean setRecord(Context context, String record) {
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        if (!userPreferences.isAutoAssignedCredentials() && !userPreferences.getRememberpwd()) {
            return false;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("oaa_record", record);
        editor.apply();
        return true;
    }

    public static void setSessionStartData(Context context, String record) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("oaa_session_start", record);
        editor.apply();
    }
}
