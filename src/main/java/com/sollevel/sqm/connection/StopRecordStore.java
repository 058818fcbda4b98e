/*
 * All three helpers use the same preferences file and key, so at most one stop record is held at a
 * time. Saving overwrites it, loading returns null when none is saved, and clearing removes it.
 * Each write is committed synchronously before the method returns.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the pending SQM stop record in shared preferences.
 */
class StopRecordStore
{

    static void clearStopRecord(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        // When no preferences object is returned, the call silently does nothing.
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("stop_record");
            editor.commit();
        }
    }

    static void saveStopRecord(String stopRec, Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("stop_record", stopRec);
            editor.commit();
        }

    }

    static String loadStopRecord(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
        if(prefs != null)
            return prefs.getString("stop_record", null);

        return null;

    }

}
