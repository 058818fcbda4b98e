/*
 * Appends timestamped messages, one JSON object per line, to deviceEventLog.json in the app's
 * private LOG directory, and keeps at most one rotated backup. createInstance must run first,
 * because writeEntry reads the static context and dateFormat. log joins its arguments through
 * Logger, and being synchronized it lets only one write run at a time.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceEventLog {

    /**
     * Rotation threshold in bytes is 100 × 1024 = 102400, and a file must exceed it, not merely
     * reach it.
     */
    private final static long LOG_SIZE_LIMIT = 100L * 1024L;

    private static SimpleDateFormat dateFormat = null;
    private static Context context = null;

    private static void writeEntry(String message) {
        String deviceEventLogFileName = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "deviceEventLog.json";
        
        // rotate the history log if the current is getting too big
        File currentHistoryFile = new File(deviceEventLogFileName);
        // Once the file exceeds the limit, any old backup is replaced by the current file.
        // renameTo leaves this File object's path unchanged, so the append below starts a fresh
        // file under the original name.
        if (currentHistoryFile.exists() && currentHistoryFile.length() > LOG_SIZE_LIMIT) {
            // find or create backup file
            File backup = new File(deviceEventLogFileName + ".old");
            if (backup.exists()) {
                backup.delete();
            }
            
            // rotate the current log file
            currentHistoryFile.renameTo(backup);
        }

        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(currentHistoryFile, true));

            JSONObject json = new JSONObject();
            // Each line looks like {"d":"<timestamp>","c":"<message>"}, and any failure is logged,
            // not thrown.
            json.put("d", dateFormat.format(new Date()));
            json.put("c", message);
            out.println(json.toString());
            out.flush();
        } catch(Exception ex) {
            Logger.e("OM.DeviceEventLog", ex.getMessage());
        } finally {
            if (out != null)
                out.close();
        }
    }

    public static void createInstance(Context context) {
        DeviceEventLog.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    }

    public static synchronized void log(Object... params) {
        writeEntry(Logger.getConcatenatedString(params));
    }
}
