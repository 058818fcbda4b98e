/*
 * Builds ACA migration diagnostic records and uploads them as XML to the SQM connection quality
 * URL. createACADiagnosticRecord fills a new record with source, client and session attributes and
 * the migration payload, then hands it to the data collector for writing. sendAcaDigRecords
 * renames the pending record file to a send file, wraps its text in the record's XML header and
 * footer, and posts it through an inner callback. That callback deletes the send file only on HTTP
 * 200. Both paths replace the shared record field, and the callback reads that field to find the
 * file to delete.
 */
package com.sollevel.sqm;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import com.sollevel.aca.AcaMigrationData;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;

class AcaDiagnosticHelper {
    /**
     * Shared instance, created lazily by getInstance without locking; the Context from the first
     * call is kept for all later calls.
     */
    private static AcaDiagnosticHelper instance;
    private static String       TAG = "OM.SQMAcaDiagnosticHelper";
    /**
     * The record being built or sent. It is replaced at the start of each create or send call and
     * read again by the upload callback when the response arrives.
     */
    private SQMAcaDiagRecord    record;
    private Context             context;
    
    public AcaDiagnosticHelper(Context context) {
        this.context = context;
    }
    
    private void closeQuietly(FileReader reader) {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            Logger.e(TAG, "IOException: " , e.getMessage());
        }
    }
    
    private void putAttribute(String name, String val) {
        record.setAttribute(name, val);
    }
    
    public static AcaDiagnosticHelper getInstance(Context c) {
        if (instance == null) {
            instance = new AcaDiagnosticHelper(c);
        }
        return instance;
    }
    
    public void createACADiagnosticRecord(AcaMigrationData acaAccumulator) {

            // Returns without writing anything when no instance has been made through getInstance,
            // for example when only the public constructor was used.
            if (instance == null) {
                return;
            }
            
            record = new SQMAcaDiagRecord();
            
            Config  config = Config.getInstance(context);
            ApplicationPrefs  prefs = ApplicationPrefs.getInstance(context);
            // The app counts as activated only when the stored state equals 2; otherwise the
            // default source and the device id are used.
            boolean isActivated = (prefs.getAppActivatedState() == 2);
            String  profileId = config.getProfileID();
            String  profileVersion = config.getProfileVersion();
            String  clientId = null;
            String  sessionId = null;
            String  source = "0.V0";
            
            // Example: profile id " 12 " and version "3" give the source "12.V3" after trimming. A
            // missing id or version keeps "0.V0".
            if (isActivated && !StringUtils.isNullOrEmpty(profileId) && !StringUtils.isNullOrEmpty(profileVersion)) {
                source = profileId.trim() + ".V" + profileVersion.trim(); 
            }
            
            putAttribute("extAttr1", source);
            clientId = prefs.getClientID();
            sessionId = ConnectionManagerSM.getInstance(context).getCurrentSessionId();
            // Client and session ids are attached only when the app is activated and the client id
            // is not "00000". In every other case extAttr2 carries the secured device id and
            // extAttr3 is left unset.
            if (isActivated && !clientId.equals("00000")) {
                putAttribute("extAttr2", clientId);
                putAttribute("extAttr3", sessionId);
            }
            else{
                putAttribute("extAttr2", DeviceInfo.getSecuredDeviceId(context));
            }

            // The payload and record type are set before the write, because the collector receives
            // the finished record.
            record.setPayload(acaAccumulator);
            record.setRecType("diag");
            SQMDataCollector.getInstance(context).writeSQMRecord(record);
    }
    
    /**
     * Upload response handler that owns its HTTP client; the client calls httpInterfaceCallback
     * back when the request completes.
     */
    private class AcaDiagUploadCallback implements HttpCallback {
        OMHttpClient  httpClient = null;
        
        public AcaDiagUploadCallback(String clientName) {
            httpClient =  new OMHttpClient(this, clientName);
        }
        
        public OMHttpClient getHttpClient() {
            return httpClient;
        }
        
        public void httpInterfaceCallback(OMHttpRequest request) {
            // Only status 200 removes the send file. On any other status the file stays, and the
            // next sendAcaDigRecords call uploads it again instead of renaming a newer record
            // file.
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    File file = new File(record.getSendFileName(context));
                    if (!file.delete()) {
                        Logger.e(TAG, String.format("Unable to delete %s" , record.getSendFileName(context)));
                    }
                } catch (SecurityException e) {
                    Logger.e(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Logger.i(TAG, "Successfully sent aca diag records");
               
            }
            else {
                Logger.e(TAG, String.format("Failed to upload SQM aca diag records: HTTP status=%d", httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null) {
                    Logger.e(TAG, httpClient.getResponseData());
                }
            }
            
            return;
        }
        
        public void sendHttpRequest(String url, int method, String content) {
            httpClient.sendHttpRequest(url, method, content);
        }
    }
    
    /*
     * Moves the record file to the send file, reads it into a buffer with 100 chars of spare capacity
     * and uploads it to the SQM connection quality URL.
     */
    public void sendAcaDigRecords() {
        FileReader reader = null;
        
        record = new SQMAcaDiagRecord();
        File curfile = new File(record.getFileName(context));
        File sendingFileName = new File(record.getSendFileName(context));
         // Runs under the instance lock, so concurrent calls on the shared instance check and
         // rename one at a time. A send file left by an earlier upload is kept as is, and the
         // current record file stays in place; with neither file present there is nothing to send.
         synchronized(this) {
                try {
                        if (!sendingFileName.exists()) {
                            if (curfile.exists())
                                curfile.renameTo(sendingFileName);
                            else {
                                return;
                            }
                        }     
                    }  catch (SecurityException e) {
                        String errorString = String.format("sendAcaDigRecords: rename failed %s", e.getMessage());
                        Logger.e(TAG,  errorString);
                        return;
                    }
        }
        
        // length() returns 0 for a file that does not exist, so a rename that did not happen also
        // takes the branch below. At the other end, a 400000-byte file is deleted without being
        // read.
        long size = sendingFileName.length();
        if (size > 350000L || size == 0) {
            // Send file is empty or too large; discard it.
            sendingFileName.delete();
            Logger.e(TAG, "SQM file is too large, ignoring sendAcaDigRecords() and deleting existing contents");
            return;
        }
        
        /*
         * Create a StringBuffer to store the contents of the file
         */
        StringBuffer  fBuffer = new StringBuffer((int) sendingFileName.length() + 100);
        fBuffer.append(record.getXMLHeader());
        
        try {
            /*
             * Read the contents of the record file.
             */
            reader = new FileReader(sendingFileName);
            char[] buf = new char[1024];
            int n = 0;
            // read returns -1 at end of file, which ends the loop; text is appended in chunks of
            // up to 1024 chars.
            while ((n = reader.read(buf)) > 0) {
                fBuffer.append(buf, 0, n);
            }
            
            fBuffer.append(record.getXMLFooter());
            
            
            String urlString = Config.getInstance(context).getSqmConnectionQualityUrl();
            // With no URL configured, the buffer is built but nothing is sent, and the send file
            // stays for a later call.
            if (!StringUtils.isNullOrEmpty(urlString)) {
                Logger.d(TAG, "Sending ACA migration diagnostic records");
                AcaDiagUploadCallback uploader = new AcaDiagUploadCallback("iPassSQM");
                uploader.getHttpClient().setContentType("text/xml");
                // The uploaded content is the header, then the file text, then the footer.
                uploader.sendHttpRequest(urlString, 1, fBuffer.toString());
            }
        } catch (Exception e) {
            String errorString = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
            Logger.e(TAG,  errorString);
            
        } finally {
            closeQuietly(reader);
        }
    }
}
