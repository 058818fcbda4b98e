/*
 * Carries a LogUploadCallback, a log type and a reason string, all set in the constructor and
 * returned unchanged by getters.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.logs.LogUploadCallback;

public class OMForceCollectLogsEvent extends OMEvent
{
	private LogUploadCallback logUploadCallback;
	private String logType;
	private String reason;
	
	public OMForceCollectLogsEvent (LogUploadCallback logUploadCallback, String logType, String reason) {
		this.logUploadCallback = logUploadCallback;
		this.logType = logType;
		this.reason = reason;
	}
	
	public String getLogType()
	{
		return logType;
	}
	
	public LogUploadCallback getLogUploadCallback()
	{
		return logUploadCallback;
	}
	
	public String getReason()
	{
		return reason;
	}
}
