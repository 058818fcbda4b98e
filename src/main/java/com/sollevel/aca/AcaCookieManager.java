package com.sollevel.aca;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the session cookie of the last successful ACA reply (its "status" field): with persist
 * set it is written to the "aca_cookie_pref" preferences, so it outlives the process.
 */
public class AcaCookieManager {

    private static AcaCookieManager instance;

    private final SharedPreferences preferences;

    private AcaCookieManager(Context context) {
        preferences = context.getSharedPreferences("aca_cookie_pref", Context.MODE_PRIVATE);
    }

    public static synchronized AcaCookieManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // activity.
            instance = new AcaCookieManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void updateCookie(String newCookie, boolean persist) {
        if (persist) {
            // Without persist nothing is written; with it, apply saves in the background and
            // replaces the previous cookie.
            preferences.edit().putString("cookie", newCookie).apply();
        }
    }
}
