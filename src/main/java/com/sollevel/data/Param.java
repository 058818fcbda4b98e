/*
 * Describes one QoS parameter by its type and weight, with a grade list of QosThreshold entries.
 */
package com.sollevel.data;

import java.util.ArrayList;

public class Param 
{
	public enum QosParamType {NONE, LATENCY, PACKETLOSS, UPLOAD, DOWNLOAD} ;
	private QosParamType type;
	private float weight;
	private ArrayList<QosThreshold> gradeList;
		
	Param(QosParamType type, float weight)
	{
		gradeList = new ArrayList<QosThreshold>();
		this.type = type;
		this.weight = weight;
	}
	
	/**
	 * Returns the list itself, so callers add the grades through it.
	 */
	public ArrayList<QosThreshold> getGradeList()
	{
		return gradeList;
	}
	
	public QosParamType getType()
	{
		return type;
	}
	
	public float getWeight()
	{
		return weight;
	}

}
