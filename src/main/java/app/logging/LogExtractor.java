/*
 * Builds a zip of the app's log directories and JSON log files on a new background thread, then
 * reports the result to an optional listener. extractLogs only creates and starts the thread, so
 * it returns before any zipping happens. The thread flushes the logger, takes a device snapshot,
 * gathers the list of paths and calls ZipUtil.zip. Runs are serialized through zipLock, and each
 * run writes to the same Logs.zip path under the default external files dir.
 */
package app.logging;

import android.content.Context;

import com.fendatro.smartconnect.LogExtractionListener;
import com.sollevel.jsonlog.JsonLogUtils;
import com.sollevel.util.DeviceSnapshotLogger;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.util.List;

/** 
 * Collects the app logs into a zip file on a background thread.
 */
public class LogExtractor {
    /**
     * Static, so every extraction thread in the process shares it; the note inside run says why it
     * is separate from the class lock.
     */
    private static final Object zipLock = new Object();

    /**
     * The class lock covers only creating and starting the thread; the listener is called later
     * from the new thread, not from the caller's thread.
     */
    public static synchronized void extractLogs(final Context context, final LogExtractionListener listener) {
        NamedThread logExtractorThread = new NamedThread(new Runnable() {
            @Override
            public void run() {
                // One shared lock, not the class lock that extractLogs holds, so two extraction
                // threads are serialized without blocking the caller of extractLogs.
                synchronized (zipLock) {
                    // Both flush calls come before the snapshot and the zip, so anything they
                    // write out is in place when the files are read.
                    Logger.flush();
                    Logger.flushTS();
                    boolean status = false;
                    String zipFile;

                    String externalDir = StorageUtil.getDefaultExternalFilesDir(context);

                    // With no external dir there is nowhere to write Logs.zip, so the run ends
                    // here and the listener is not called at all, not even with a failure.
                    if (StringUtils.isNullOrEmpty(externalDir)) {
                        return;
                    }

                    DeviceSnapshotLogger.createSnapshot(context, true);
                    
                    String[] dirnames = new String[]{"LOG"};
                    String[] dirnames2 = new String[]{externalDir + File.separator + "iPass"};
                    // Path list layout: index 0 is the external iPass dir, then one entry per name
                    // in dirnames, filled by fillDirPaths from offset dirnames2.length; with one
                    // of each, allLogDirs has length 2.
                    String[] allLogDirs = new String[dirnames2.length + dirnames.length];
                    List<String> allLogFiles = null;

                    System.arraycopy(dirnames2, 0, allLogDirs, 0, dirnames2.length);
                    fillDirPaths(dirnames, allLogDirs, dirnames2.length);

                    // create a list of log files to zip
                    allLogFiles = JsonLogUtils.getSendLogFiles(context);
                    // A non-empty list is appended after the directories in a new array; for
                    // example, 2 dirs plus 3 JSON files give 5 entries, with the files at indexes
                    // 2 to 4. A null or empty list leaves allLogDirs unchanged.
                    if (allLogFiles != null && allLogFiles.size() > 0) {
                        String[] jsonLogFiles = allLogFiles.toArray(new String[allLogFiles.size()]);
                        String[] tmpAllLogFiles = new String[allLogDirs.length + jsonLogFiles.length];
                        System.arraycopy(allLogDirs, 0, tmpAllLogFiles, 0, allLogDirs.length);
                        System.arraycopy(jsonLogFiles, 0, tmpAllLogFiles, allLogDirs.length, jsonLogFiles.length);
                        allLogDirs = tmpAllLogFiles;
                    }

                    // dirnames is reused here as the last argument to ZipUtil.zip; its earlier
                    // value was only needed by fillDirPaths.
                    dirnames = new String[]{"JsonLogs"};
                    // Create zip file.
                    zipFile = externalDir + File.separator + "Logs.zip";
                    // zip Logs folder
                    status = ZipUtil.zip(allLogDirs, zipFile, new String[0], dirnames);
                    // The zip path is passed only on success; on failure the listener gets false
                    // and null.
                    if (listener  != null) {
                        if (status)
                            listener.onLogExtracted(status, zipFile);
                        else
                            listener.onLogExtracted(status, null);
                    }

                }
                return;
            }


            /** 
             * Fills fullpaths, starting at offset, with the paths of the app dirs named in dirnames.
             */
            private void fillDirPaths(String[] dirnames, String[] fullpaths, int offset) {
                // A null name array leaves fullpaths untouched, so its slots from offset onward
                // stay null.
                if (dirnames == null) {
                    return;
                }
                for (int i = 0; i < dirnames.length; i++) {
                    // context.getDir with mode 0 returns the app-private dir for that name,
                    // creating it if needed; its path goes through iPassFile before being stored.
                    File f = context.getDir(dirnames[i], 0);
                    iPassFile fullLog = new iPassFile(f.toString());
                    fullpaths[i + offset] = fullLog.toString();
                }
            }

        });
        logExtractorThread.start();
    }
}
