/*
 * Analytics event that exposes an SSID, a captcha type string and an elapsed time held as a long.
 */
package com.sollevel.events;

public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent
{
	private String ssid;
	private long timeElapsed;
	private String captchaType;
	public String getCaptchaType() {
		return captchaType;
	}
	public String getSsid() {
		return ssid;
	}
	public long getTimeElapsed() {
		return timeElapsed;
	}
}
