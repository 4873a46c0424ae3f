package com.solrevex.extension.html5charts.charts.plot.provider;

/**
 * The constants are declared in order of group count, so their ordinals are 0, 1 and 2.
 */
public enum AggregationSupport {

	/**
	 * No aggregation possible or required 
	 */
	NONE,

	/**
	 * One group of aggregation possible
	 */
	SINGLE_GROUP,
	
	/**
	 * Two aggregation groups available (colors etc.)
	 */
	TWO_GROUPS
}
