/*
 * Analytics event describing an ADD or REMOVE false-positive action, with profile ID, SSID, MAC
 * address and coordinates held as strings.
 */
package com.sollevel.events;

public class OMFalsePositiveActionEvent extends OMConnectionAnalyticsBaseEvent
{
	private FalsePositiveAction action;
	private String profileId;
	private String ssid;
	private String macAddress;
	private String longitude;
	private String latitude;
	
	public enum FalsePositiveAction {
		ADD,
		REMOVE
	}

	public FalsePositiveAction getAction() {
		return action;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * Returns the latitude and getmLon returns the longitude, both as strings.
	 */
	public String getmLat() {
		return latitude;
	}
	
	public String getmLon() {
		return longitude;
	}
	
	public String getProfileId() {
		return profileId;
	}

	public String getSsid() {
		return ssid;
	}
}
