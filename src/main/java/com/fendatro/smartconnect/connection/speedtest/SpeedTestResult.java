package com.fendatro.smartconnect.connection.speedtest;

import java.net.URL;

final class SpeedTestResult {
	private String pingOutput;
	private long dataBytes; /* Number of bytes received */
	private long timeTaken;
	private boolean status;
	private URL server;
	
	/**
	 * For transfer tests. pingOutput stays null.
	 */
	public SpeedTestResult(long dataBytes,long timeTaken,boolean status) {		
		this.dataBytes = dataBytes;
		this.timeTaken = timeTaken;
		this.status = status;
	}
	/**
	 * For ping tests. dataBytes and timeTaken stay 0.
	 */
	public SpeedTestResult(String resultToDisplay, boolean status) {
		this.pingOutput = resultToDisplay;
		this.status = status;
	}
	/**
	 * @return dataBytes
	 */
	public long getDataBytes() {
		return dataBytes;
	}
	/**
	 * to get ping output
	 * @return pingOutput
	 */
	public String getPingOutput() {
		return pingOutput;
	}
	
	/**
	 * Null until setServer is called; neither constructor sets it.
	 */
	public URL getServer() {
		return server;
	}
	
	/** A boolean value to gauge the server connectivity
	 * @return true value if all the packets are  successfully reachable to server else false 
	 */
	public boolean getStatus() {
		return status;
	}
	/**
	 * @return timeTaken
	 */
	public long getTimeTaken() {
		return timeTaken;
	}
	/**
	 * store the latency server
	 * @param server
	 */
	public void setServer(URL server) {
		this.server = server;
	}
}
