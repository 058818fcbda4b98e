/*
 * Holds the outcome of one echo test: a series of large pings and one of small pings, the number
 * sent, and congestion and bandwidth figures. The accessors apply defaults and caps, so missing
 * series or non-positive inputs still give usable numbers. map() exports these values under short
 * keys, and the legacy getters read only the small series.
 */
package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Locale;

public class EchoResults {
	/**
	 * Both series are null until a constructor or setter fills them; mSent serves as the request
	 * count for both.
	 */
	PingResults mBig, mSmall;
	int mSent;
	double mCongestionScore;
	double mBandwidth;
	double mBandwidthScore;

	/* Map keys */
	private static final String BANDWIDTH_ESTIMATE = "bwe";
	private static final String BANDWIDTH_SCORE =  "bws";
	private static final String CONGESTION_SCORE = "con";
	private static final String SMALL_PING_MEAN = "spm";
	private static final String SMALL_PING_STANDARD_DEVIATION = "spsd";
	private static final String SMALL_PING_REQUESTS = "sprq";
	private static final String SMALL_PING_RESPONSES = "sprs";
	private static final String LARGE_PING_MEAN = "lpm";
	private static final String LARGE_PING_STANDARD_DEVIATION = "lpsd";
	private static final String LARGE_PING_REQUESTS = "lprq";
	private static final String LARGE_PING_RESPONSES = "lprs";


	/**
	 * An inner class, so each instance belongs to an EchoResults; the length of mTimes is the
	 * number of responses.
	 */
	public class PingResults {
		double mAverage, mStddev;
		double [] mTimes;
		public PingResults(double average, double stddev, double [] times){
			mAverage = average;
			mStddev = stddev;
			mTimes = times;
		}
	}

	public EchoResults(int sent, double congestion, double bandwidth, double score) {
		mBig = mSmall = null;
		mSent = sent;
		mCongestionScore = congestion;
		mBandwidth = bandwidth;
		mBandwidthScore = score;
	}

	public EchoResults(PingResults big, PingResults small, int sent, double congestion, double bandwidth, double score) {
		mBig = big;
		mSmall = small;
		mSent = sent;
		mCongestionScore = congestion;
		mBandwidth = bandwidth;
		mBandwidthScore = score;
	}

	@Override
	public String toString() {
		int smallResponses = mSmall != null ? mSmall.mTimes.length : 0;
		int largeResponses = mBig != null ? mBig.mTimes.length : 0;
		return String.format(Locale.US, "Sent: %d; Received big/small: %d/%d; Congestion: %.3f; Bandwidth Kbps/score: %.1f/%.3f",
				mSent, largeResponses, smallResponses, mCongestionScore, mBandwidth/1024, mBandwidthScore);
	}

	/**
	 * Valid only when the small series exists and has at least one response; the large series is
	 * not checked.
	 */
	public boolean valid() {
		return (mSmall != null && mSmall.mTimes.length > 0);
	}

	private double round(double val, int digits){
		// For example, round(1.23456, 4) scales to 12345.6, rounds to 12346 and returns 1.2346.
		return (double)Math.round(val*Math.pow(10, digits))/Math.pow(10, digits);
	}

	public void setBigPings(double average, double stddev, double[] times) {
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US, "setBigPings(%.3f, %.3f, [%d])", average, stddev, times.length));

		mBig = new PingResults(average, stddev, times);
	}

	public void setSmallPings(double average, double stddev, double[] times) {
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US, "setSmallPings(%.3f, %.3f, [%d])", average, stddev, times.length));

		mSmall = new PingResults(average, stddev, times);
	}

	/**
	 * Values come through the accessors, so caps and defaults apply. A missing series exports 0.0
	 * for mean and standard deviation and 0 responses.
	 */
	public HashMap<String,Object> map() {
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put(BANDWIDTH_ESTIMATE, bandwidth());
		map.put(BANDWIDTH_SCORE, bandwidthScore());
		map.put(CONGESTION_SCORE, congestionScore());
		double mean = (mSmall != null) ? round(mSmall.mAverage, 4) : 0.0d;
		map.put(SMALL_PING_MEAN, mean);
		double stddev = (mSmall != null) ? round(mSmall.mStddev, 4) : 0.0d;
		map.put(SMALL_PING_STANDARD_DEVIATION, stddev);
		map.put(SMALL_PING_REQUESTS, mSent);
		map.put(SMALL_PING_RESPONSES, mSmall != null ? mSmall.mTimes.length : 0);
		mean = (mBig != null) ? round(mBig.mAverage, 4) : 0.0d;
		map.put(LARGE_PING_MEAN, mean);
		stddev = (mBig != null) ? round(mBig.mStddev, 4) : 0.0d;
		map.put(LARGE_PING_STANDARD_DEVIATION, stddev);
		map.put(LARGE_PING_REQUESTS, mSent);
		map.put(LARGE_PING_RESPONSES, mBig != null ? mBig.mTimes.length : 0);

		return map;
	}

	public double getLegacyAvg() {
		return mSmall != null ? mSmall.mAverage : 0;
	}

	public double getLegacyStddev() {
		return mSmall != null ? mSmall.mStddev : 0;
	}

	public int getLegacySuccess() {
		return mSmall != null ? mSmall.mTimes.length : 0;
	}

	public int getLegacyPings() {
		return mSent;
	}

	/**
	 * A positive stored score is capped at 1.0, so 1.7 gives 1.0. Otherwise the result is 1.0 when
	 * the small series exists with zero responses, and 0.0 in every other case.
	 */
	public double congestionScore() {
		double ret;
		
		if(mCongestionScore > 0)
			ret = Math.min(mCongestionScore, 1.0);
		else
			ret = (mSmall != null && mSmall.mTimes.length == 0) ? 1.0 : 0.0;

		return ret;
	}

	public double bandwidthScore() {
		// A stored 0.4 gives 0.4, 1.5 gives 1.0, and 0 or less gives 1.0.
		return (mBandwidthScore > 0) ? Math.min(mBandwidthScore, 1.0) : 1.0;
	}

	public double bandwidth() {
		double ret;
		
		// A positive stored value is returned as is. With big average 10 and small average 12, the
		// fallback gives 100000000.0. If either series is missing, or the big average is higher,
		// the result is 0.0.
		if(mBandwidth > 0)
			ret = mBandwidth;
		//Assign an arbitrary large value when bandwidth has not been calculated 
		else if(mBig != null && mSmall != null && mBig.mAverage <= mSmall.mAverage)
			ret = 100000000.0;
		else
			ret = 0.0;
		
		return ret;
	}
}
