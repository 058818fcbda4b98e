/*
 * Writes iSEEL diagnostic SQM records of type diag and uploads the stored records to the
 * connection quality URL. createRecord fills the single reused record with the profile, client and
 * session identifiers plus the caller's source and NAI, then passes it to SQMDataCollector; any
 * failure is logged rather than thrown. sendDiagRecords moves the record file to its send name,
 * checks its size, wraps the contents in the record's XML header and footer, and posts the result.
 * The uploader's callback deletes the send file only on HTTP 200, so a failed batch is posted
 * again on the next call.
 */
package com.sollevel.sqm;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class IseelDiagHelper
{
    private static String tag = "OM.SQMIseelDiagHelper";

    private static IseelDiagHelper instance;
    private SQMIseelDiagRecord record = null;
    private Context context;

    public IseelDiagHelper(Context context)
    {
        record = new SQMIseelDiagRecord();
        this.context = context;
    }

    private void closeReader(FileReader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                Logger.error(tag, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Only one instance of this is needed
     * @param context The application Context
     * @return Instance of IseelDiagHelper
     */
    public synchronized static IseelDiagHelper getInstance(Context context)
    {
        // Creates the helper on first use under the class lock, so concurrent first calls get one
        // shared helper; later calls ignore their context argument.
        if (instance == null)
        {
            instance = new IseelDiagHelper(context);
        }
        return instance;
    }

    /**
     * Create an iSEEL diagnostic connection record
     * @param source
     * @param nai
     */
    public void createRecord(String source, String nai)
    {
        try
        {
            Config config = Config.getInstance(context);
            // Example: profile ID " P1 " and version "2" give P1.V2; a null ID or version makes
            // trim throw, and the catch below logs it.
            String profId = String.format("%s.V%s", config.getProfileID().trim(), config.getProfileVersion().trim());
            String mcmId = ApplicationPrefs.getInstance(context).getClientID();
            // The session id is whatever the connection manager reports as current when this call
            // runs.
            String sessionId = ConnectionManagerSM.getInstance(context).getCurrentSessionId();
            // No clear is done first; each call sets these same four keys and the NAI on the
            // reused record.
            record.setAttribute("extAttr1", profId);
            record.setAttribute("extAttr2", mcmId);
            record.setAttribute("extAttr3", sessionId);
            record.setAttribute("extAttr4", source);
            record.setNai(nai);
            record.setRecType("diag");
            SQMDataCollector collector = SQMDataCollector.getInstance(context);
            collector.writeSQMRecord(record);
        }
        catch (Exception e)
        {
            Logger.error(tag, "exception while creating iSeel diag record");
            Logger.error(tag, e);
        }
    }

    /**
     * Sends the SQM diagnostic record if it exists
    */
    public void sendDiagRecords()
    {
        File file = new File(record.getFileName(context));
        File sendfile = new File(record.getSendFileName(context));
        // The check-and-rename is synchronized on the helper; a send file left by a failed upload
        // is resent as is, without newer records added.
        synchronized (this)
        {
            try
            {
                if (!sendfile.exists())
                {
                    if (!file.exists())
                    {
                        return;
                    }
                    // The rename result is not checked: if it does not happen, sendfile stays
                    // missing, its length reads 0, and it is deleted below.
                    file.renameTo(sendfile);
                }
            }
            catch (SecurityException e)
            {
                Logger.error(tag, String.format("ISEEL sendDiagRecord: rename failed %s", e.getMessage()));
                return;
            }
       }
       // Length is in bytes: a 400000-byte file exceeds the 350000 cap and is dropped, as is an
       // empty one.
       long filesize = sendfile.length();      
       // Delete the file if it's too large, or empty.
       if (( filesize > 350000L) || (filesize == 0)) 
       {
          sendfile.delete();
          Logger.error(tag, "SQM ISEEL diag file is too large, ignoring iseel sendDiagRecord() and deleting existing contents");
          return;
       }

       IseelDiagUploader uploader;
       // Capacity adds 100 chars of slack for the header and footer.
       StringBuffer buffer = new StringBuffer((int)sendfile.length() + 100);
       FileReader io = null;
       buffer.append(record.getXMLHeader());
       try
       {
          io = new FileReader(sendfile);

          try
          {
             char[] obuffer = new char[1024];
             int cnt;
             while ((cnt = io.read(obuffer)) > 0)
             {
                buffer.append(obuffer, 0, cnt);
             }
             buffer.append(record.getXMLFooter());
             // With an empty or unset URL nothing is posted, and the send file stays for the next
             // call.
             String url = Config.getInstance(context).getSqmConnectionQualityUrl();
                if (!StringUtils.isNullOrEmpty(url))
                {
                    Logger.debug(tag, "Sending iSEEL response diagnostic records");
                    // A new uploader is made for each send; its callback decides whether the send
                    // file is deleted.
                    uploader = new IseelDiagUploader("ExampleSQM");
                    uploader.getHttpClient().setContentType("text/xml");
                    uploader.sendHttpRequest(url, 1, buffer.toString());
             }
          }
          catch (Exception e)
          {
             Logger.error(tag, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
          }
          finally
          {
             closeReader(io);
          }
        }
        catch (Exception f)
        {
            // Reached when the FileReader cannot be opened; io is still null then, which
            // closeReader tolerates.
            Logger.error(tag, String.format("sendSQMRecords: buffer creation failed %s", f.getMessage()));
            closeReader(io);
        }
    }

    private class IseelDiagUploader implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public IseelDiagUploader(String userAgent)
        {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() { return httpClient; }

        @Override
        public void httpInterfaceCallback(OMHttpRequest httpReq)
        {
            // Only status 200 deletes the send file, found again through the shared record's
            // send-file name; other statuses keep it for a retry.
            if (httpClient.getStatusCode() == 200)
            {
                try
                {
                    File b = new File(record.getSendFileName(context));
                    if (!b.delete())
                    {
                        Logger.error(tag, String.format("Unable to delete %s", 
                             record.getSendFileName(context)));
                    }
                }
                catch (SecurityException e)
                {
                    Logger.error(tag, String.format("SecurityException %s", e.getMessage()));
                }
                Logger.info(tag, "Successfully sent iSEEL diag records");
            }
            else
            {
                Logger.error(tag, String.format("Failed to upload SQM iSEEL diag records: HTTP status=%d",
                    httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null)
                    Logger.error(tag, httpClient.getResponseData());
            }
        }
        public void sendHttpRequest (String url, int httpMethod, String data)
        {
            httpClient.sendHttpRequest(url, httpMethod, data);
        }
    }
}
