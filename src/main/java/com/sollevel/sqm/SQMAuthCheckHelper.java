/*
 * Builds an authentication-check diagnostic record, stores it through SQMDataCollector, and later
 * uploads the stored records as one XML document. createAuthCheckRecord writes a record only when
 * the auth-check result or the NAI differs from the pair saved after the previous write, and then
 * saves the new pair. sendAuthCheckRecord moves the accumulated record file to a separate send
 * file, wraps its contents in the record's XML header and footer, and posts it. The inner
 * uploader's callback deletes the send file on HTTP 200, so after a failed upload the file stays
 * and is sent again on the next call.
 */
package com.sollevel.sqm;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class SQMAuthCheckHelper {
    /**
     * Set by getInstance on its first call; createAuthCheckRecord does nothing until it is set.
     */
    private static SQMAuthCheckHelper helperInstance = null;
    private static String TAG = "OM.SQMAuthCheckHelper";
    private Context context = null;
    /**
     * One record object is reused for every write, and each createAuthCheckRecord overwrites its
     * attributes. Its file names decide which files the send path renames, reads and deletes.
     */
    private SQMAuthCheckRecord authCheckRecord = new SQMAuthCheckRecord();

    public SQMAuthCheckHelper(Context context) {
        this.context = context;
    }


    private void closeReader(FileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    private void addAttribute(String key, String value) {
        this.authCheckRecord.setAttribute(key, value);
    }

    /**
     * Lazily creates the shared instance without synchronization; the context from the first call
     * is kept and contexts passed later are ignored.
     */
    public static SQMAuthCheckHelper getInstance(Context context) {

        if (helperInstance == null) {
            helperInstance = new SQMAuthCheckHelper(context);
        }

        return helperInstance;
    }

    public void createAuthCheckRecord() {
        if (helperInstance != null) {
            try {
                String nai;
                UserPreferences userPrefs = UserPreferences.getInstance(context);
                // Saved credentials give the formatted NAI and otherwise the unverified one, so
                // the comparison below uses whichever NAI is currently in effect.
                if (userPrefs.areCredentialsSaved()) {
                    nai = CredentialUtil.getFormattedNai(context);
                } else {
                    nai = CredentialUtil.getUnverifiedNai(context);
                }
                String authCheckStatus = userPrefs.getAuthCheckResult();

                // Duplicate suppression: when both the result and the NAI equal the values stored
                // after the last write, nothing is recorded.
                if (userPrefs.getPreviousAuthCheck().equals(authCheckStatus) && userPrefs.getPreviousNAIForAuthCheck().equals(nai))
                    return;

                String clientId = ApplicationPrefs.getInstance(context).getClientID();
                Config config = Config.getInstance(context);
                // Joins the trimmed profile ID and version as "<id>.V<version>"; for example " 12
                // " and "3" give "12.V3".
                String profileId_Ver = config.getProfileID().trim() + ".V" + config.getProfileVersion().trim();
                String sessionId = ConnectionManagerSM.getInstance(context).getCurrentSessionId();
                addAttribute("extAttr1", profileId_Ver);
                addAttribute("extAttr2", clientId);
                addAttribute("extAttr3", sessionId);
                addAttribute("extAttr4", nai);
                this.authCheckRecord.setPayload(authCheckStatus);
                SQMDataCollector sqmDataCollector = SQMDataCollector.getInstance(context);
                this.authCheckRecord.setRecType("diag");
                sqmDataCollector.writeSQMRecord(this.authCheckRecord);
                // The previous values are stored only after the write call returns, so an
                // exception before this point leaves them unchanged and the next call tries again.
                userPrefs.setPreviousAuthCheck(authCheckStatus);
                userPrefs.setPreviousNAIForAuthCheck(nai);
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
    }


    public void sendAuthCheckRecord() {
        File file;
        File authSendRecord = new File(this.authCheckRecord.getFileName(context));
        file = new File(this.authCheckRecord.getSendFileName(context));
        // An existing send file is reused as it is, so an unsent earlier batch goes out before
        // newer records are moved over. The record file is renamed to the send file only when no
        // send file exists, and when neither file exists there is nothing to send.
        synchronized (this) {
            try {
                if (!file.exists()) {
                    if (!authSendRecord.exists()) {
                        return;
                    } else {
                        authSendRecord.renameTo(file);
                    }

                }
            } catch (java.lang.SecurityException ex) {
                String errMsg = String.format("sendSQMRecords: rename failed %s", ex.getMessage());
                Logger.error(TAG, errMsg);
                return;
            }
        }

        // Size guard: a send file of zero length or longer than 350000 bytes is discarded, while
        // exactly 350000 is still sent. A file that does not exist reports length 0 and takes this
        // path as well.
        long l = file.length();
        if ((l > 350000) || (l == 0)) {
            file.delete();
            Logger.error(TAG, "SQM file is too large, ignoring sendAuthCheckRecord() and deleting existing contents");
            return;
        }

        // The initial capacity is the file length plus 100 for the header and footer.
        StringBuffer sBuff = new StringBuffer((int) file.length() + 100);
        sBuff.append(this.authCheckRecord.getXMLHeader());
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            char[] buf = new char[1024];
            int nread;
            // read returns -1 at end of stream, which ends the loop.
            while ((nread = fileReader.read(buf)) > 0) {
                sBuff.append(buf, 0, nread);
            }

            sBuff.append(this.authCheckRecord.getXMLFooter());

            String url = Config.getInstance(context).getSqmConnectionQualityUrl();
            // With no URL configured nothing is posted and the send file stays for a later call.
            if (!StringUtils.isNullOrEmpty(url)) {
                Logger.debug(TAG, "Sending Auth Check  records");
                AuthCheckUploader authCheckUploader = new AuthCheckUploader("ExampleSQM");
                authCheckUploader.getHttpClient().setContentType("text/xml");

                // The int argument named post is passed as 1, and the body is the wrapped XML with
                // the text/xml content type set above.
                authCheckUploader.sendHttpRequest(url, 1, sBuff.toString());
            }
        } catch (Exception ex) {
            String errMsg = String.format("sendSQMRecords: buffer creation failed %s", ex.getMessage());
            Logger.error(TAG, errMsg);
        } finally {
            // Closes the reader whether reading or posting failed; the outcome of the upload is
            // handled later in the callback.
            closeReader(fileReader);
        }
    }


    /**
     * Uploads the auth check records to the server
     */
    private class AuthCheckUploader implements HttpCallback {
        /**
         * The HTTP client is built with this object as its callback, so each uploader pairs one
         * request with its own result handling.
         */
        OMHttpClient httpClient = null;

        public AuthCheckUploader(String userAgent) {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() {
            return this.httpClient;
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest request) {
            // Only status 200 counts as success; any other status keeps the send file and logs the
            // status and any response body.
            int httpStatus = this.httpClient.getStatusCode();
            if (httpStatus == 200) {
                try {
                    File sendFile = new File(authCheckRecord.getSendFileName(context));
                    // A failed delete is only logged, and the file is then sent again on the next
                    // call.
                    if (!sendFile.delete()) {
                        String errMsg = String.format("Unable to delete %s", authCheckRecord.getSendFileName(context));
                        Logger.error(TAG, errMsg);
                    }
                } catch (java.lang.SecurityException ex) {
                    String errMsg = String.format("SecurityException %s", ex.getMessage());
                    Logger.error(TAG, errMsg);
                }

                Logger.info(TAG, "Successfully sent auth check records");
            } else {
                Logger.error(TAG, String.format("Failed to upload SQM auth check records: HTTP status=%d", httpClient.getStatusCode()));

                //if there is any error message from server log, then log it
                if (this.httpClient.getResponseData() != null) {
                    Logger.error(TAG, this.httpClient.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String url, int post, String data) {
            this.httpClient.sendHttpRequest(url, post, data);
        }
    }

}
