/*
 * Pairs one speed-test or ping outcome with the time it was recorded. Latency comes from any
 * result, but the rates come only from full speed-test stats.
 */
package com.fendatro.smartconnect;

import com.fendatro.smartconnect.connection.speedtest.PingResult;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;

public class SpeedTestResult {
	private final long timeStamp;
	/**
	 * Holds either kind of result, because SMCSpeedTestStats is stored here as a PingResult.
	 */
	private final PingResult stats;
	
	public SpeedTestResult(final SMCSpeedTestStats smcSpeedTestStats, final long currentTimeMillis) {
		this.stats = smcSpeedTestStats;	
		this.timeStamp = currentTimeMillis;
	}

	public SpeedTestResult(final PingResult pingResult, final long currentTimeMillis) {
		this.stats = pingResult;
		this.timeStamp = currentTimeMillis;
	}

	/**
	 * Falls back to 0 when only a ping result was stored. A latency-only result therefore reads as
	 * 0 download and 0 upload.
	 */
	public double getDownloadRate() {
		if (stats instanceof SMCSpeedTestStats)
			return ((SMCSpeedTestStats)stats).getAverageDownloadRate();
		
		return 0;
	}
	
	public float getLatency() {
		return stats.getLatency();
	}

	public PingResult getTestStats() {
		return stats;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public double getUploadRate() {
		if (stats instanceof SMCSpeedTestStats)
			return ((SMCSpeedTestStats)stats).getAverageUploadRate();
		
		return 0;
	}

}
