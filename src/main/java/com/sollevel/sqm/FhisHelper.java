/*
 * Builds FHIS SQM records of type diag from the authentication accumulator tree, and uploads each
 * pending FHIS record file in its own request. The constructor scans the app-private SQM directory
 * and registers matching files in the static file-name list kept by SQMFhisRecord.
 * createFhisRecord clears the shared record, fills it while holding the helper's lock, and writes
 * it through SQMDataCollector. sendFhisRecords reads each listed file and posts its contents
 * unchanged, using the list index as the request id. The uploader's callback maps that id back to
 * a list entry and deletes the file on HTTP 200; on any other status the file stays on disk.
 */
package com.sollevel.sqm;

import android.content.Context;
import android.content.res.Resources;

import com.mazuma.wifi.R;
import accumulator.Accumulator;
import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/*
 *  This class is used to create the FHIS SQM records
 *
 */
class FhisHelper
{
    private Context context;
    private SQMFhisRecord record;
    private static FhisHelper instance;
    private static String tag = "OM.SQMFhisHelper";
    /**
     * One uploader, and so one OMHttpClient, is shared by every send from this helper, so each
     * callback reads its status from that same client.
     */
    FhisUploader uploader;

    public FhisHelper(Context context)
    {
        record = new SQMFhisRecord();
        uploader = new FhisUploader("ExampleSQM");
        this.context = context;
        // Pending files are discovered only once, at construction; context must be assigned before
        // this call because the scan uses it.
        loadPendingFiles();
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


    private void addAttribute(String key, String value)
    {
        record.setAttribute(key, value);
    }

    private void loadPendingFiles(){
        // A null or empty listing adds nothing to the list.
        File smqFhisDir = context.getDir("SQM",Context.MODE_PRIVATE);
        File dir = new File(smqFhisDir, "/");
        File[] filesInDir = dir.listFiles();
        String filename;
        if(filesInDir != null && filesInDir.length != 0){
            for(int i =0; i < filesInDir.length ; i++){
                // The full path string is what gets stored, and sendFhisRecords later opens it
                // with new File.
                filename = filesInDir[i].toString();
                //if the file name is not already listed in the file names list held by SQMFhisRecord
                //than add it into the list
                if(!SQMFhisRecord.fileListContains(filename) &&
                    filename.contains("-sqm_fhis.xml") &&
                    !filename.contains("-sqm_fhis.xml.txt")) {
                    // Example: a/1-sqm_fhis.xml is added once; a/1-sqm_fhis.xml.txt and names
                    // without the suffix are skipped.
                    SQMFhisRecord.addFile(filename);
                }
            }
        }
    }

    //returns the profile id with the version
    private String getProfileIdVersion(){
        // Example: profile ID P1 with version 3 gives P1.V3; a null ID shows up as the text null,
        // as string concatenation does.
        Config config = Config.getInstance(context);
        String profileId = config.getProfileID();
        return (profileId + ".V" + config.getProfileVersion());

    }


    /**
     * Returns instance when it is set; otherwise builds a new helper, which also rescans the SQM
     * directory.
     */
    public static FhisHelper getInstance(Context context)
    {
        return (instance == null) ? new FhisHelper(context) : instance;
    }

    public void createFhisRecord(CompositeAccumulator list, String sadSessionId)
    {
        // The lock keeps the clear, the fill and the write of the shared record together, so two
        // concurrent calls on this instance cannot interleave attributes.
        synchronized (this) {
            if (record != null) {
                // Clearing drops the attributes from the previous call, because the same record
                // object is reused.
                record.clear();

                // without accumulated data the cleared record is still written
                if (list != null) {
                    // header
                    addAttribute("extAttr1", ApplicationPrefs.getInstance(context).getClientID());
                    addAttribute("extAttr2", sadSessionId);
                    addAttribute("extAttr4", getProfileIdVersion());

                    CompositeAccumulator wifiInforRecord;
                    wifiInforRecord = list.getAccumulator("NetworkInfo");
                    if (wifiInforRecord != null) {

                        String val = wifiInforRecord.getValue("ssid");
                        // In non-production builds a null or empty SSID stops the app with an
                        // AssertionError; in production builds the value is recorded as it is.
                        if (isDebugBuild(context) && StringUtils.isNullOrEmpty(val)) {
                            throw new AssertionError("Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");
                        }
                        addAttribute("ssid",val);
                        val = wifiInforRecord.getValue("accessPointMacAddress");
                        // The bssid key is set again below from the FHIS login info when that info
                        // exists.
                        addAttribute("bssid", val);
                    }

                    // The chain is checked step by step: Authentication is looked up in list only
                    // when AmIOnTrace exists, FHIS only under Authentication, and login info only
                    // under FHIS. A gap at any step leaves logInfo null.
                    CompositeAccumulator achord = list.getAccumulator("AmIOnTrace");
                    CompositeAccumulator auth = null;
                    CompositeAccumulator fhis = null;
                    CompositeAccumulator logInfo = null;
                    if (achord != null) {
                        auth = list.getAccumulator("Authentication");
                    }
                    if (auth != null) {
                        fhis = auth.getAccumulator("FHIS");
                    }
                    if (fhis != null) {
                        logInfo = fhis.getAccumulator("FhisLoginInfo");
                    }

                    if (logInfo == null) {
                        // the trace, authentication, FHIS or login info accumulator is missing
                        addAttribute("extAttr3", Integer.toString(22009));
                    } else {
                        // When login info is present, the error code comes from it instead of the
                        // fixed fallback value.
                        addAttribute("extAttr3", logInfo.getValue("sqmFhisErrorCode"));
                        addAttribute("captivePageSource", logInfo.getValue("captivePageSource"));
                        addAttribute("probeURL", logInfo.getValue("probeURL"));
                        addAttribute("bssid", logInfo.getValue("bssid"));
                        addAttribute("regexMatch", logInfo.getValue("regexMatch"));
                        addAttribute("regex", logInfo.getValue("regex"));
                        addAttribute("fhisconfig", logInfo.getValue("fhisconfig"));

                        // Each queue entry is cast to LeafAccumulator and its value is joined
                        // inside braces: actions A and B give { A B}, and an empty queue gives {}.
                        List<Accumulator> actionsQueueLogList = logInfo.getAccumulator("fhisActionsQueue").getList();
                        StringBuilder actionsQueueLog = new StringBuilder();
                        actionsQueueLog.append("{");
                        for (int i = 0; i < actionsQueueLogList.size(); i++) {
                            String action = ((LeafAccumulator) actionsQueueLogList.get(i)).getValue();
                            actionsQueueLog.append(" ");
                            actionsQueueLog.append(action);
                        }
                        actionsQueueLog.append("}");
                        addAttribute("fhisActionsQueue", actionsQueueLog.toString());
                    }
                }
            }

            // The write stays inside the lock, so the collector receives this record before
            // another call can clear it.
            SQMDataCollector collector = SQMDataCollector.getInstance(context);
            record.setRecType("diag");
            collector.writeSQMRecord(record);
        }
    }

    /**
     * Reads the production_build boolean resource; a debug build is one where that flag is false.
     */
    public boolean isDebugBuild(Context context)
    {
        // without a context it is not treated as a debug build
        if(context == null)
            return false;
        else
        {
            Resources r =  context.getResources();
            boolean isProductionBuild = r.getBoolean(R.bool.production_build);
            if(isProductionBuild)
                return false;
            else
                return true;
        }
    }

    public void sendFhisRecords()
    {
        // This is SQMFhisRecord's static list, so removals here and in the callback change what
        // later calls see.
        List<String> oFileNames = SQMFhisRecord.getFileNameList();
        if(oFileNames == null || oFileNames.isEmpty())
            return;

        for(int index = 0; index < oFileNames.size() ; index++){
            String fileName = oFileNames.get(index);
            File file = new File(fileName);
            // Each file that still exists is posted in its own request, with its contents sent
            // unchanged and no header or footer added.
            if (file.exists()) {
                // Capacity adds 100 chars of slack over the file length.
                StringBuffer buffer = new StringBuffer((int) file.length() + 100);
                FileReader io = null;
                try {
                    io = new FileReader(file);
                    char[] obuffer = new char[1024];
                    int cnt;
                    while ((cnt = io.read(obuffer)) > 0) {
                        buffer.append(obuffer, 0, cnt);
                    }
                    String url = Config.getInstance(context).getSqmFhisUrl();
                    // Without a URL the file is read but not sent, and its name stays in the list.
                    if (!StringUtils.isNullOrEmpty(url)) {
                        Logger.debug(tag, "Sending Fhis record");
                        uploader.getHttpClient().setContentType("text/xml");
                        //to track the order of the files send the index to the uploader
                        uploader.sendHttpRequest(url, 1, buffer.toString(),index);
                    }
                } catch (Exception e) {
                    Logger.error(tag, String.format("sendSQMRecords: fhis sqm buffer creation failed %s", e.getMessage()));
                } finally {
                    closeReader(io);
                }
            }
            //file no longer available in disk(SQM dir) remove that particular file name from the file names list
            else{
                try {
                    // Removal is by value, matching the path string read above; any failure is
                    // only logged.
                    oFileNames.remove(fileName);
                }catch (Exception e){
                    Logger.info(tag, e.getMessage());
                }
            }
        }//end of for loop
    }

    /**
     * Runs against the shared client, so the status it reads belongs to that client's latest
     * response.
     */
    private class FhisUploader implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public FhisUploader(String userAgent)
        {
            httpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient() { return httpClient; }

        @Override
        public void httpInterfaceCallback(OMHttpRequest httpReq)
        {
            //get the last fhis sqm rec "context" i.e index passed in
            //while upoading
            String successedFile = "";
            if (httpClient.getStatusCode() == 200)
            {
                try
                {
                    // The request id is the index passed at send time, looked up in the same
                    // static list; an index past the end selects no entry.
                    int index = httpReq.getRequestId();
                    List<String> oFileNames = SQMFhisRecord.getFileNameList();
                    if(index < oFileNames.size())
                        successedFile = oFileNames.get(index);
                    //check the existance of the file in disk,
                    //which would have been there when the fhis sqm rec was created
                    File sendFile = new File(successedFile);
                    // Deletion is attempted only for a file still on disk; a missing file is
                    // logged and left alone.
                    if(sendFile.exists()){
                        if ( ! sendFile.delete())
                        {
                            Logger.error(tag, String.format("Unable to delete fhis sqm diag file : %s", sendFile));
                        }
                        else
                        {
                            //since the file has been deleted remove that file name stored
                            //in SQMFhisRecord class as well
                            oFileNames.remove(sendFile);
                            Logger.info(tag, "Successfully sent  fhis SQM connection records, sent file", sendFile);
                        }
                    }
                    else {
                        Logger.info(tag, "sqm file %s does not exists ", sendFile);
                    }

                }
                catch (SecurityException e)
                {
                    Logger.error(tag, String.format("SecurityException %s", e.getMessage()));
                }
                catch (Exception e){
                    Logger.error(tag,e.getMessage());
                }
            }
            else
            {
                // Any non-200 status keeps both the file and its list entry for the next
                // sendFhisRecords call.
                Logger.error(tag, String.format("Failed to upload SQM fhis record: HTTP status=%d",
                    httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null)
                    Logger.error(tag, httpClient.getResponseData());

                //no need to delete in this scenario, leave it for the next upload
            }
        }
        /**
         * The last argument is handed to the client as the request id, which httpInterfaceCallback
         * reads back with getRequestId.
         */
        public void sendHttpRequest (String url, int httpMethod, String data,int context)
        {
            httpClient.sendHttpRequest(url, httpMethod, data, context);
        }
    }
}
