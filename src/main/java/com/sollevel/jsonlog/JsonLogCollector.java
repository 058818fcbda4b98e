package com.sollevel.jsonlog;

import android.content.Context;
import android.content.res.Resources;

import com.mazuma.wifi.R;
import app.resources.StringRes;
import accumulator.Accumulator;
import accumulator.CompositeAccumulator;
import app.event.EventCenter;

import com.fendatro.smartconnect.activation.Activation;

import com.sollevel.data.UserPreferences;
import com.sollevel.database.LogDatabase;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceSnapshotLogger;
import com.sollevel.util.JsessionIdUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Singleton that collects log files into a zip under JsonLogs/send and records each zip as a
 * "Pending" row in LogDatabase. It works in three places: the app's private LOG directory, the
 * JsonLogs/temp staging folder and the JsonLogs/send zip folder.
 */
public class JsonLogCollector {
    private static final String TAG = "SMC.JsonLogCollector";

    private static JsonLogCollector instance;
    private Context context;

    private int logFolderSizeLimit;
    private long staleLogTimeLimit;
    private LogDatabase logDatabase;
    private int minFreeInternalSpace;

    /**
     * Private because instances come only from getInstance. The size limit and the free-space
     * minimum are read once here, so later resource changes are not picked up until the process
     * restarts.
     */
    private JsonLogCollector(Context ctx) {
        this.context = ctx;

        // load resource values
        logFolderSizeLimit = ctx.getResources().getInteger(R.integer.log_folder_size);
        // This must run before any maintenance pass, because performMaintenance queries by
        // staleLogTimeLimit.
        loadStaleLogTimeLimit(ctx);
        minFreeInternalSpace = ctx.getResources().getInteger(R.integer.internal_memory_space);
        logDatabase = LogDatabase.getInstance(ctx);
    }

    private int toInt(boolean val) {
        return (val? 1 : 0);
    }

    /**
     * Sums only the regular files directly inside the folder, not files in subfolders. It returns
     * 0 when the path is missing, is not a directory or is empty, because listFiles() then returns
     * null or an empty array.
     */
    private long getDirectorySize(File fileOrDirectory) {
        long dirSize = 0;
        if (fileOrDirectory.listFiles() != null && (fileOrDirectory.listFiles().length>0)) {
            // listFiles() is called again on every pass, so files added or removed during the loop
            // can shift the indexes.
            for(int i=0; i<fileOrDirectory.listFiles().length; i++) {
                File currentDir = fileOrDirectory.listFiles()[i];

                if(currentDir.isFile()) {
                    dirSize += currentDir.length();
                }
            }
        }
        return dirSize;
    }

    /**
     * Returns the accumulator's ConnectionStartMillis only when the accumulator is named
     * "ConnectionInfo" and holds that value. In every other case it returns the current time in
     * milliseconds. The result becomes the zip base name "log_<ts>", so two collections in the
     * same millisecond produce the same name.
     */
    private String getConnectionStartTime(CompositeAccumulator connAccum) {

        String connectionStartTime;
        if ((connAccum != null) && (connAccum.getName() != null) && (connAccum.getName().equals("ConnectionInfo"))) {
            connectionStartTime = connAccum.getValue("ConnectionStartMillis");

            if (StringUtils.isNullOrEmpty(connectionStartTime)) {
                connectionStartTime = String.valueOf(System.currentTimeMillis());
            }
        } else {
            connectionStartTime  = String.valueOf(System.currentTimeMillis());
        }
        return connectionStartTime;
    }

    /**
     * Builds the ticket JSON for a connection row. With an "Authentication" child, type is "auth"
     * on the first call and "" otherwise, and only children whose connectionStatus equals "0"
     * become entries. Without that child, type is "connection" and the method comes from
     * NetworkInfo/authMethod. A null accumulator yields an AuthInfo with its default fields.
     */
    private String buildTicketInfo(CompositeAccumulator connAccum, boolean isFirstTime) {
        // get the auth entry
        TicketHelper.AuthInfo authInfo = new TicketHelper.AuthInfo();
        if (connAccum != null) {
            CompositeAccumulator authAccum = connAccum.getAccumulator("Authentication");
            if (authAccum != null) {
                authInfo.type = (isFirstTime ? "auth" : "");

                String sessionId = connAccum.getValue("baseSessionId");
                authInfo.sessionId = (StringUtils.isNullOrEmpty(sessionId) ? "" : sessionId);

                String piStatusCode = connAccum.getValue("connectionStatusCode");
                if (!StringUtils.isNullOrEmpty(piStatusCode)) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric code. Nothing
                    // in this method catches it, so it propagates out of doCollectLogs.
                    authInfo.connectionStatusCode = Integer.parseInt(piStatusCode);
                }

                String connectionStatus;
                String sessionIdValue;
                String piStatusCodeValue;
                List<Accumulator> listAuthAccums = authAccum.getList();
                for (Accumulator a : listAuthAccums) {
                    if ((a != null) && (a instanceof CompositeAccumulator)) {
                        CompositeAccumulator accum = (CompositeAccumulator) a;

                        TicketHelper.AuthInfo.AuthEntry authEntry = new TicketHelper.AuthInfo.AuthEntry();

                        connectionStatus = accum.getValue("connectionStatus");
                        if ((!StringUtils.isNullOrEmpty(connectionStatus)) && connectionStatus.equalsIgnoreCase("0")) {
                            // use the entry name as the auth method
                            authEntry.method = accum.getName();

                            piStatusCodeValue = accum.getValue("connectionStatusCode");
                            if (!StringUtils.isNullOrEmpty(piStatusCodeValue)) {
                                // Each matching entry overwrites the top-level code, so the last
                                // matching entry's code wins over the connection-level value.
                                authInfo.connectionStatusCode = Integer.parseInt(piStatusCodeValue);
                                authEntry.connectionStatusCode = Integer.parseInt(piStatusCodeValue);
                            }

                            sessionIdValue = accum.getValue("sessionId");
                            if (!StringUtils.isNullOrEmpty(sessionIdValue)) {
                                authEntry.sessionId = sessionIdValue;
                            }

                            authInfo.entries.add(authEntry);
                        }
                    }
                }

            } else {
                authInfo.type = "connection";

                String clientConnectionId = connAccum.getValue("baseSessionId");
                authInfo.sessionId = (StringUtils.isNullOrEmpty(clientConnectionId) ? "" : clientConnectionId);

                String piStatusCode = connAccum.getValue("connectionStatusCode");
                if (!StringUtils.isNullOrEmpty(piStatusCode)) {
                    authInfo.connectionStatusCode = Integer.parseInt(piStatusCode);
                }

                CompositeAccumulator netInfoAccum = connAccum.getAccumulator("NetworkInfo");
                if (netInfoAccum != null) {
                    String authMethod = netInfoAccum.getValue("authMethod");
                    if (!StringUtils.isNullOrEmpty(authMethod)) {
                        authInfo.method = authMethod;
                    }
                }
            }
        }
        return authInfo.toJson().toString();
    }

    /**
     * Activation staging: the smartcare logs go to temp/activation, the troubleshoot logs go to
     * temp/other, and then the snapshot, ixvirio files and remaining logs are copied.
     * Logger.createTempLogFiles must run first, since the move methods silently return when their
     * source file is absent.
     */
    private void prepareLogFiles() {

        // move smartcare log files to activation folder
        Logger.createTempLogFiles();
        moveToActivationDir(Logger.tempLogName1, Logger.smartLogName1);
        moveToActivationDir(Logger.tempLogName2, Logger.smartLogName2);

        // move troubleshoot log files to other folder
        Logger.createTempTSLogFiles();
        moveToOtherDir(Logger.tempTsLogName1, Logger.troubleshootName1);
        // Each troubleshoot temp file is written to its own name.
        moveToOtherDir(Logger.tempTsLogName2, Logger.troubleshootName2);

        // copy device snapshot
        copyDeviceSnapshot();

        // copy ixvirio files
        copyIxviRioFiles();

        // copy other log files
        copyOtherLogs();
    }

    /**
     * Read staleLogTimeLimit from resource file
     * @param context
     */
    private void loadStaleLogTimeLimit(Context context) {
        // The default is 30 days in milliseconds (30 × 24 × 3600 × 1000 = 2,592,000,000). It is
        // kept when the resource is missing or is not a valid long.
        staleLogTimeLimit = 2592000000L;
        try
        {
            staleLogTimeLimit = Long.parseLong(context.getResources().getString(StringRes.stale_log_time_limit));
        } catch(NumberFormatException e)
        {
            Logger.e(TAG, e.getMessage());
        } catch(Resources.NotFoundException e)
        {
            Logger.e(TAG, e.getMessage());
        }

    }

    /**
     * Called during connect (access flow). Moves the log files and troubleshoot log files
     * to the temp directory.
     * Also writes the accumulator file to the temp dir.
     * @param connAccum - The Accumulator
     * @param sessionId - The session id
     */
    private void prepareTempLogs(CompositeAccumulator connAccum, String sessionId) {
        // Connection staging differs from activation in two ways: logs go to temp/log instead of
        // temp/activation, and the sanitized accumulator JSON is added. Any exception stops the
        // remaining steps and is only logged at info level.
        try {
            // logs
            Logger.createTempLogFiles();
            moveToLogDir(Logger.tempLogName1, Logger.smartLogName1);
            moveToLogDir(Logger.tempLogName2, Logger.smartLogName2);

            // troubleshootlogs
            Logger.createTempTSLogFiles();
            moveToOtherDir(Logger.tempTsLogName1, Logger.troubleshootName1);
            moveToOtherDir(Logger.tempTsLogName2, Logger.troubleshootName2);

            // accumulator
            writeAccumulatorFile(connAccum, sessionId) ;

            // copy the rest
            copyDeviceSnapshot();
            copyIxviRioFiles();
            copyOtherLogs();

        } catch (Exception ex) {
            Logger.i(TAG, new Object[]{ex.getMessage()});
        }
    }

    /**
     * Closes both streams inside one try. If closing the input stream throws, the output stream is
     * left open.
     */
    private void closeStreams(InputStream fileIs, OutputStream fileOs) {
        try {
            if (fileIs != null)
                fileIs.close();
            if (fileOs != null)
                fileOs.close();
        } catch (IOException iex) {
            Logger.e(TAG, iex.getMessage());
        }
    }

    private void deleteZipFile(String name) {
        if (!StringUtils.isNullOrEmpty(name)) {
            String dirpath = CoreUtil.getSubDirectory(context, "JsonLogs", "send").getAbsolutePath();
            String zipPath = dirpath + File.separator + name + ".zip";
            iPassFile jsonFile = new iPassFile(zipPath);
            // This check always holds, because zipPath is built from name. Deletion therefore
            // depends only on name being non-empty.
            if (zipPath.contains(name)) {
                jsonFile.delete();
            }
        }
    }

    /**
     * Moves a log file from the LOG directory into the temp activation folder.
     * @param inFilename - name of file to be read and copied.
     * @param outFilename - name of file to be written in the temp activation folder
     */
    private void moveToActivationDir(String inFilename, String outFilename) {


        FileInputStream fileIs = null;
        FileOutputStream fileOs = null;

        try {
            File sourceFile = new File(this.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()+ File.separator + inFilename);
            if (!sourceFile.exists())
                return;

            String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

            File dirFile = new File(dirpath +File.separator + "activation");
            File destinationFile = new File(dirFile + File.separator + outFilename);

            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            if(!destinationFile.exists()) {
                destinationFile.createNewFile();
            }

            fileIs = new FileInputStream(sourceFile);
            fileOs = new FileOutputStream(destinationFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = fileIs.read(buf)) > 0) {
                fileOs.write(buf, 0, len);
            }

            // This point is reached only when the copy loop finished without an exception, so a
            // failed copy leaves the source in place.
            if (sourceFile.exists()) {
                sourceFile.delete();
            }

        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        } finally {
            closeStreams(fileIs, fileOs);
        }
    }

    /**
     * Central method that when called, will insert new activation or connection log info into the database.
     * Runs in a new thread when called via collectLogs(...).
     * @param flow - activation or connection
     * @param sessionID - The session ID
     * @param baseSessionID - The base session ID
     * @param ssid - SSID
     * @param metadata - For activation, this is the info required for the row insert
     * @param connAccum - For connection, this is the entire accumulator object
     * @param noDeactivation - deactivation flag
     * @param sendEventToOM - Whether to send this notification to OM or not
     */
    private synchronized void doCollectLogs(String flow,
                                            String sessionID,
                                            String baseSessionID,
                                            String ssid,
                                            String metadata,
                                            CompositeAccumulator connAccum,
                                            boolean noDeactivation,
                                            boolean sendEventToOM) {
        Logger.i(TAG, "Initiating Log collection");

        // 1.) in order to get an up to date diagnostic for every upload,
        // we'll just recreate a fresh log file every time
        DeviceSnapshotLogger.createSnapshot(context, false);

        // 2.) get the total size of the JsonLogs directory
        long freeInternalSpace = CoreUtil.getFreeInternalMemoryInKB();
        File sendDirectory =  CoreUtil.getSubDirectory(context, "JsonLogs", "send");
        long sizeOfLogFolder = getDirectorySize(sendDirectory);

        long row;
        String ts;

        if(freeInternalSpace > minFreeInternalSpace) {
            //remove old files
            performMaintenance();

            // sizeOfLogFolder was measured before performMaintenance, so it can overstate the
            // current size. trimLogs re-measures after each deletion.
            if(sizeOfLogFolder > logFolderSizeLimit) {
                trimLogs(sendDirectory);
            }

            // 5.) assemble temp directory with latest logs and metadata
            File tempOutputDirectory = CoreUtil.getSubDirectory(context, "JsonLogs", "temp");

            // 3.) build connection start time from accumulator
            ts = getConnectionStartTime(connAccum);

            // 4.) handle the requested flow
            String name = "log_" + ts;
            // The zip is written into the send folder, which is the same folder trimLogs and
            // deleteZipFile clean up by "<name>.zip".
            String fileLocation = sendDirectory.getAbsolutePath() + File.separator + name + ".zip";
            switch (flow) {
                case "activation":
                    TicketHelper.ActivationMetaDataInfo am = new TicketHelper.ActivationMetaDataInfo(
                            sessionID,
                            ts,
                            CoreUtil.getAppId(context),
                            Activation.getActivationType(),
                            JsessionIdUtil.getJsessionId(),
                            metadata
                    );
                    row = logDatabase.insertActivationData(sessionID, ts, name, "Pending", am);
                    // Files are zipped only when the DB insert returned a positive row id. A
                    // failed insert leaves no orphan zip, but the log files stay in LOG.
                    if (row > 0) {
                        prepareLogFiles();
                        ZipUtil.addFilesToZipFile(tempOutputDirectory, fileLocation);
                        // The temp folder is removed after each zip so the next collection does
                        // not bundle stale staged files.
                        deleteTempDirectory();
                        if (sendEventToOM) {
                            // The broadcast happens only on the activation path and only when
                            // requested; the public InSync variants pass false.
                            EventCenter.getInstance().broadcast(new OMUploadLogsEvent()); // sends update to caller that an activation log was recorded
                        }
                    }
                    break;

                case "connection":
                    // The same flag is stored as a 0/1 column and also passed to buildTicketInfo
                    // as isFirstTime.
                    int value = toInt(noDeactivation);
                    row = logDatabase.insertConnectionData(
                            sessionID,
                            baseSessionID,
                            ssid,
                            getUserIdentity(),
                            ts,
                            name,
                            "Pending",
                            value,
                            buildTicketInfo(connAccum, noDeactivation)
                    );
                    if (row > 0) {
                        prepareTempLogs(connAccum, baseSessionID);
                        ZipUtil.addFilesToZipFile(tempOutputDirectory, fileLocation);
                        deleteTempDirectory();
                    }
                    break;
            }

            // delete old logfiles from log directory
            deleteOldLogFiles();
        } else {
            Logger.e(TAG, "Not enough space in internal memory. Not writing logs");
        }
    }

    /**
     * Deletes records in list order and stops as soon as the send folder is within the limit.
     * Callers sort the list first so the oldest records go first. Each record's DB row and its zip
     * are removed together.
     */
    private void deleteOldestEntries(List<TicketHelper.LogUploadRecord> list, File sendDirectory) {
        if(list != null && list.size() > 0) {
            for(TicketHelper.LogUploadRecord rec : list) {
                logDatabase.deleteEntry(rec.flow, rec.zipFileName);
                deleteZipFile(rec.zipFileName);
                if(getDirectorySize(sendDirectory) <= logFolderSizeLimit) {
                    break;
                }
            }
        }
    }

    /**
     * Converts "MM/dd/yyyy HH:mm:ss" into the compact form, e.g. "03/05/2021 14:07:09" becomes
     * "20210305T140709Z". Parsing and formatting both use the default time zone, so the trailing Z
     * is literal and does not mean a UTC conversion. Empty or unparsable input gives "".
     */
    private String formatTimestamp(String deviceTime) {
        String formattedDate = "";
        if (!StringUtils.isNullOrEmpty(deviceTime)) {
            try {
                final String DEVICE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
                final String ISO_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

                SimpleDateFormat sdf = new SimpleDateFormat(DEVICE_TIME_FORMAT);
                SimpleDateFormat isosdf = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);

                Date dt = sdf.parse(deviceTime);
                formattedDate = isosdf.format(dt);
            } catch (Exception ex) {
                Logger.e(TAG, ex);
            }
        }
        return formattedDate;
    }

    private void copyDeviceSnapshot() {
        List<String> deviceSnapshot = new ArrayList<>();
        deviceSnapshot.add("deviceSnapshotLog.json");

        String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

        File dirFile = new File(dirpath + File.separator + "devicesnapshot");

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        File directory = this.context.getDir("LOG", Context.MODE_PRIVATE);
        File[] dirFiles = directory.listFiles();

        // listFiles() returns null if the LOG directory cannot be read, and this loop does not
        // guard against that.
        for (File curFile : dirFiles) {
            if (curFile.isFile()) {
                if (deviceSnapshot.contains(curFile.getName())) {
                    try {
                        String destinationFilepath = dirFile + File.separator + curFile.getName();
                        iPassFile source = new iPassFile(destinationFilepath);
                        source.copyFile(curFile);
                    } catch (Exception ex) {
                        Logger.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes connAccum.toString() to temp/accumulator after masking the user name, the activation
     * email, the DHCP/DNS/gateway/NIC addresses and the client MAC addresses. Each value masked is
     * a plain string match, so a value that also appears elsewhere in the text is masked there
     * too.
     */
    private void writeAccumulatorFile(CompositeAccumulator connAccum, String sessionId) {
        if (connAccum != null) {
            try {
                String emailAddress = UserPreferences.getInstance(context).getActivationEmail();
                String userName = UserPreferences.getInstance(context).getUserName();

                String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

                File dirFile = new File(dirpath + File.separator + "accumulator");

                if (!dirFile.exists())
                    dirFile.mkdirs();

                String deviceTime = connAccum.getValue("DeviceTime");
                String basesessionId = connAccum.getValue("baseSessionId");
                sessionId = (StringUtils.isNullOrEmpty(sessionId) ? "" : sessionId);
                basesessionId = (StringUtils.isNullOrEmpty(basesessionId) ? "" : basesessionId);

                // Example: "20210305T140709Z-<sessionId>-<baseSessionId>.json". When DeviceTime is
                // missing, the name starts with "-".
                String fileName =   formatTimestamp(deviceTime) + "-" +
                        CoreUtil.invalidCharacterCheck(sessionId) + "-" +
                        basesessionId + ".json";

                fileName = sanitizeFileName(fileName);

                File jFile = new File(dirFile + File.separator + fileName);
                if (!jFile.exists()) {
                    jFile.createNewFile();
                }

                String outputFilePath = jFile.getAbsolutePath();
                iPassFile jsonFile = new iPassFile(outputFilePath);

                if (jsonFile.exists())
                    jsonFile.delete();

                FileWriter outputStream = new FileWriter(new File(jsonFile.getAbsolutePath()));
                BufferedWriter writer = new BufferedWriter(outputStream);

                String outValue = connAccum.toString();

                // hide user name and email
                outValue = CoreUtil.obfuscateParam(outValue, userName, 2, false);
                outValue = CoreUtil.obfuscateParam(outValue, emailAddress, 2, false);

                // do a search for NIC, DNS1, DNS2, Gateway and DHCP tags - parse out value
                List<CompositeAccumulator> dhcps = connAccum.getAllAccumulators("DHCPInfo");
                if(dhcps != null){
                    for(CompositeAccumulator c : dhcps){
                        if(c != null){
                            String nic = c.getValue("NIC");
                            String dns1 = c.getValue("DNS1");
                            String dns2 = c.getValue("DNS2");
                            String dhcp = c.getValue("DHCP");
                            String gateway = c.getValue("Gateway");

                            // hide all IP address in tags
                            outValue = CoreUtil.obfuscateParam(outValue, nic, 1, false);
                            outValue = CoreUtil.obfuscateParam(outValue, dns1, 1, false);
                            outValue = CoreUtil.obfuscateParam(outValue, dns2, 1, false);
                            outValue = CoreUtil.obfuscateParam(outValue, gateway, 1, false);
                            outValue = CoreUtil.obfuscateParam(outValue, dhcp, 1, false);
                        }
                    }
                }

                // dhcps is dereferenced here without the null check used above, so a null list
                // throws and the surrounding catch skips writing the file.
                dhcps.clear();

                // hide the client MAC address of each NetworkInfo entry
                List<CompositeAccumulator> networkInfo = connAccum.getAllAccumulators("NetworkInfo");
                if(networkInfo != null) {
                    for(CompositeAccumulator c : networkInfo){
                        if(c != null) {
                            String macAddress = c.getValue("clientMacAddress");

                            outValue = CoreUtil.obfuscateParam(outValue, macAddress, 1, false);
                        }
                    }

                }

                // If an exception occurs before this point, the writer is never closed and the
                // file stays empty or partial.
                writer.write(outValue);
                writer.close();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     *
     * Deletes oldest connection/activation entries from directory.
     * @param sendDirectory - the path
     *
     * First, we read all of the connection data from the db that are non authorized
     * and delete entries until the log folder is below the size limit. Then access database for all
     * activations and delete oldest entry one by one from both file and database to free up storage space.
     * If the log folder is still above the limit, delete the connection entries one by one from both file
     * and database until log folder size is below the limit.
     */
    private void trimLogs(File sendDirectory) {

        // Trimming proceeds in three passes: non-auth-failure connections first (order as
        // returned, unsorted), then activations, then all connections. It stops once the send
        // folder is within logFolderSizeLimit.
        List<TicketHelper.LogUploadRecord> list = logDatabase.getNonAuthFailures(0);
        deleteOldestEntries(list, sendDirectory);
        if(getDirectorySize(sendDirectory) <= logFolderSizeLimit)
            return;

        // get activations, sort (oldest first), then delete
        list = logDatabase.getAllActivationData();
        // Collections.sort relies on LogUploadRecord's natural ordering, which the comment above
        // takes to be oldest first.
        Collections.sort(list);
        deleteOldestEntries(list, sendDirectory);
        if(getDirectorySize(sendDirectory) <= logFolderSizeLimit)
            return;

        // get connections, sort (oldest first), then delete
        list = logDatabase.getAllConnectionData();
        Collections.sort(list);
        deleteOldestEntries(list, sendDirectory);
    }

    private void moveToOtherDir(String inFilename, String outFilename) {

        FileInputStream fileIs = null;
        FileOutputStream fileOs = null;

        try {
            File sourceFile = new File(this.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + inFilename);
            if (!sourceFile.exists())
                return;

            String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

            File dirFile = new File(dirpath + File.separator + "other");
            File destinationFile = new File( dirFile + File.separator + outFilename);

            if (!dirFile.exists())
                dirFile.mkdirs();

            if(!destinationFile.exists())
                destinationFile.createNewFile();

            fileIs = new FileInputStream(sourceFile);
            fileOs = new FileOutputStream(destinationFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = fileIs.read(buf)) > 0) {
                fileOs.write(buf, 0, len);
            }

            if (sourceFile.exists())
                sourceFile.delete();

        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        } finally {
            closeStreams(fileIs, fileOs);
        }
    }

    /**
     * Replaces \ / * " ? | < > with "_". Names of 255 or more characters are cut to 250 and then
     * given ".json", for 255 in total. A name of exactly 250–254 characters is left as is.
     */
    private String sanitizeFileName(String filename) {
        final int FILENAME_MAX_LENGTH = 250;
        final String LOG_FILE_EXTENSION = ".json";
        String newFileName = filename;
        String invalidCharsRegex = "[\\\\/*\"?|<>]";

        newFileName = newFileName.replaceAll(invalidCharsRegex, "_"); // replace invalid characters with _

        // After the cut the original extension may be lost mid-name, which is why ".json" is
        // appended again.
        if (newFileName.length() >= 255) {
            newFileName = newFileName.substring(0, FILENAME_MAX_LENGTH) + LOG_FILE_EXTENSION;
        }

        return newFileName;
    }

    /**
     * Copies every file in LOG into temp/other except the main logs, the troubleshoot logs,
     * OMDiagnostic.xml and the device snapshot, because those are staged separately.
     */
    private void copyOtherLogs()  {
        List<String> ignoredList = new ArrayList<>();
        ignoredList.add(Logger.smartLogName1);
        ignoredList.add(Logger.smartLogName2);
        ignoredList.add(Logger.troubleshootName1);
        ignoredList.add(Logger.troubleshootName2);
        ignoredList.add("OMDiagnostic.xml");
        ignoredList.add("deviceSnapshotLog.json");

        String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

        File dirFile = new File(dirpath + File.separator + "other");

        if (!dirFile.exists())
            dirFile.mkdirs();

        File directory = this.context.getDir("LOG",Context.MODE_PRIVATE);
        File[] files = directory.listFiles();

        for (File curFile : files) {
            if (curFile.isFile()) {
                if (!ignoredList.contains(curFile.getName())){
                    try {
                        String destinationFilepath = dirFile + File.separator + curFile.getName();
                        iPassFile source = new iPassFile(destinationFilepath);
                        source.copyFile(curFile);
                    } catch (Exception ex) {
                        Logger.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    private void moveToLogDir(String inFilename, String outFilename) {

        FileInputStream fileIs = null;
        FileOutputStream fileOs = null;
        try {
            File sourceFile = new File(this.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + inFilename);
            if (!sourceFile.exists())
                return;

            String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();

            File dirFile = new File(dirpath + File.separator + "log");
            File destinationFile = new File( dirFile + File.separator + outFilename);

            if (!dirFile.exists())
                dirFile.mkdirs();

            if(!destinationFile.exists())
                destinationFile.createNewFile();

            fileIs = new FileInputStream(sourceFile);
            fileOs = new FileOutputStream(destinationFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = fileIs.read(buf)) > 0) {
                fileOs.write(buf, 0, len);
            }

            if (sourceFile.exists())
                sourceFile.delete();
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        } finally {
            closeStreams(fileIs, fileOs);
        }
    }

    /**
     * Deletes the entire JsonLogs temp folder
     */
    private void deleteTempDirectory() {
        try {
            String dirpath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath();
            iPassFile temp = new iPassFile(dirpath);
            temp.delete();
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }
    }

    /**
     * Deletes log1 and log2 from the LOG directory
     */
    private void deleteOldLogFiles() {
        // Removes log1.json and log2.json after each collection, whether or not an insert
        // happened, so the next upload starts fresh.
        String logDir = this.context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
        Logger.deleteLogFile(logDir + File.separator + "log1.json");
        Logger.deleteLogFile(logDir + File.separator + "log2.json");
    }

    /**
     * Builds "<prefix><user>@<domain>" and drops a trailing "@" when the domain is empty. A null
     * prefix or domain prints as "null". A missing user name gives "".
     */
    private String getUserIdentity() {

        String userIdentity = "";
        UserPreferences userPref = UserPreferences.getInstance(context);
        String prefix = userPref.getPrefix();
        String username = userPref.getUserName();
        String domain = userPref.getDomain();
        if (!StringUtils.isNullOrEmpty(username)) {
            userIdentity = String.format("%s%s@%s", prefix, username, domain);
        }
        if(userIdentity.endsWith("@")) {
            StringBuilder str = new StringBuilder();
            str.append(userIdentity);
            str.deleteCharAt(str.length()-1);
            userIdentity = str.toString();
        }
        return userIdentity;
    }

    /**
     * Copies the ixvirio files into the temp "other" folder
     */
    private void copyIxviRioFiles() {
        try {
            String dsFilesPath = context.getFilesDir().getAbsolutePath() + File.separator + "ixvirio";
            iPassFile dictionary = new iPassFile(dsFilesPath);

            if (dictionary.exists())
            {
                String tempOutPath = CoreUtil.getSubDirectory(this.context, "JsonLogs", "temp").getAbsolutePath() + File.separator + "other";
                File src = new File(dsFilesPath);
                iPassFile out = new iPassFile(tempOutPath);
                out.copyDir(src);
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }
    }


    /**
     * Gets the instance
     * @param ctx - The app Context
     * @return - The JsonLogCollector instance
     */
    public static synchronized JsonLogCollector getInstance(Context ctx) {
        // Only the first caller's Context is kept. Later calls ignore their argument.
        if (instance == null)
            instance = new JsonLogCollector(ctx);
        return instance;
    }

    /**
     * Collect activation logs by calling doCollectLogs(...)
     *
     * @param sessionId - Session Id
     * @param metadata - Info required for row insert
     */
    public synchronized void collectActivationLogsInSync(String sessionId, String metadata) {
        doCollectLogs("activation", sessionId, null, null, metadata, null, false, false);
    }

    /**
     * Collect connection logs by calling doCollectLogs(...)
     *
     * @param sessionID - Session ID
     * @param baseSession - Base Session ID
     * @param ssid - SSID
     * @param connAccum - Entire accumulator
     * @param noDeactivation - No deactivation flag
     */
    public synchronized void collectConnectionLogsInSync(String sessionID, String baseSession, String ssid, CompositeAccumulator connAccum, boolean noDeactivation) {
        doCollectLogs("connection", sessionID, baseSession, ssid, null, connAccum, noDeactivation, false);
    }

    /**
     * Collect logs (anonymous thread) by calling doCollectLogs(...)
     *
     * @param flow - Either activation or connection
     * @param sessionID - Session ID
     * @param metadata - For an activation, this is info required for row insert
     */
    public synchronized void collectLogs(final String flow, final String sessionID, final String metadata) {
        collectLogs(flow, sessionID, null, null, metadata, null, false, true);
    }

    /**
     * Collect Logs in a new Thread by calling doCollectLogs(...)
     *
     * @param flow
     * @param sessionID
     * @param baseSessionID
     * @param ssid
     * @param metadata
     * @param connAccum
     * @param noDeactivation
     * @param sendEventToOM
     */
    public synchronized void collectLogs(final String flow,
                                            final String sessionID,
                                            final String baseSessionID,
                                            final String ssid,
                                            final String metadata,
                                            final CompositeAccumulator connAccum,
                                            final boolean noDeactivation,
                                            final boolean sendEventToOM) {

        // Returns right away. The lock is held only while the thread starts, and doCollectLogs
        // takes it again on the worker thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doCollectLogs(flow, sessionID, baseSessionID, ssid, metadata, connAccum, noDeactivation, sendEventToOM);
            }
        });
        thread.start();
    }

    /**
     * Deletes entries from DB that are older than the stale log time limit, along with their zip files
     */
    public synchronized void performMaintenance() {
        // Removes every entry older than staleLogTimeLimit, in both the DB and its zip. A null
        // list from the database would throw here.
        List<TicketHelper.LogUploadRecord> list = logDatabase.getOldestEntries(staleLogTimeLimit);
        for(TicketHelper.LogUploadRecord rec : list) {
            logDatabase.deleteEntry(rec.flow, rec.zipFileName);
            deleteZipFile(rec.zipFileName); // delete zip files if any
        }
    }
}
