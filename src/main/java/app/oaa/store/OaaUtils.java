/*
 * Helpers around the session record: trimming it on a background thread, taking a two-character
 * prefix from a session ID, and sorting authentication methods into an open-access group and a
 * premium group.
 */
package app.oaa.store;

import android.content.Context;

import com.sollevel.auth.AuthRecord;
import com.sollevel.constants.EnumAuthenticationMethod;

public class OaaUtils {

    /**
     * Trims on a new thread and saves only when a session was actually evicted. setRecord may
     * still decline the write depending on user preferences.
     */
    public static void checkRecordSizeExceeded(final Context context, final String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                OaaJsonParser instance = OaaJsonParser.getInstance();
                String updatedJson = instance.checkRecordSizeAndUpdate(json);
                if (updatedJson != null)
                    OaaPrefs.setRecord(context, updatedJson);

            }
        }).start();
    }

    /**
     * A prefix is returned only for IDs longer than two characters: "AB123" gives "AB", while "AB"
     * itself gives null.
     */
    public static String getPrefixFromSessionId(String sessionId) {
        String netPrefix = null;
        if (sessionId != null && sessionId.length() > 2) {
            netPrefix = sessionId.substring(0, 2);
        }
        return netPrefix;
    }

    /**
     * True only for DS, FHIS and FHIS2. A null record or null method gives false.
     */
    public static boolean isOpenAccess(AuthRecord authRecord) {
        if (authRecord != null) {
            EnumAuthenticationMethod authMethod = authRecord.getAuthMethod();
            if (authMethod != null) {
                switch (authMethod) {
                    case DS:
                    case FHIS:
                    case FHIS2:
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * True only for the six listed methods; any other method or null gives false.
     */
    public static boolean isPremiumNetwork(EnumAuthenticationMethod authMethod) {
        if (authMethod != null) {
            switch (authMethod) {
                case GIS:
                case GC:
                case CG:
                case FLT1:
                case FLT2:
                case X8021:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
