package com.sollevel.auth.fhis2.html;

import android.content.Context;

import com.sollevel.data.UserPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values that fill a portal's fields, by placeholder type: the user's saved e-mail, user name
 * and password.
 */
public class PlaceholderValues {
    public static final String USER_NAME = "un";
    public static final String PASSWORD = "pwd";
    public static final String EMAIL = "email";

    /**
     * ConcurrentHashMap takes no null keys or values, hence the null checks in get and set.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    /** Starts a run with the user's saved credentials. */
    public static void init(Context context) {
        // Cleared first, so a credential that is now null does not keep its value from the last
        // run.
        values.clear();
        UserPreferences prefs = UserPreferences.getInstance(context);
        set(EMAIL, prefs.getEmail());
        set(USER_NAME, prefs.getUserName());
        set(PASSWORD, prefs.getPassword());
    }

    /** The value for the type, "" when there is none. */
    public static String get(String type) {
        String value = type != null ? values.get(type) : null;
        return value != null ? value : "";
    }

    private static void set(String type, String value) {
        if (value != null) {
            values.put(type, value);
        }
    }
}
