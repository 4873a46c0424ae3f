package com.solrevex.extension.datasearch.json;

/**
 * A JSON object which builds query for unconstrained search
 *
 */
public class JSONUnconstrainedSearchRequest extends JSONRelatedTablesRequest {

	/**
	 * the minimum density required for instances of the key column
	 */
	private double minimumDensity = 0.6;
	/**
	 * the minimum similarity of two instances of the key columns
	 */
	private double minimumKeyColumnSimilarity = 0.6;
	/**
	 * the minimum similarity of two instances at the same index in two different columns
	 */
	private double minimumInstanceSimilarity = 0.9;
	
	/**
	 * Same defaults as the correlation-based request (density 0.6, key column similarity 0.6,
	 * instance similarity 0.9), but with no correlation settings.
	 */
	public JSONUnconstrainedSearchRequest() {
		
	}

	
	//getter setter
	
	public double getMinimumDensity() {
		return minimumDensity;
	}


	public void setMinimumDensity(double minimumDensity) {
		this.minimumDensity = minimumDensity;
	}


	public double getMinimumKeyColumnSimilarity() {
		return minimumKeyColumnSimilarity;
	}


	public void setMinimumKeyColumnSimilarity(double minimumKeyColumnSimilarity) {
		this.minimumKeyColumnSimilarity = minimumKeyColumnSimilarity;
	}


	public double getMinimumInstanceSimilarity() {
		return minimumInstanceSimilarity;
	}


	public void setMinimumInstanceSimilarity(double minimumInstanceSimilarity) {
		this.minimumInstanceSimilarity = minimumInstanceSimilarity;
	}
}
