/*
 * Holds a minimum threshold with its score and unit, and orders instances by score alone.
 */
package com.sollevel.data;

public class QosThreshold implements Comparable<QosThreshold>{
	private float minThreshold;
	private int minScore;
    private ConnectionsProfilerXml.QosUnit unit;
	QosThreshold(float minThreshold, int minScore, ConnectionsProfilerXml.QosUnit unit ) {
		this.minThreshold = minThreshold;
		this.minScore = minScore;
        this.unit = unit;
    }

	
	public int getMinScore() {
		return this.minScore;
	}
	
	public float getMinThreshold() {
		return this.minThreshold;
	}

    public ConnectionsProfilerXml.QosUnit getUnit() {
        return unit;
    }

	/**
	 * Orders by minScore, ascending, and returns 0 at once for the same instance. Two thresholds
	 * with equal scores also compare as 0 whatever their threshold or unit, so a sorted set would
	 * keep only one of them.
	 */
	@Override
	public int compareTo(QosThreshold another) {
		if (this.equals(another)) {
			return 0;
		}
        if(this.minScore < another.minScore) {
            return -1 ;
        } else if (this.minScore > another.minScore) {
            return 1 ;
        } else {
            return 0;
        }
	}

}
