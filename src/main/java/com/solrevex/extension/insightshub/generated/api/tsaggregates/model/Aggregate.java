/*
 * Holds the aggregates of one variable over one interval as read from JSON; with private fields
 * and only getters, values come solely from deserialization.
 */
package com.solrevex.extension.insightshub.generated.api.tsaggregates.model;

/**
 * The aggregates of a variable in an interval (older API).
 */
public class Aggregate {

	/**
	 * Boxed types keep a missing key distinct from zero: an absent sum reads as null, not 0.0.
	 */
	private Double average;
	private Double sum;
	private Double minvalue;
	private Double maxvalue;
	private Double firstvalue;
	private Double lastvalue;
	private Integer countgood;
	private Integer countuncertain;
	private Integer countbad;
	/**
	 * The times are kept as the raw strings from the JSON, unparsed.
	 */
	private String mintime;
	private String maxtime;
	private String firsttime;
	private String lasttime;

	public Double getAverage() {
		return average;
	}

	public Double getSum() {
		return sum;
	}

	public Double getMinvalue() {
		return minvalue;
	}

	public Double getMaxvalue() {
		return maxvalue;
	}

	public Double getFirstvalue() {
		return firstvalue;
	}

	public Double getLastvalue() {
		return lastvalue;
	}

	public Integer getCountgood() {
		return countgood;
	}

	public Integer getCountuncertain() {
		return countuncertain;
	}

	public Integer getCountbad() {
		return countbad;
	}

	public String getMintime() {
		return mintime;
	}

	public String getMaxtime() {
		return maxtime;
	}

	public String getFirsttime() {
		return firsttime;
	}

	public String getLasttime() {
		return lasttime;
	}
}
