/*
 * Uploads stored JSON log zip records to a log service. performUpload checks a stored hold-off
 * (DNCS) time, gathers either all records or the recent ones, and hands them to uploadRecords.
 * uploadRecords stamps each record with device and config fields, then calls uploadLogFile for it.
 * uploadLogFile checks eligibility and connectivity, asks TicketHelper for a ticket, and on a 201
 * ticket sends the zip through HttpSender; markUploaded then updates the database, writes a status
 * line and deletes the zip. The failedAttempts counter is shared across one run, and a 200 ticket
 * stores a new hold-off time that blocks later runs until it passes.
 */
package com.sollevel.jsonlog;

import android.content.Context;
import android.os.Build;

import app.resources.StringRes;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import app.network2.NetworkService;
import app.oaa.store.OaaUtils;

import com.fendatro.smartconnect.logs.LogUploadCallback;
import com.fendatro.smartconnect.upload.UploadListener;
import com.fendatro.smartconnect.upload.UploadResult;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.database.LogDatabase;
import com.sollevel.util.Constants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Json log uploader that will upload log files on the phone that were created
 * and not previously uploaded to the server. The upload to the server is a 2 step
 * process. The first step is to obtain a request ticket from the server.
 * If the ticket response status is Created, then step 2 is executed. In step 2,
 * the log files (Activations/Connections) will be uploaded to the server on the
 * upload endpoint.
 */
public class JsonLogUploader
{
    /**
     * Counts consecutive ticket or send failures (codes 2 and 4) within one run. It is reset to 0
     * at the start of performUpload and after an uploaded or ineligible record, and reaching 3
     * stops the run.
     */
    private int failedAttempts = 0;
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static JsonLogUploader instance;
    private final String productName;
    private Context context;
    private LogDatabase db;
    private static final String TAG = "SMC.JsonLogUploader";

    /**
     * Keeps the context passed by the first getInstance call; contexts passed on later calls are
     * ignored.
     */
    private JsonLogUploader(Context context)
    {
        this.context = context;
        // The ticketHelper field is declared further down, next to markUploaded.
        this.ticketHelper = new TicketHelper(context);
        this.db = LogDatabase.getInstance(context);
        this.productName = CoreUtil.getProductName(this.context);
    }

    /*
     * Result codes: 0 = not eligible, 1 = no connectivity, 2 = ticket request failed,
     * 3 = uploaded, 4 = upload failed, 5 = postponed on this network, 6 = DNCS received.
     */
    private synchronized int uploadLogFile(TicketHelper.LogUploadRecord record,
                                           UploadListener listener, String deviceId)
    {
        // An ineligible record returns 0 without notifying the listener, and uploadRecords moves
        // on to the next record.
        if (!shouldUpload(record))
        {
            Logger.i(TAG, "File not eligible for upload : ", record.zipFileName);
            return 0;
        }

        // A non-null listener marks a user-initiated upload. Background runs from
        // uploadInBackground pass null, so they are postponed on unknown or premium Wi-Fi and when
        // only MDS is connected.
        boolean isUserInitiated = (listener != null) ? true : false;

        ConnectionManagerSM connectionManager = ConnectionManagerSM.getInstance(this.context);
        final WifiUtil wifiUtil = WifiUtil.getsInstance(this.context);
        // With an initialized connection manager, Wi-Fi may postpone only background uploads (5),
        // no Wi-Fi and no MDS gives 1, and MDS alone postpones background uploads. Without it, the
        // code falls back to the WifiUtil and MdsUtil checks below.
        if(connectionManager.isInitialized())
        {
            if(connectionManager.isWifiConnected())
            {
                if(!isUserInitiated)
                {
                    WiFiNetwork wiFiNetwork = NetworkService.getInstance(this.context).getActiveNetwork();
                    // For example, a background run with no active network returns 5, and
                    // uploadRecords then stops the whole run, not just this record.
                    if(wiFiNetwork == null || (wiFiNetwork.isIpassIdentifiedNetwork() && OaaUtils.isPremiumNetwork(wiFiNetwork.getAccessType())))
                        return 5;
                }
            }
            else if(!connectionManager.isMdsConnected())
            {
                // The listener is told 1 for no connectivity; for background runs
                // notifyUploadStatus does nothing.
                notifyUploadStatus(listener, 1, deviceId);
                return 1;
            }
            else if(!isUserInitiated)
                return 5;
        }
        else if(!isUserInitiated)
        {
            // A background run without an initialized manager needs Wi-Fi; MDS alone is not enough
            // here.
            if(!wifiUtil.isConnected())
                return 1;
        }
        else if(!wifiUtil.isConnected() && !MdsUtil.isMdsConnected(this.context))
        {
            // A user-initiated run only needs one of Wi-Fi or MDS.
            notifyUploadStatus(listener, 1, deviceId);
            return 1;
        }

        // The ticket is requested from the log service URL held in Config.
        Config con = Config.getInstance(this.context);
        String logRequestTicketEndpoint = con.getLogServiceUrl();

        TicketHelper.TicketResponse data =
                ticketHelper.requestTicket(record, logRequestTicketEndpoint);
        Logger.i(TAG, "Ticket response : ", data);

        // A null response means no usable ticket reply and is reported as ticket failure 2.
        if (data == null)
        {
            Logger.i(TAG, "Response data from server is null");
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        Logger.i(TAG, String.format("Http Response : %s", data.status));
        // Ticket statuses are checked in this order: 401, 400 and 404 fail with 2, then 200 sets a
        // hold-off, then 401–600 fail. Any status other than 201 also fails, so only 201 reaches
        // the upload.
        if (data.status == 401)
        {
            Logger.i(TAG, "Client not authorized");
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        if (data.status == 400)
        {
            Logger.i(TAG, "Invalid input data");
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        if (data.status == 404)
        {
            Logger.i(TAG, "Requested resource not found");
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        if (data.status == 200)
        {
            Logger.i(TAG, String.format("DNCS occurred. Value = %s", data.dncs));
            // dncs arrives in seconds and is converted to milliseconds. For example, dncs = 3600
            // at time T stores T + 3,600,000, and performUpload returns false until then.
            long newDncs = System.currentTimeMillis() + (data.dncs * 1000);
            ApplicationPrefs pref = ApplicationPrefs.getInstance(this.context);
            pref.setJsonLogDncs(newDncs);
            // The listener is told 1 while the method returns 6, which makes uploadRecords stop
            // the run.
            notifyUploadStatus(listener, 1, deviceId);
            return 6;
        }

        // Since 400, 401 and 404 were handled above, this range catches 402–403 and 405–600.
        if (data.status > 400 && data.status <= 600)
        {
            Logger.i(TAG, "Unknown error : ", data.status);
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        // Anything left, such as 3xx, 2xx other than 200 and 201, or values above 600, is treated
        // as ticket failure 2.
        if (data.status != 201)
        {
            Logger.i(TAG, "Unknown error : ", data.status);
            notifyUploadStatus(listener, 2, deviceId);
            return 2;
        }

        // The ticket decides where and how the zip is sent: collector URL, HTTP method and content
        // type.
        String file  = getZipFilePath(record.zipFileName),
               url = data.logCollectorUrl,
               method = data.method,
               contentType = data.contentType;
        // This is the sum of the compressed sizes of the zip entries, the same figure
        // uploadRecords stored in logDumpSize. It is 0 when the file cannot be opened, and a zero
        // size is only logged, so it still goes through the size check below.
        long uncompressedSize = getZipCompressedSize(file);
        if (uncompressedSize == 0)
        {
            Logger.i(TAG, "Log file size for ", record.zipFileName,
                     " is zero.");
        }
        // The file is sent only if it fits within the size the ticket permits. A file that is too
        // large returns 4, so uploadRecords counts it as a failed attempt.
        if (uncompressedSize <= data.fileSize)
        {
            // Only HTTP 200 counts as success; any other code, including 0 from HttpSender, ends
            // in 4.
            int uploadStatus = sendZipToServer(url, method, contentType, file);
            if (uploadStatus == HttpURLConnection.HTTP_OK)
            {
                // The database and zip are updated before the listener hears of the success, so a
                // listener sees the record already removed.
                markUploaded(record, data, file);
                notifyUploadResult(listener, data, deviceId);
                return 3;
            }
            // A failed send is reported to the listener as 2 with an empty ticket id.
            notifyUploadResult(listener, null, deviceId);
            Logger.i(TAG, String.format("File is not uploaded. StatusCode = %s", uploadStatus));
            return 4;
        }
        else
        {
            notifyUploadResult(listener, null, deviceId);
            return 4;
        }
    }

    /**
     * Maps the ticket's method string to a send type. GET and any unlisted method both map to
     * SEND_NONE.
     */
    private synchronized int sendZipToServer(String url, String method, String contentType, String filePath)
    {
        Logger.i(TAG, "uploading zip file to server with params : ", url, method, contentType, filePath);
        int methodType = SEND_NONE;
        switch (method) {
            case "GET":
                methodType = SEND_NONE;
                break;
            case "POST":
                methodType = SEND_POST;
                break;
            case "PUT":
                methodType = SEND_PUT;
                break;
        }
        // A fresh HttpSender and client are made for each upload. The content type is set on that
        // client before a synchronous send, so the returned status code is the server's reply.
        HttpSender httpsender = new HttpSender(Constants.appName);
        OMHttpClient httpClient =  httpsender.getHttpClient();
        httpClient.setContentType(contentType);
        int uploadResponseStatus = httpsender.sendHttpRequest(url, methodType, filePath, true);
        Logger.i(TAG, "Status code after uploading .zip file server : ", uploadResponseStatus);
        return uploadResponseStatus;
    }

    private static final int SEND_NONE = 0, SEND_POST = 1, SEND_PUT = 3;

    /**
     * The Date is an instant, so the short name comes from the formatter's default time zone
     * rather than the GMT calendar.
     */
    private String getTimeZoneName()
    {
        Date currentDT =  Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("z", Locale.US);
        return formatter.format(currentDT);
    }

    /**
     * The result has milliseconds and a numeric zone offset from the default time zone, such as
     * +0000.
     */
    private String formatTimestamp(long timestamp)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Date date = new Date(timestamp);
        return (formatter.format(date));
    }


    /**
     * Builds a path of the form <JsonLogs/send dir>/<name>.zip; the name is stored without the
     * .zip extension.
     */
    private String getZipFilePath(String fileName)
    {
        File zipLogDir = CoreUtil.getSubDirectory(this.context, "JsonLogs",
                "send");
        return zipLogDir.getAbsolutePath() + File.separator + fileName + ".zip";
    }

    /**
     * Activation rows are added before connection rows and the list is then reversed, so
     * connection records come first, each group in reverse order. On an exception, whatever was
     * added so far is returned, possibly unreversed.
     */
    private List<TicketHelper.LogUploadRecord> getAllLogData(LogDatabase db)
    {
        List<TicketHelper.LogUploadRecord> upList = new ArrayList<>();
        try
        {
            upList.addAll(db.getAllActivationData());
            upList.addAll(db.getAllConnectionData());
            Collections.reverse(upList);
        }
        catch(Exception e)
        {
            Logger.e(TAG, e.getMessage());
        }

        return upList;
    }

    /**
     * Status-only notices carry an empty ticket id.
     */
    private void notifyUploadStatus(UploadListener listener, int status, String inistall_id)
    {
        if(listener != null)
        {
            UploadResult uploadres = new UploadResult("", inistall_id);
            listener.onUploadStatus(status, uploadres);
        }
    }

    /**
     * A non-null ticket means success (3, with the ticket id); null means failure (2, with an
     * empty id).
     */
    private void notifyUploadResult(UploadListener listener, TicketHelper.TicketResponse data, String inistall_id)
    {
        if(listener != null)
        {
            if(data != null) {//user initiated call. notify upload result.
                UploadResult uploadres = new UploadResult(data.ticketId, inistall_id);
                listener.onUploadStatus(3, uploadres);
            }
            else
            {
                UploadResult uploadres = new UploadResult("", inistall_id);
                listener.onUploadStatus(2, uploadres);
            }
        }
    }

    /**
     * The parameter named ticketHelper is the upload record. The steps run in order: store the
     * ticket id and status, append a status line, delete the row, then delete the zip. An
     * exception stops the remaining steps and is only logged.
     */
    private void markUploaded(TicketHelper.LogUploadRecord ticketHelper,
                              TicketHelper.TicketResponse data, String filePath)
    {
        try
        {
            iPassFile absoluteFilePath = new iPassFile(filePath);
            // A flow of "activation" in any letter case goes to the activation table; any other
            // flow is handled as a connection.
            if(ticketHelper.flow.equalsIgnoreCase("activation")) {
                db.updateActivationTicketIdAndStatus(data.ticketId,
                        "Uploaded", ticketHelper.transactionId);
                /*-- Writing to failure file --*/
                ticketHelper.ticketId = data.ticketId;
                ticketHelper.extra = "Uploaded";
                JsonLogUtils.writeUploadStatus(ticketHelper.toString(), this.context);
                int rowsAffected = db.deleteActivationData(ticketHelper.zipFileName);
                Logger.i(TAG, "No of rows affected to delete ", ticketHelper.zipFileName, " from db is ", rowsAffected);
                // uploadLogFile builds filePath from this same zipFileName, so for its calls the
                // check passes and the zip is deleted.
                if (filePath.contains(ticketHelper.zipFileName))
                {
                    boolean isFileDeleted = absoluteFilePath.delete();
                    Logger.i(TAG, "Activation : File is deleted on Successful response : ", isFileDeleted);
                }
            }
            else {
                db.updateConnectionTicketIdAndStatus(data.ticketId,
                        "Uploaded", ticketHelper.transactionId);
                /*-- Writing to failure file --*/
                ticketHelper.ticketId = data.ticketId;
                ticketHelper.extra = "Uploaded";
                JsonLogUtils.writeUploadStatus(ticketHelper.toString(), this.context);

                int rowsAffected = db.deleteConnectionData(ticketHelper.zipFileName);
                Logger.i(TAG, "No of rows affected to delete ", ticketHelper.zipFileName, " from db is ", rowsAffected);
                if (filePath.contains(ticketHelper.zipFileName))
                {
                    boolean isFileDeleted = absoluteFilePath.delete();
                    Logger.i(TAG, "Connection : File is deleted on Successful response : ", isFileDeleted);
                }
            }
        }
        catch(Exception e)
        {
            Logger.e(TAG, e.getMessage());
        }
    }

    private TicketHelper ticketHelper;

    /**
     * Device and config values are read once per run and copied into every record before its
     * upload.
     */
    private void uploadRecords(List<TicketHelper.LogUploadRecord> data, UploadListener listener)
    {
        Config conf = Config.getInstance(this.context);
        String inistall_id = DeviceInfo.getSecuredDeviceId(this.context);
        String platform = conf.getPlatform();
        // A null or empty platform from Config falls back to "Android".
        if(StringUtils.isNullOrEmpty(platform))
            platform = "Android";
        String client_version = CoreUtil.getProductVersion(this.context);
        String version_code = context.getString(StringRes.log_version_code);
        String logdump_version = context.getString(StringRes.log_dump_version);
        String company_id = StringUtils.null2Empty(conf.getCompanyID());
        String profile_id = StringUtils.null2Empty(conf.getProfileID());
        String time_zone = getTimeZoneName();
        UserPreferences pref = UserPreferences.getInstance(context);
        String email = pref.getActivationEmail();
        
        if(data.size() > 0)
        {
            boolean bstop = false;
            for (TicketHelper.LogUploadRecord record: data)
            {
                // createdAt must hold epoch milliseconds as decimal text. It is replaced by the
                // formatted timestamp before the ticket request.
                record.createdAt  = formatTimestamp(Long.parseLong(record.createdAt));
                record.installId  = inistall_id;
                record.platform = platform;
                record.clientVersion = client_version;
                record.productName = productName;
                record.version = version_code;
                record.logDumpVersion = logdump_version;
                record.companyId = company_id;
                record.profileId = profile_id;
                record.dialerId = ConnectionManagerSM.getInstance(this.context).getDialerId();
                record.osVersion = android.os.Build.VERSION.RELEASE;
                record.timeZone = time_zone;
                // The email and NAI are passed through CoreUtil's filtering helpers before being
                // sent.
                record.email = CoreUtil.getLogFilteredString(email, 2);
                record.nai = CoreUtil.obfuscateUsername(record.nai, 2, false, this.context);
                // Records the compressed zip size in the ticket request, the same figure
                // uploadLogFile later checks against the ticket's fileSize.
                record.logDumpSize = getZipCompressedSize(getZipFilePath(record.zipFileName));
                int status = uploadLogFile(record, listener, inistall_id);
                // Outcomes 3 and 0 reset the failure streak. Outcomes 6, 5 and 1 stop the run,
                // since later records would meet the same hold-off or network. Outcomes 2 and 4
                // record an attempt in the database; for example, 2, 4, 2 stops after the third,
                // while 2, 3, 2 keeps going.
                switch (status) {
                    case 3:
                    case 0:
                        failedAttempts = 0;
                        break;
                    case 6:
                    case 5:
                    case 1:
                        bstop = true;
                        break;
                    case 2:
                    case 4:
                        db.updateUploadAttempt(record);
                        failedAttempts++;
                        if (failedAttempts >= 3)
                            bstop = true;
                        break;
                    default:
                }
                if (bstop)
                {
                    Logger.i(TAG, "Aborting log upload");
                    break;
                }
            }
        }
    }

    /**
     * Checks if the json log is eligible for upload or not. Eligibility is determined
     * by checking if the retry count has been exceeded. If not, the last upload
     * time is checked. If the last upload time is more than the threshold, then the
     * file is eligible for upload
     * @param uploadRecord         json log upload record
     * @return                     true if file is eligible for upload otherwise false
     */
    private boolean shouldUpload(TicketHelper.LogUploadRecord uploadRecord)
    {
        long lastAttempt = uploadRecord.lastUploadAttempt;
        int attemptCount = uploadRecord.uploadAttempts;

        // Records with fewer than 3 stored attempts go at once. For example, with 3 attempts, a
        // last try 25 hours ago is eligible and one 23 hours ago is not.
        if (attemptCount < 3)
        {
            return true;
        }

        // retry file upload if the last attempt was more than a day ago
        return System.currentTimeMillis() - lastAttempt > 24 * 60 * 60 * 1000L;
    }

    /**
     * Get the sum of the compressed sizes of the zip file entries.
     * @param fileName     Zip file name
     * @return             compressed size of zip file
     */
    private long getZipCompressedSize(String fileName)
    {
        // Despite the variable name, this adds compressed entry sizes.
        long totalUncompressedSize = 0;
        ZipFile zipFile = null;
        try
        {
            // A missing or unreadable file is logged and yields the sum so far, which is 0 if
            // opening failed; the finally block closes the file in every case.
            zipFile = new ZipFile(fileName);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = e.nextElement();
                totalUncompressedSize += entry.getCompressedSize();
            }
        }
        catch (IOException e)
        {
            Logger.e(TAG, e.getMessage());
        }
        finally
        {
            try
            {
                if (zipFile != null)
                    zipFile.close();
            }
            catch (IOException e)
            {
                Logger.e(TAG, e.getMessage());
            }
        }
        return totalUncompressedSize;
    }

    private List<TicketHelper.LogUploadRecord> getRecentLogData(LogDatabase db)
    {
        List<TicketHelper.LogUploadRecord> records = new ArrayList<>();
        try
        {
            // Up to 5 of the latest auth-error records come first. Other records are appended only
            // when fewer than 5 were found.
            List<TicketHelper.LogUploadRecord> authErrors = db.getLatestAuthErrors(5);
            records.addAll(authErrors);
            /* append rest of the log if number of authErrors < number of max upload in latest flow */
            if (records.size() < 5)
            {
                List<TicketHelper.LogUploadRecord> upList = new ArrayList<>();
                upList.addAll(db.getAllActivationData());
                upList.addAll(db.getAllConnectionData());
                Collections.reverse(upList);
                // Removes the auth-error records already taken so they are not listed twice; this
                // relies on LogUploadRecord equality.
                upList.removeAll(authErrors);

                int index = 0;
                while (index < upList.size() && records.size() <= 5)
                {
                    TicketHelper.LogUploadRecord rec = upList.get(index);
                    records.add(rec);
                    index++;
                }
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, e.getMessage());
        }
        return records;
    }

    /**
     * Returns the same instance on every call; the class lock keeps concurrent first calls from
     * creating two.
     */
    public static synchronized JsonLogUploader getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new JsonLogUploader(context);
        }

        return instance;
    }

    /**
     * Runs a full or recent upload on a new thread with no listener, so the background network
     * rules apply. The caller does not wait for it, and any exception is only logged.
     */
    void uploadInBackground(final int uploadType)
    {
        try
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        performUpload(uploadType, db, null);
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }).start();
        }
        catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    void uploadRecentLogs(UploadListener listener)
    {
        // Runs on the caller's thread. Because performUpload is synchronized on the instance, it
        // waits while another upload is in progress.
        performUpload(2, db, listener);
    }

    /**
     * Uploads the recent logs, among them the one just collected, and reports the outcome to the
     * callback; with a null callback the logs go without a report.
     */
    void registerUploadCallback(LogUploadCallback callback)
    {
        uploadRecentLogs(callback);
    }

    /**
     * Checks if DNCS is on hold or not, then collects the records for the
     * upload type (1 = all logs, 2 = recent logs) and calls uploadRecords.
     */
    synchronized boolean performUpload(int uploadType, LogDatabase db, UploadListener listener)
    {
        // Each run starts a fresh failure streak.
        failedAttempts = 0;
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
        long dncs = prefs.getJsonLogDncs();
        // The hold-off time is written by uploadLogFile on a 200 ticket; a stored time of 0 or in
        // the past lets the run proceed.
        if (System.currentTimeMillis() < dncs)
        {
            Logger.i(TAG, "DNCS active. Not uploading records");
            // Don't upload the log file.
            return false;
        }

        List<TicketHelper.LogUploadRecord> activationData = new ArrayList<>();
        // Any upload type other than 1 or 2 leaves the list empty, so the method returns false.
        switch (uploadType)
        {
            case 1:
                activationData = getAllLogData(db);
                break;
            case 2:
                activationData = getRecentLogData(db);
                break;
            default:
                Logger.i(TAG, "Not uploading any file.");
        }

        // True only means records were handed to uploadRecords, not that any of them were
        // uploaded.
        if (activationData.size() > 0)
        {
            Logger.i(TAG, "Uploading files. Count = ", activationData.size());
            uploadRecords(activationData, listener);
            return true;
        }
        return false;
    }

    /* Send Objs */
    private class HttpSender implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public HttpSender(String client_id) {
            // The client reports back to this object, but the callback below is empty, since sends
            // are made synchronously.
            httpClient = new OMHttpClient(this, client_id);
        }

        public OMHttpClient getHttpClient() {
            return (httpClient);
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest request) {

        }

        /**
         * The status code is read only for synchronous sends; asynchronous sends return 0. The
         * boolean from the client is only logged.
         */
        public int sendHttpRequest(String urlStr, int x, String filePath, boolean isSynchronous) {
            boolean sret = httpClient.sendHttpRequest(urlStr, x, new File(filePath), isSynchronous, 20);
            int retcode = 0;
            if (sret) {
                Logger.i("sendHttpRequest return value=true");
            }

            if (isSynchronous) {
                retcode = httpClient.getStatusCode();
            }

            return retcode;
        }
    }
}
