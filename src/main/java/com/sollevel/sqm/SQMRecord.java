/*
 * Contract that each SQM record type follows: named attributes, paths for pending and logged
 * records, formatted record text, record type and subtype, and error codes returned when an
 * attribute is set.
 */
package com.sollevel.sqm;

import android.content.Context;

public interface SQMRecord {
    public enum SQM_ERR_CODE { 
        ERR_SUCCESS,
        ERR_FAIL,
        ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
        ERR_FAIL_INVALID_INPUT_PARAMS,
        ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE,	        
    }
    SQM_ERR_CODE      setAttribute(String name, String val);
    String            getAtrributeValue(String name);
    String            getFileName(Context c);
    String            getFormattedRecord(Context c);
    String            getRecType();
    String            getSubRecType();
    String            getSQMLogFileName(Context c);
    boolean           containsAttribute(String name);
    public boolean    appendFile();
    
}
