/*
 * Finds the record filter whose type matches an SQM record's type, ignoring case, and either
 * applies its native-element transforms or asks it whether recording is disabled. The filter list
 * is fetched from Config on each call rather than cached here. One shared instance is built
 * lazily, and only the first Context given to getInstance is kept.
 */
package com.sollevel.sqmfilters;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.Logger;

import java.util.ArrayList;

public class SqmFilterManager {

    private static SqmFilterManager instance = null;

    private  Context context;

    public SqmFilterManager(Context context){
        this.context = context;
    }

    private ArrayList<RecordFilter> loadFilterRecords(){
        return (Config.getInstance(context).getSQMFilterConfig() != null)
                ?Config.getInstance(context).getSQMFilterConfig().getFilterRecords():null;
    }

    /**
     * The outer null test skips locking once the instance exists; the inner test stops two threads
     * that both passed the outer test from each building one.
     */
    public static SqmFilterManager getInstance(Context context){

        if(instance == null){
            synchronized (SqmFilterManager.class) {
                if(instance == null)
                {
                    instance = new SqmFilterManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * applies filter according record type of sqm record passed to it.
     *
     * @param sqmRecord
     */
    public void applyFilter(SQMRecord sqmRecord){

            // Any exception, such as a filter whose type is null, is logged and swallowed, leaving
            // the record with whatever changes were made before it.
            try {
                ArrayList<RecordFilter> records = loadFilterRecords();
                if (records != null) {
                    for (RecordFilter filter : records) {
                        // Only the first filter of a matching type is applied; later ones of the
                        // same type are ignored.
                        if (filter.getType().equalsIgnoreCase(sqmRecord.getRecType())) {
                            // filters for current record found in profile. apply filters.
                            Logger.info("SQMFilters", "record found applying SQMFilters on " + filter.getType());
                            filter.applyFilter(sqmRecord);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("SQMFilters", "Exception in applying sqmFilter:", e.getMessage());
            }
        }


     /**
     * return whether recording is disabled for this record type.
     * @param sqmRecord
     * @return
     */
    public boolean isRecordingDisabled(SQMRecord sqmRecord){

        // With no filter config or no matching filter, recording stays enabled.
        boolean retValue = false;
        String recType = sqmRecord.getRecType();

        ArrayList<RecordFilter> records = loadFilterRecords();
        if (records != null) {
            for (RecordFilter filter : records) {
                if (filter.getType().equalsIgnoreCase(recType)) {
                    // filters for current record found in profile. check them.
                    retValue = filter.isRecordingDisabled(sqmRecord);
                    break;
                }
            }
        }
        return retValue;
    }

}
