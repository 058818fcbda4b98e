/*
 * Builds a false-positive SQM record of type diag from accumulated connection data, and later
 * uploads the stored records as one XML document. createFalsePositiveRecord clears the single
 * shared record and fills it from three sources: the passed accumulator, the BSSIDs tied to the
 * NetworkInfo SSID, and the global locationInfo accumulator. It then hands the record to
 * SQMDataCollector to write. sendFalsePositiveRecords renames the record's file to its send file,
 * wraps the contents in the record's XML header and footer, and posts the result with a
 * FalsePositiveUploader. The upload callback deletes the send file only on HTTP 200, so after a
 * failure the same batch is posted again on the next call.
 */
package com.sollevel.sqm;

import android.content.Context;

import accumulator.CompositeAccumulator;
import accumulator.DataAccumulatorManager;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import app.network2.NetworkService;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

class FalsePositiveHelper
{
    private Context context;
    /**
     * One record object is reused by every call: it is cleared before filling, and it also
     * supplies the file and send-file paths.
     */
    private SQMFalsePositiveRecord record;
    private static String tag = "OM.SQMFalsePositiveHelper";
    private static FalsePositiveHelper instance;


    public FalsePositiveHelper(Context context)
    {
        record = new SQMFalsePositiveRecord();
        this.context = context;
    }

    /**
     * Closes quietly: a null reader is ignored and a close failure is only logged, so this can be
     * called from both finally and catch paths.
     */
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

    private void loadAssociatedBssids(String ssid)
    {
        // A null SSID skips the NetworkService lookup, so this call sets no BSSID list on the
        // record.
        if (ssid != null)
        {
            NetworkService ns = NetworkService.getInstance(context);
            List<String> bssids = ns.getAssociatedBSSIDs(ssid);
            record.setBSSIDS(bssids);            
        }
    }
    
    private void addAttribute(String key, String value)
    {
        record.setAttribute(key, value);
    }
    
    /**
     * Returns instance when it is set; otherwise builds a new helper around the given context.
     */
    public static FalsePositiveHelper getInstance(Context context)
    {
        return (instance == null) ? new FalsePositiveHelper(context) : instance;
    }

    public void createFalsePositiveRecord(CompositeAccumulator list, String sadSessionId)
    {
        // With no record there is nothing to fill, so nothing is written.
        if (record == null)
        {
            return;
        }
        CompositeAccumulator wifiInforRecord;
        CompositeAccumulator locationInforRecord;
        // Clearing first drops the attributes from the previous call, because the same record
        // object is reused.
        record.clear();
        addAttribute("extAttr1", ApplicationPrefs.getInstance(context).getClientID());
        addAttribute("extAttr2", sadSessionId);
        // list is dereferenced without a null check, so callers must pass a non-null accumulator.
        addAttribute("extAttr3", list.getValue("locClass"));
        addAttribute("reasonCode", list.getValue("conn_fp_reasoncode"));

        wifiInforRecord = list.getAccumulator("NetworkInfo");
        if (wifiInforRecord != null)
        {
            loadAssociatedBssids(wifiInforRecord.getValue("ssid"));
        }

        // Location comes from the global accumulator manager, not from list, and is skipped when
        // that accumulator is absent.
        locationInforRecord = DataAccumulatorManager.getInstance().getAccumulator("locationInfo");
        if (locationInforRecord != null)
        {
            addAttribute("Lon", locationInforRecord.getValue("longitude"));
            addAttribute("Lat", locationInforRecord.getValue("latitude"));
            addAttribute("Source", locationInforRecord.getValue("locationSource"));
        }       
        // Finally write the allocated record
        SQMDataCollector collector = SQMDataCollector.getInstance(context);
        record.setRecType("diag");
        collector.writeSQMRecord(record);
    }
    
    public void sendFalsePositiveRecords()
    {
        File file = new File(record.getFileName(context));
        File sendfile = new File(record.getSendFileName(context));
        // The check-and-rename is synchronized on the helper, so two calls on one instance do not
        // both rename. A send file left by an earlier failed upload is sent again as is, without
        // folding in newer records.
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
                    // The result of renameTo is not checked: if the rename does not happen,
                    // sendfile stays missing, its length reads 0, and the branch below deletes it
                    // and returns.
                    file.renameTo(sendfile);
                }
            }
            catch (SecurityException e)
            {
                Logger.error(tag, String.format("sendSQMRecords: rename failed %s", e.getMessage()));
                return;
            }
        }
        // Length is in bytes: a 400000-byte batch exceeds the 350000 cap and is dropped, as is an
        // empty one, so neither is ever uploaded.
        long filesize = sendfile.length();
        // Delete the file if it's too large, or empty.
        if ((filesize > 350000L) || (filesize == 0))
        {
            sendfile.delete();
            Logger.error(tag, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
            return;
        }
        FalsePositiveUploader uploader;
        // Capacity adds 100 chars of slack over the file length to make room for the header and
        // footer.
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
                String url = Config.getInstance(context).getSqmFalsePositiveUrl();
                // Without a configured URL the batch is read but not posted, and the send file
                // stays for the next call.
                if (!StringUtils.isNullOrEmpty(url))
                {
                    Logger.debug(tag, "Sending False Positive  records");
                    // A new uploader is made for each send; its callback alone decides whether the
                    // send file is deleted.
                    uploader = new FalsePositiveUploader("ExampleSQM");
                    uploader.getHttpClient().setContentType("text/xml");
                    // Method code 1 is passed straight to OMHttpClient, and the outcome is handled
                    // in httpInterfaceCallback.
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
    /**
     * Each uploader owns its OMHttpClient and registers itself as that client's callback.
     */
    private class FalsePositiveUploader implements HttpCallback
    {
        OMHttpClient httpClient = null; 

        public FalsePositiveUploader(String userAgent)
        {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() { return httpClient; }

        @Override
        public void httpInterfaceCallback(OMHttpRequest httpReq)
        {
            // Only status 200 removes the send file; any other status keeps it for a retry and
            // logs the status and any response body.
            if (httpClient.getStatusCode() == 200)
            {
                try
                {
                    // The path is rebuilt from the shared record, giving the same send-file name
                    // that sendFalsePositiveRecords uploaded.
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
                Logger.info(tag, "Successfully sent SQM False Positive records");
            }
            else
            {
                Logger.error(tag, String.format("Failed to upload SQM False Positive record: HTTP status=%d",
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
