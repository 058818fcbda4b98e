/*
 * Holds the download and upload timeouts and the upload size for one connection profiler test,
 * plus a download resource supplied later through its setter.
 */
package com.sollevel.data;

public class ProfilerTestConfig {
	
	private long downloadTimeout;
	private String downloadResource;
	private long uploadTimeout;
	private int uploadSize;
	
	/**
	 * The test type argument is not kept; with this constructor uploadSize stays 0 and
	 * downloadResource stays null.
	 */
	public ProfilerTestConfig(ConnectionsProfilerXml.TestType testName, long downloadTimeout, long uploadTimeout) {
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
	}
	public ProfilerTestConfig(ConnectionsProfilerXml.TestType testName, long downloadTimeout,
			 long uploadTimeout, int uploadSize,
			int uploadMaxSize) {
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
		this.uploadSize = uploadMaxSize;
	}
	
	/**
	 * Null until setDownloadResource is called.
	 */
	public String getDownloadResource() {
		return downloadResource;
	}
	
	public long getDownloadTimeout() {
		return downloadTimeout;
	}
	
	public int getUploadSize() {
		return uploadSize;
	}

	public long getUploadTimeout() {
		return uploadTimeout;
	}
	
	public void setDownloadResource(String downloadResource) {
		this.downloadResource = downloadResource;
	}
	
	
}
