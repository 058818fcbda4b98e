/*
 * Counts how many times each named check has failed, keeping the counts in one static map shared
 * by the whole process. Callers report results through perform; only failures are counted, and the
 * counts can be read either by Id or by the Id's name.
 */
package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Map;

public class Validation {
	private static final String TAG = "Validation";
    
	public enum Id {
		NULL_IMEI,
                WIFI_RX_EXCESSIVE,
                WIFI_TX_EXCESSIVE,
		MOBILE_INTERFACE_NOT_PRESENT,
		MOBILE_INTERFACE_ALL_ZEROS,

	};
	
	/**
	 * Holds an entry only for an Id that has failed at least once.
	 */
	private static Map <Validation.Id, Long> mValidationMap = new HashMap <Validation.Id, Long> ();
	
	// Prevent instantiation
	private Validation() {
		
	}
	
	// Get Validation data with string keys
	public static Map<String, Long> getStringValidationMap() {
		Map<String, Long> map = new HashMap<String, Long>();
		for (Map.Entry<Id, Long> entry : mValidationMap.entrySet()) {
			Validation.Id k = entry.getKey();
			map.put(k.toString(), entry.getValue());
		}
		return map;
	}

	// Get Validation data with Id keys
	public static Map <Validation.Id, Long> getValidationMap (){
		// Returns the live map itself, so changes made by the caller affect the stored counts.
		return mValidationMap;
	}

	// Increment counter for specific issue
	private static void incrementCounter (Validation.Id issue) {
		// A null count means no earlier failure, so the first failure stores 1.
		Long tmp = mValidationMap.get(issue);
		Hotspot.hotspotLog(TAG, "Validation FAILED for " + issue + " - occured " + tmp + " time(s) before.");
		if (tmp == null) {
			mValidationMap.put(issue, new Long (1));
		} else {
			mValidationMap.put(issue, new Long (tmp + 1));
		}
	}
	
	/**
	 * A result of true records nothing.
	 */
	public static void perform (Validation.Id issue, boolean result) {
		if (!result) {
			incrementCounter (issue);
		}
	}
}
