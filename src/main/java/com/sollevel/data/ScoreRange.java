/*
 * Pairs a range value with a minimum score and orders ranges by that score.
 */
package com.sollevel.data;

public class ScoreRange implements Comparable<ScoreRange> {
    private int minimumScore;
    private String rangeValue;

    public ScoreRange(String value, int minScore) {
        rangeValue = value;
        minimumScore = minScore;
    }

    public int getMinimumScore() {
        return minimumScore;
    }

    public String getRangeValue() {
        return rangeValue;
    }

	/**
	 * Orders by minimumScore, ascending, and ignores rangeValue. Two ranges with the same score
	 * therefore compare as 0 even when their values differ.
	 */
	@Override
	public int compareTo(ScoreRange another) {
		if (this.equals(another)) {
			return 0;
		}
        if(this.minimumScore < another.minimumScore) {
            return -1 ;
        } else if (this.minimumScore > another.minimumScore) {
            return 1 ;
        } else {
            return 0;
        }
	}
}
