/*
 * Builds one quality-measurement record per call and passes it to the shared SQMDataCollector to
 * be written. Both createRecordFile overloads add a profile/version string from Config and the
 * client ID from ApplicationPrefs. The longer overload also adds a connection mode, a suspended
 * marker and a connect reason. Each call runs under a lock on the recorder instance.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQM_ERR_CODE;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

class DemeterRecorder
{
    private static String TAG = "OM.DemeterRecorder";

    private Context appContext;

    /**
     * The test-mode flag goes through a static setter on DemeterRecord, so it applies to every
     * record created afterwards, not just this recorder's. The context stored here is used only to
     * look up the client ID.
     */
    DemeterRecorder(boolean testMode, Context context)
    {
        super();
        DemeterRecord.setTestMode(testMode);
        appContext = context;
    }

    public void createRecordFile(Context context, String recordType, String recordName)
    {
        // Locking on the instance stops two calls on the same recorder from interleaving their
        // Config reads and collector writes.
        synchronized (this)
        {
            Logger.debug(TAG, "createRecordFile for", recordType, "type");
            DemeterRecord sqmRecord = new DemeterRecord(recordName);
    
            Config config = Config.getInstance(context);
            String profile = config.getProfileID();
            String version = config.getProfileVersion();
    
            // Stays empty when no profile ID is configured. Otherwise it is the trimmed ID, then
            // ".V", then the trimmed version, with "0" for a missing version: " corp " with null
            // gives "corp.V0", and "corp" with "4" gives "corp.V4".
            String profileVersion = "";
            if(!StringUtils.isNullOrEmpty(profile))
            {
                StringBuilder sb = new StringBuilder(profile.trim());
                sb.append(".V").append(
                        StringUtils.isNullOrEmpty(version) ? "0"
                                : version.trim());
                profileVersion = sb.toString();
            }

            String clientID = ApplicationPrefs.getInstance(appContext).getClientID();
    
            sqmRecord.setRecType(recordType);
            sqmRecord.setAttribute("extAttr1", profileVersion);
            sqmRecord.setAttribute("extAttr2", clientID);

            SQMDataCollector collector = SQMDataCollector.getInstance(context);
            // The returned code is only logged, so a failed write is neither retried nor reported
            // to the caller.
            SQM_ERR_CODE rc = collector.writeSQMRecord(sqmRecord);
    
            Logger.debug(TAG, "WriteSQMRecord returned:" + rc);
        }
    }
    
    /**
     * Writes the same record as the three-argument overload, plus extAttr3 and extAttr5, which are
     * passed to setAttribute unchanged. extAttr4 is set only when the app is suspended, so other
     * records lack it.
     */
    public void createRecordFile(Context context, String recordType, String recordName, String connectionMode, String connectReason)
    {
        synchronized(this)
        {
            Logger.debug(TAG, "createRecordFile for", recordType, "type");
            DemeterRecord sqmRecord = new DemeterRecord(recordName);
    
            Config config = Config.getInstance(context);
            String profile = config.getProfileID();
            String version = config.getProfileVersion();
    
            String profileVersion = "";
            if(!StringUtils.isNullOrEmpty(profile))
            {
                StringBuilder sb = new StringBuilder(profile.trim());
                sb.append(".V").append(
                        StringUtils.isNullOrEmpty(version) ? "0"
                                : version.trim());
                profileVersion = sb.toString();
            }
            
            ApplicationPrefs mPrefs = ApplicationPrefs.getInstance(context);
    
            String clientID = ApplicationPrefs.getInstance(appContext).getClientID();
    
            sqmRecord.setRecType(recordType);
            sqmRecord.setAttribute("extAttr1", profileVersion);
            sqmRecord.setAttribute("extAttr2", clientID);
            sqmRecord.setAttribute("extAttr3", connectionMode);

            // activated state 3 marks a suspended app
            if (mPrefs.getAppActivatedState() == 3)
                sqmRecord.setAttribute("extAttr4", "suspended");

            sqmRecord.setAttribute("extAttr5", connectReason);
            
            SQMDataCollector collector = SQMDataCollector.getInstance(context);
            SQM_ERR_CODE rc = collector.writeSQMRecord(sqmRecord);
    
            Logger.debug(TAG, "WriteSQMRecord returned:" + rc);
        }
    }
}
