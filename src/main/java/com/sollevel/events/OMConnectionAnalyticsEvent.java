/*
 * Connection analytics event that defines the AnalyticType enum with INR and FHIS values.
 */
package com.sollevel.events;

import accumulator.CompositeAccumulator;

public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent
{
	public enum AnalyticType {
		INR,
		FHIS
	}
	
	public OMConnectionAnalyticsEvent(AnalyticType type, CompositeAccumulator accumulator)
	{
	}
}
