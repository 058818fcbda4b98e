package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Ordered by average RTT, lower first. Objects that are unequal but have the same RTT compare as
 * 0.
 */
public class SMCSpeedTestStats extends PingResult implements Comparable<SMCSpeedTestStats>{
	
	private static String TAG="SMCSpeedTestStats";
	
	/**
	 * enum constants for speed quality
	 *
	 */
	public enum  SPEED_QUALITY{
		FAIR,
		GOOD,
		VERY_GOOD,
		EXCELLENT
	}
	protected URL latencyServer;
	protected double downloadRate = 0.0;
	protected int packetCount = 0;

	protected double averageDownloadRate = 0.0;

	protected double uploadRate = 0.0;
	protected int errorCount = 0;
	protected double averageUploadRate = 0.0;
	
	protected long downloadDataBytes = 0L; /* data bytes received for download test */
	protected long elapsedTime = 0L;
	protected long downloadTimeTaken = 0L;
	
	/* Time variable to capture the upload start time */
	protected long uploadStartTime = 0L;
	
	protected long uploadDataBytes= 0L; /* data bytes received for upload test */
	
	protected long uploadTimeTaken = 0L; /* time taken in nanoseconds for upload test */
	
	/*connection quality measured by the server: SPEED_QUALITY */
	protected SPEED_QUALITY speedQuality = SPEED_QUALITY.FAIR;
	
	SMCSpeedTestStats(String server) {
		super(server);
		// Clears the counters after the PingResult constructor has run; speedQuality keeps its
		// FAIR default.
		resetStatsValues();
	}

	private void resetStatsValues() {
		averageDownloadRate = 0.0;
		averageUploadRate = 0.0;
		downloadRate = 0.0;
		uploadRate = 0.0;
		errorCount = 0;
		packetCount = 0;
		downloadDataBytes = 0L;
		downloadTimeTaken = 0L;
		
		uploadDataBytes = 0L;
		uploadTimeTaken = 0L;
	}



	@Override
	public int compareTo(SMCSpeedTestStats another) {
		int resultToReturn = 0;
		if( this.equals(another)) {
			resultToReturn = 0;
		} else if(this.averageRttTime < another.averageRttTime) {
			resultToReturn = -1;

		} else
		if (this.averageRttTime > another.averageRttTime) {
			resultToReturn = 1;
		}
		return resultToReturn;
	}
	
	/**
	 * get Average Download Rate
	 * @return download rate
	 */
	public double getAverageDownloadRate() {
		// Stored rates are per byte. Multiplying by 8 gives bits, so 1000 bytes/s is returned as
		// 8000.
		return averageDownloadRate*8;
	}

	/**
	 * get Average Upload rate
	 * @return upload rate
	 */
	public double getAverageUploadRate() {
		return averageUploadRate*8;
	}

	/**
	 * get Download data
	 * @return download data
	 */
	public long getDownloadDataBytes() {
		return downloadDataBytes;
	}

	/**
	 * get Download rate
	 * @return download rate
	 */
	public double getDownloadRate() {
		return downloadRate*8;
	}

	
	/**
	 * get time taken for download
	 * @return time in milliseconds
	 */
	public long getDownloadTimeTaken() {
		// Stored in nanoseconds. For example, 1,500,000,000 ns becomes 1500 ms, with truncation.
		return TimeUnit.NANOSECONDS.toMillis(downloadTimeTaken);
	}	
	
	/**
	 * get reachable server
	 * @return server
	 */
	public URL getLatencyServer() {
		// Returns the inherited serverUrl, not the latencyServer field.
		return serverUrl;
	}
	
	
	/**
	 * get speed quality
	 * @return
	 */
	public SPEED_QUALITY getSpeedQuality() {
		return speedQuality;
	}
	
	@Override
	public String getState() {
		// The state reported is the inherited host value.
		return host;
	}
	
	/**
	 * get data for upload
	 * @return
	 */
	public long getUploadDataBytes() {
		return uploadDataBytes;
	}

	/**
	 * get upload rate
	 * @return
	 */
	public double getUploadRate() {
		return uploadRate*8;
	}

	/**
	 * get upload time taken
	 * @return time in milliseconds
	 */
	public long getUploadTimeTaken() {
		return TimeUnit.NANOSECONDS.toMillis(uploadTimeTaken);
	}
	
	@Override
	public String toString() {
		// If an exception occurs, the empty string is returned after logging, so callers never get
		// null.
		String value = "";
		
		try {
			
			value += "--- " +(serverUrl != null? StringUtils.null2Empty(serverUrl.getHost()) :"")	+ " statistics --- " + 
					Integer.toString(packetsSent) + " packets transmitted, " + Integer.toString(packetsReceived) + " packets received, " + 
					Integer.toString(packetLossPercentage)	+	"% packet loss, time " + Integer.toString(pingCount)  + "ms round-trip Time(RTT): min/avg/max "+ 
					Float.toString(latency) + "/" + Float.toString(averageRttTime) + "/" + Float.toString(minRtt) + " download/upload rate: " +
					Double.toString(getAverageDownloadRate()) + "/" +
					Double.toString(getAverageUploadRate()) +" download/upload data" +
					Long.toString(getDownloadDataBytes()*8)+ "/" + Long.toString(getUploadDataBytes() * 8);
			
		} catch (Exception e) {
			Logger.error( TAG,"Exception: " ,  e.getMessage());
			
		}
			
		return value;
		
	}
}
