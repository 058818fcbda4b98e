/*
 * Selects zip files of stored log records that fit within a size limit, and appends lines to a
 * status text file that rotates once it grows past 500,000 bytes. JsonLogUploader calls
 * writeUploadStatus after each successful upload, and getSendLogFiles logs each file it selects
 * the same way.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.mazuma.wifi.R;

import com.sollevel.database.LogDatabase;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonLogUtils
{
    /**
     *
     * @param context               Application context
     * @return                      List of zipped log file paths that fit in the size limit
     */
    public static List<String> getSendLogFiles(Context context)
    {
        final List<String> list = new ArrayList<>();
        List<TicketHelper.LogUploadRecord> upList = new ArrayList<>();
        upList.addAll(LogDatabase.getInstance(context).getAllActivationData());
        upList.addAll(LogDatabase.getInstance(context).getAllConnectionData());
        // After reversing, connection records come before activation records, each group in
        // reverse order, which sets the order in which files take up the size budget.
        Collections.reverse(upList);
        if (upList.size() > 0)
        {
            long sizeOfLogs = 0;
            String logBasePath = context.getDir("JsonLogs",
                                                Context.MODE_PRIVATE).getAbsolutePath();
            String fullPath = logBasePath + File.separator + "send";
            // The start and end markers are written whenever records exist, even if no zip file is
            // found.
            writeUploadStatus("******** START OF FILES THAT WERE ZIPPED **********", context);
            for (TicketHelper.LogUploadRecord record: upList)
            {
                File logFile = new File(fullPath + File.separator + record.zipFileName +
                                        ".zip");
                // Missing zips are skipped. The first zip that would reach the limit ends the
                // loop; for example, with a limit of 100 and sizes 40, 50, 20, the first two are
                // taken and 90 + 20 stops it.
                if (logFile.exists())
                {
                    if ((sizeOfLogs + logFile.length()) < context.getResources().getInteger(
                            R.integer.send_log_json_size_limit))
                    {
                        sizeOfLogs += logFile.length();
                        list.add(logFile.getAbsolutePath());
                        writeUploadStatus(record.toString(), context);
                    }
                    else
                        break;
                }
            }
            writeUploadStatus("******** END OF FILES THAT WERE ZIPPED **********", context);
        }
        return list;
    }
    public static void writeUploadStatus(String logLine, Context context)
    {
        try
        {
            String fullPath = context.getDir("LOG", 0).getAbsolutePath();
            File logFile = new File(fullPath + File.separator + "failureRecordsInfo.txt");
            // Past 500,000 bytes, the old backup is deleted and the current file renamed to .old,
            // so at most one backup is kept. The append below then starts a new file.
            if (logFile.exists() && logFile.length() > 500000L)
            {
                File oldLogFile = new File(fullPath + File.separator + "failureRecordsInfo.txt.old");
                if (oldLogFile.exists())
                    oldLogFile.delete();
                logFile.renameTo(oldLogFile);
            }
            // Opens in append mode, creating the file if needed; an IOException is only logged and
            // the line is lost.
            PrintWriter output = new PrintWriter(new FileWriter(logFile, true));
            output.println(logLine);
            output.flush();
            output.close();
        }
        catch(IOException e)
        {
            Logger.e("JsonLogUtils", e.getMessage());
        }
    }
}
