package com.sollevel.events;

/**
 * Analytics event: whether the client is on the operator's own network, with the SSID, the last
 * known coordinates (empty when unknown) and the profile id.
 */
public class OMOnNetEvent extends OMConnectionAnalyticsBaseEvent
{
	private boolean onNet;
	private String ssid;
	private String latitude;
	private String longitude;
	private String profileId;

	/**
	 * All values are stored as given, with no check. The coordinates stay text, so no number
	 * parsing happens here.
	 */
	public OMOnNetEvent(boolean onNet, String ssid, String latitude, String longitude, String profileId)
	{
		this.onNet = onNet;
		this.ssid = ssid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.profileId = profileId;
	}
}
