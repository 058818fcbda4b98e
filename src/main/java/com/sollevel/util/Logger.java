/*
 * Writes every loggable message to logcat and, as one JSON object per line, to the current file of
 * a pair of rotating smart logs in the app's private LOG directory; an optional pair of
 * troubleshoot logs works the same way at half the size limit. createInstance must run first: it
 * stores the context that every later call uses, starts the JSON log helpers and picks the newer
 * file of each pair to append to. All the short and long level methods funnel into log or logTS,
 * which are synchronized on the class, so writes from different threads are serialized.
 * createTempLogFiles and createTempTSLogFiles rename the pairs to temp names and start fresh
 * files.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionManager;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.jsonlog.network.NetworkLog;

/**
 * Logging utilities.
 *
 */
public class Logger {

    /**
     * Set by createInstance; every method that calls getDir on it, such as the open and temp
     * methods, and setLogLevel, needs createInstance to have run first.
     */
    private static Context context;
    /**
     * isLoggable drops messages below this level. It is DEBUG by default, so VERBOSE stays off
     * until setLogLevel lowers it.
     */
    private static int logLevel = Log.DEBUG;
    /**
     * These names are public and not final; they are read whenever a file is opened or renamed, so
     * a change applies from the next such call.
     */
    public static String smartLogName1 = "smartlog1.json";
    public static String smartLogName2 = "smartlog2.json";
    public static String tempLogName1 = "temp_log1.json";
    public static String tempLogName2 = "temp_log2.json";
    public static String tempTsLogName1 = "temp_ts_log1.json";
    public static String tempTsLogName2 = "temp_ts_log2.json";
    public static String troubleshootName1 = "troubleshoot1.json";
    public static String troubleshootName2 = "troubleshoot2.json";
    /**
     * In each pair, file1 is the file being appended to and file2 is the previous one; rotation
     * swaps the two.
     */
    private static iPassFile smartLogFile1;
    private static iPassFile smartLogFile2;
    private static iPassFile troubleshootLogFile1;
    private static iPassFile troubleshootLogFile2;

    /**
     * Null until a file opens; until then log writes to logcat only and logTS writes nothing.
     */
    private static PrintWriter smartLogWriter;
    private static PrintWriter troubleshootLogWriter;
    /**
     * Counts lines written since start or since the last temp rename; rotation checks the file
     * size only when this reaches a multiple of 100.
     */
    private static int logWriteCount;
    private static SimpleDateFormat logDateFormat = new SimpleDateFormat("", Locale.US);
    static private int tsLogWriteCount = 0;

    private static TextToSpeech textToSpeech;


    /**
     * Get log level name
     * @param level int
     * @return logName
     */
    private static String getLevelName(int level) {
        // Levels other than 1, 2 and 3 get "?".
        String logName = "?";
        switch (level) {
            case 1:
                logName = "";
                break;
            case 2:
                logName = "";
                break;
            case 3:
                logName = "";
                break;
        }
        return logName;
    }

    private static JSONObject buildJsonEntry(int level, String tag, String msg, String transaction_Id, Date date, int validFlag) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", logDateFormat.format(date));
        // Example: pid 1234 on thread 7 named main with tag OM.Log gives the level character
        // followed by " [1234-7-main] OM.Log".
        String message = getLevelChar(level) + " ["
                + android.os.Process.myPid() + "-"
                + Thread.currentThread().getId() + "-"
                + Thread.currentThread().getName() + "]"
                + " " + tag;

        // Only flags 1, 2 and 3 add a level name; 0, the value the plain log path passes, adds
        // nothing.
        if (validFlag != 0) {
            if (validFlag == 1 ||
                validFlag == 3 ||
                validFlag == 2) {
                    json.put("", getLevelName(validFlag));
            }
        }
        json.put("", message);

        // A null or empty transaction id is left out of the entry.
        if(!StringUtils.isNullOrEmpty(transaction_Id)) {
            json.put("", transaction_Id);
        }
        json.put("", msg);
        return json;
    }

    private static void deleteOldLogs(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // The preference flag makes the legacy clean-up run once per install; commit writes the
        // flag before returning, so a crash after this point does not repeat the clean-up.
        if (!pref.getBoolean("old_logs_deleted", false)) { // Only run this once.
            final String dir = c.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
            deleteLogFile(dir + File.separator + "om1.txt");
            deleteLogFile(dir + File.separator + "om2.txt");
            deleteLogFile(dir + File.separator + "ds1.txt");
            deleteLogFile(dir + File.separator + "ds2.txt");
            deleteLogFile(dir + File.separator + "troubleshoot1.LOG");
            deleteLogFile(dir + File.separator + "troubleshoot2.LOG");
            deleteLogFile(dir + File.separator + "ConnectionInfo");
            deleteLogFile(dir + File.separator + "OMDiagnostic.xml");
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("old_logs_deleted", true);
            editor.commit();
        }
        // This part runs on every call, not just once: with storage permission, the Logs.zip and
        // OM.zip left in external storage are removed.
        if (PermissionManager.getInstance(c).hasStoragePermission()) {
            final String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                iPassFile zip = new iPassFile(dir + File.separator + "Logs.zip");
                zip.delete();

                iPassFile tsZip = new iPassFile(dir + File.separator + "OM.zip");
                tsZip.delete();
            } catch (Exception e) {
                Logger.e("OM.Log", e.getMessage());
            }
        }
    }

    /**
     * Rename log file
     * @param dir String
     * @param oldname old file name
     * @param newname new file name
     */
    private static void renameLogFile(String dir, String oldname, String newname) {
        File oldFile = new File(dir + File.separator + oldname);
        File tempFile = new File(dir + File.separator + newname);
        // A missing old file changes nothing; after renameTo, the old path is also deleted,
        // whether or not the rename succeeded.
        if (oldFile.exists()) {
            oldFile.renameTo(tempFile);
            oldFile.delete();
        }
    }

    private static char getLevelChar(int level) {
        if (level >= Log.VERBOSE && level <= Log.ERROR) {
            return "".charAt(level);
        } else {
            return '?';
        }
    }

    /**
     * Called after the names have been renamed away, so both paths are new; file1 is opened in
     * append mode, which creates it.
     */
    private static void openLogFiles() {
        String logFileDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();

        smartLogFile1 = new iPassFile(logFileDir + File.separator + smartLogName1);
        smartLogFile2 = new iPassFile(logFileDir + File.separator + smartLogName2);

        try {
            smartLogWriter = new PrintWriter(new FileWriter(smartLogFile1, true));
        } catch (IOException e) {
            Logger.e("OM.Log", e.getMessage());
        }
    }

    private static void initLogFiles(Context context) {
        File logFileDir = context.getDir("LOG", Context.MODE_PRIVATE);

        iPassFile tmpLogFile1 = new iPassFile(logFileDir + "/" + smartLogName1);
        iPassFile tmpLogFile2 = new iPassFile(logFileDir + "/" + smartLogName2);
        try {
            // lastModified is 0 for a missing file, so on a first run both values are 0 and file1
            // wins the >= test. Example: smartlog1 at 500 and smartlog2 at 900 make smartlog2 the
            // current file.
            if (tmpLogFile1.lastModified() >= tmpLogFile2.lastModified()) {
                // log file 1 is more recent
                smartLogFile1 = tmpLogFile1;
                smartLogFile2 = tmpLogFile2;
            } else {
                // log file 2 is more recent
                smartLogFile1 = tmpLogFile2;
                smartLogFile2 = tmpLogFile1;
            }
            // Appending keeps the lines from earlier runs; an exception here leaves the writer
            // null and file logging off.
            smartLogWriter = new PrintWriter(new java.io.FileWriter(smartLogFile1, true));
        } catch (Exception e) {
            String errorMessage = "Error opening log file " + e.getMessage();
        }

        try {
            // Runs after the writer opens and in its own try, so a failed clean-up does not stop
            // logging.
            deleteOldLogs(context);
        } catch (Exception e) {
            String errorMessage = "Error deleting old log files " + e.getMessage();
        }
    }

    private static void openTsLogFiles() {
        String logFileDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        troubleshootLogFile1 = new iPassFile(logFileDir + File.separator + troubleshootName1);
        troubleshootLogFile2 = new iPassFile(logFileDir + File.separator + troubleshootName2);

        try {
            troubleshootLogWriter = new PrintWriter(new FileWriter(troubleshootLogFile1, true));
        } catch (IOException e) {
            Logger.e("OM.Log", e.getMessage());
        }
    }

    private static void initTsLogFiles(Context context) {
        File logFileDir = context.getDir("LOG", Context.MODE_PRIVATE);
        iPassFile tmpTSLogFile1 = new iPassFile(logFileDir + "/" + troubleshootName1);
        iPassFile tmpTSLogFile2 = new iPassFile(logFileDir + "/" + troubleshootName2);
        try {
            // The same newest-first choice as for the smart logs, applied to the troubleshoot
            // pair.
            if (tmpTSLogFile1.lastModified() >= tmpTSLogFile2.lastModified()) {
                // log file 1 is more recent
                troubleshootLogFile1 = tmpTSLogFile1;
                troubleshootLogFile2 = tmpTSLogFile2;
            } else {
                // log file 2 is more recent
                troubleshootLogFile1 = tmpTSLogFile2;
                troubleshootLogFile2 = tmpTSLogFile1;
            }
            troubleshootLogWriter = new PrintWriter(new java.io.FileWriter(troubleshootLogFile1, true));
        } catch (Exception e) {
            Logger.e("OM.Log", "Error opening troubleshoot log file " + e.getMessage());
        }
    }

    public static void createInstance(Context context, boolean needTsLogs) {
        Logger.context = context;
        ConnectionLog.createInstance(context);
        ActivationLog.createInstance(context);
        NetworkLog.createInstance(context);
        DeviceEventLog.createInstance(context);
        initLogFiles(context);
        // Without needTsLogs the troubleshoot writer stays null until createTempTSLogFiles opens
        // it, so logTS writes nothing to file until then.
        if (needTsLogs) {
            initTsLogFiles(context);
        }
    }

    public static synchronized void createTempLogFiles() {
        // Flushing first puts the buffered lines into the file that is about to be renamed.
        flush();
        final String logFileDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        renameLogFile(logFileDir, smartLogName1, tempLogName1);
        renameLogFile(logFileDir, smartLogName2, tempLogName2);
        // The counter restarts with the new files, so the next size check comes after 100 fresh
        // lines.
        logWriteCount = 0;
        openLogFiles();
    }

    public static void createTempTSLogFiles() {
        flushTS();
        final String logFileDir = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        renameLogFile(logFileDir, troubleshootName1, tempTsLogName1);
        renameLogFile(logFileDir, troubleshootName2, tempTsLogName2);
        tsLogWriteCount = 0;
        openTsLogFiles();
    }

    private static synchronized void rotateLogFile() throws IOException {
        if (++logWriteCount % 100 == 0) {
            smartLogWriter.flush();

            if (smartLogFile1.length() > 2000000L) {
                iPassFile tmpLogFile;
                smartLogWriter.close();
                tmpLogFile = smartLogFile1;
                smartLogFile1 = smartLogFile2;
                smartLogFile2 = tmpLogFile;
                // false truncates, so the older file's content is dropped when it becomes current
                // again; at most two files of about 2 MB remain.
                smartLogWriter = new PrintWriter(new FileWriter(smartLogFile1, false));
            }
        }
    }

    public static void d(String TAG, Object... msg) {
        log(Log.DEBUG, TAG, "", msg);
    }

    /**
     * Failures are logged, not thrown, so callers need no try.
     */
    public static void deleteLogFile(String path) {
        iPassFile file;
        try {
            file = new iPassFile(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Logger.e("OM.Log", e.getMessage());
        }
    }

    /**
     * Rotate troubleshoot logs.
     * @throws IOException
     */
    private static void rotateTsLogFile() throws IOException {
        iPassFile tempFile;
        // The same scheme as rotateLogFile with a 1,000,000-byte limit; this method is not
        // synchronized itself and is only called from the synchronized logTS.
        if (++tsLogWriteCount % 100 == 0) {
            troubleshootLogWriter.flush();
            if (troubleshootLogFile1.length() > 1000000L) {
                troubleshootLogWriter.close();
                tempFile = troubleshootLogFile1;
                troubleshootLogFile1 = troubleshootLogFile2;
                troubleshootLogFile2 = tempFile;
                troubleshootLogWriter = new PrintWriter(new FileWriter(troubleshootLogFile1, false));
            }
        }
    }

    /**
     * Logs error with tag and message
     * @param TAG String
     * @param msg Object
     */
    public static void e(String TAG, Object... msg) {
        log(Log.ERROR, TAG, "", msg);
    }

    public static void flush() {
        if (smartLogWriter != null) {
            smartLogWriter.flush();
        }
    }
    public static void flushTS() {
        if (troubleshootLogWriter != null) {
            troubleshootLogWriter.flush();
        }
    }

    /**
     * Each argument is followed by a space, and a null shows as "<null>". Example: ("a", null, 3)
     * gives "a <null> 3 ", and a null array gives "<null> ".
     */
    public static String getConcatenatedString(Object... args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object obj : args) {
                if (obj != null) {
                    sb.append(obj);
                } else {
                    sb.append("<null>");
                }
                sb.append(" ");
            }
        } else {
            sb.append("<null>");
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Get log level
     * @return int
     */
    public static int getLogLevel() {
        return logLevel;
    }

    public static String getStackTraceString(Exception e) {
        return Log.getStackTraceString(e);
    }

    public static void i(int validFlag, String TAG, Object... msg) {
        // CoreUtil filters the joined text using the flag, and the same flag reaches
        // buildJsonEntry, where it adds a level name.
        String message = CoreUtil.getLogFilteredString(getConcatenatedString(msg), validFlag);
        log(Log.INFO, TAG, "", message, validFlag);
    }

    public static void i(String TAG, Object... msg) {
        log(Log.INFO, TAG, "", msg);
    }

    public static boolean isLoggable(int level) {
        // Example: with the level at DEBUG (3), INFO (4) passes and VERBOSE (2) fails; a level of
        // 8 on either side always fails, so setting 8 turns logging off.
        return level >= Logger.logLevel && level != 8 && logLevel != 8;
    }

    public static synchronized void log(int level, String tag, String transaction_id, String msg, int validFlag) {
        try {
            if (!isLoggable(level)) {
                return;
            }
            // Use "" to ensure that log string is never null
            msg = (msg == null) ? "" : msg;

            // Logcat gets every loggable message, even when no file is open.
            Log.println(level, tag, msg);

            if (smartLogWriter != null) {
                JSONObject json = buildJsonEntry(level, tag, msg, transaction_id, new Date(), validFlag);
                smartLogWriter.println(json);
                // Rotation runs after the line is written, so the line that crosses the limit
                // stays in the old file.
                rotateLogFile();
            } else {
                Log.println(level, "", "File handle is null");
            }
        } catch (Exception e) {
            // Any failure, including one during rotation, is reported to logcat and swallowed, so
            // a logging call never throws to its caller.
            Log.println(level, "", tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
        }
    }

    public static synchronized void log(int level, String tag, String transaction_id, Object... msg) {
        // Checking before joining means dropped messages cost no string building; the callee
        // checks again.
        if (!isLoggable(level)) {
            return;
        }
        String message = getConcatenatedString(msg);

        log(level, tag, transaction_id, message, 0);
    }

    public static void logEx(int level, String tag, Object... msg) {
        // The single joined string passes through the varargs overload and is joined again,
        // gaining a second trailing space: ("a", "b") ends up as "a b  ".
        log(level, tag, "", getConcatenatedString(msg));
    }

    public static synchronized void logTS(int level, boolean debugLog, String tag, String transaction_id, String msg) {
        logTS(level, debugLog, tag, transaction_id, msg, 0);
    }

    public static synchronized void logTS(int level, boolean debugLog, String tag, String transaction_id, String msg, int validFlag) {
        try {
            // With debugLog the message also goes through log, to logcat and the smart log,
            // subject to the same level check.
            if (debugLog) {
                log(level, tag, "", msg);
            }
        
            if (!isLoggable(level) || troubleshootLogWriter == null) {
                return;
            }
            // Use "" to ensure that log string is never null
            msg = (msg == null) ? "" : msg;
    
            Log.println(level, tag, msg);
    
            JSONObject json = buildJsonEntry(level, tag, msg, transaction_id, new Date(), validFlag);
            if (troubleshootLogWriter != null) {
                // The trailing comma makes the file a comma-separated run of JSON objects rather
                // than one object per line.
                troubleshootLogWriter.println(json.toString() + ",");
                rotateTsLogFile();
            }
        } catch (Exception e) {
            Log.println(level, "", tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
        }
    }

    /**
     * Set log level. At verbose level a text to speech engine is created,
     * otherwise an existing one is shut down.
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        Logger.logLevel = level;
        // Logged after the new level is stored, so this line is itself dropped when the new level
        // is above INFO, for example WARN.
        Logger.i("OM.Log", "setting log level to " + Integer.toString(logLevel));

        // The engine is built with the stored context; pitch and rate are applied only once it
        // reports SUCCESS.
        if (Logger.logLevel == Log.VERBOSE) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if(status == TextToSpeech.SUCCESS){
                        textToSpeech.setPitch(1.2F);
                        textToSpeech.setSpeechRate(0.8F);
                    }
                }
            });
        } else if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }

    public static void v(String TAG, Object... msg) {
        log(Log.VERBOSE, TAG, "", msg);
    }

    public static void w(String TAG, Object... msg) {
        log(Log.WARN, TAG, "", msg);
    }

    // The long names that callers use; each one is the short form above.
    public static void debug(String TAG, Object... msg) {
        d(TAG, msg);
    }

    public static void error(String TAG, Object... msg) {
        e(TAG, msg);
    }

    public static void info(String TAG, Object... msg) {
        i(TAG, msg);
    }

    public static void infoFiltered(int validFlag, String TAG, Object... msg) {
        i(validFlag, TAG, msg);
    }

    public static void verbose(String TAG, Object... msg) {
        v(TAG, msg);
    }

    public static void warn(String TAG, Object... msg) {
        w(TAG, msg);
    }
}
