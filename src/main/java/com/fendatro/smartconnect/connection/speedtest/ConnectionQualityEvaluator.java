/*
 * Rates a finished speed test against thresholds from a connection-profiler profile.
 * getQualityType has calculateScore turn the stats into one number. getScore grades each of
 * download, upload, latency and packet loss, getWeightedScore multiplies that grade by the
 * parameter's weight, and the results are averaged over the total weight. The resulting score is
 * then matched against the profile's score ranges and mapped to a SPEED_QUALITY value.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats.SPEED_QUALITY;
import com.sollevel.data.ConnectionsProfilerXml;
import com.sollevel.data.ConnectionsProfilerXml.QosUnit;
import com.sollevel.data.Param.QosParamType;
import com.sollevel.data.QosThreshold;
import com.sollevel.data.ScoreRange;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectionQualityEvaluator {

	private static String TAG= "OM.ConnectionQualityEvaluate";
	
	private ConnectionsProfilerXml profile;
	
	public ConnectionQualityEvaluator( ConnectionsProfilerXml profile ) {
		this.profile = profile;
	}
	
	/**
	 * calculates the total weighted score of the speed test stats
	 * @param speedTestStats
	 * @return int
	 */
	
	private int calculateScore(SMCSpeedTestStats speedTestStats) {
		int totalScore = 0;
		float downloadScore = 0;
		float uploadScore = 0;
		float latencyScore = 0;
		float packetLossScore = 0;
		
		// Null stats leave the total at 0.
		if(speedTestStats != null) {
			// getAverageDownloadRate multiplies the stored rate by 8, so this 0.125 factor gives
			// back bytes per second, the unit getScore compares thresholds in.
			double downloadMeasurementValue = speedTestStats.getAverageDownloadRate() * 0.125; /* convert from bits to bytes */
			double uploadMeasurementValue = speedTestStats.getAverageUploadRate() * 0.125;
			float latencyMeasurementValue = speedTestStats.getAverageRttTime();
			int packetLossMeasurementValue = speedTestStats.getPacketLossPercentage();
			
			
			downloadScore = getWeightedScore(QosParamType.DOWNLOAD,  downloadMeasurementValue);
			uploadScore = getWeightedScore(QosParamType.UPLOAD,uploadMeasurementValue);
			latencyScore = getWeightedScore(QosParamType.LATENCY,latencyMeasurementValue);
			packetLossScore = getWeightedScore(QosParamType.PACKETLOSS,packetLossMeasurementValue);
			
			// Dividing by the summed weights makes this a weighted mean, truncated to int; e.g.
			// grades 80, 60, 100 and 40 with every weight 1 give 280 / 4 = 70.
			totalScore = (int)( (downloadScore + uploadScore + latencyScore + packetLossScore )
					/(getWeight(QosParamType.DOWNLOAD) + getWeight(QosParamType.LATENCY)
					  + getWeight(QosParamType.UPLOAD) + getWeight(QosParamType.PACKETLOSS)));
		/* add up the values and divide it by total weights */
		} else {
			Logger.error(TAG,"stats instance is null");
		}
		return totalScore;
	}
	
	/**
	 * calculates the score based on range and returns the values
	 * @param mType
	 * @param mValue
	 * @return int
	 */
	
	private int getScore(QosParamType mType,double mValue)
	{
		
		int score = 0;
		ArrayList<QosThreshold> gradeList = profile.getParameter(mType).getGradeList();
		
		// Download and upload thresholds are sorted descending so the first one met is the highest
		// band reached; latency and packet-loss lists are scanned in the order the profile holds
		// them.
		if(mType	==	QosParamType.DOWNLOAD || mType == 	QosParamType.UPLOAD) {
			Collections.sort(gradeList, Collections.reverseOrder());
		}
		
		for (int i = 0; i < gradeList.size(); i++) {
        		final QosThreshold	qosThreshold = gradeList.get(i);
				QosUnit unit = qosThreshold.getUnit();
				float minScore = qosThreshold.getMinThreshold();
				// 131072 is 1024*1024/8, so a 2 megabit threshold becomes 262144 bytes per second.
				if (unit == 	QosUnit.MEGABITSPERSEC) {
					/* megabits per second to bytes per second */
					minScore *= 131072.0F;
				}
				// The first threshold at or below the value gives the grade; if none is met the
				// grade stays 0.
				if(mValue >= minScore) {
					score = qosThreshold.getMinScore();
					break;
				}
		}
		
		Logger.info(TAG, mType.toString(), 
				    "Score:", Long.toString(score));
		return score;
	}
	/**
	 * Returns the Calculated Score by multiplying the score value
	 * @param mType
	 * @param mValue
	 * @return
	 */
	private float getWeightedScore(QosParamType mType,double mValue)
	{
		float weightedScore = getScore(mType,mValue)* profile.getParameter(mType).getWeight();
		Logger.debug(TAG, mType.toString(), "weight score: " , 
				Float.toString(weightedScore) );
		return weightedScore;
	}
	
	/**
	 * Returns the connection quality EXCELLENT, VERY_GOOD, GOOD or FAIR
	 * @return
	 */
	public SPEED_QUALITY getQualityType( SMCSpeedTestStats speedTestStats){
		SPEED_QUALITY speedQuality = SPEED_QUALITY.FAIR;
		
		int currentScore = calculateScore(speedTestStats);
		
		ArrayList<ScoreRange> rangeList = profile.getQualityProfile().getRangeList();
		// Ranges are sorted descending and the last entry, the lowest, is the fallback; an empty
		// list makes this get(-1) throw IndexOutOfBoundsException.
		Collections.sort(rangeList, Collections.reverseOrder());		
		String connectionQuality = (rangeList.get(rangeList.size()-1)).getRangeValue();
		for(int i=0;i<rangeList.size();i++){
        	if (currentScore >= (rangeList.get(i)).getMinimumScore()) {
        		connectionQuality = (rangeList.get(i)).getRangeValue();
        		break;
        	}   
        }
        Logger.info(TAG, "connection quality:" , connectionQuality);
        
        // Profile labels map one step up the enum: Good gives VERY_GOOD and Fair gives GOOD, while
        // any other label keeps FAIR.
        if(connectionQuality.equalsIgnoreCase("Excellent")) {
        	speedQuality = SPEED_QUALITY.EXCELLENT;
        } else if(connectionQuality.equalsIgnoreCase("Good")) {
        	speedQuality = SPEED_QUALITY.VERY_GOOD;
        } else if(connectionQuality.equalsIgnoreCase("Fair")) {
        	speedQuality = SPEED_QUALITY.GOOD;
        } 
        return speedQuality;
	}

	/**
	 * Returns the client weight for each QOS parameter
	 * @param mType	
	 * @return
	 */
	
	public float getWeight(QosParamType mType) {		
			return profile.getParameter(mType).getWeight();	
		}
	
}
