/*
 * Shared static values: an access-rate type enum and the application name.
 */
package com.sollevel.util;

public class Constants {
	public enum EnumAccessRateType { Time, Volume };
	
	
    public static String appName = "SampleLinkApp";
}
