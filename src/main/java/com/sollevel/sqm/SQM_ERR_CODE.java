/*
 * Top-level enum with the same error codes as the one nested in SQMRecord.
 */
package com.sollevel.sqm;

public enum SQM_ERR_CODE { 
    ERR_SUCCESS,
    ERR_FAIL,
    ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
    ERR_FAIL_INVALID_INPUT_PARAMS,
    ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE,	        
}
