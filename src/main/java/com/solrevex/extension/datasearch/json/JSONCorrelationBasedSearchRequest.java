package com.solrevex.extension.datasearch.json;

/**
 * A JSON object, which is build for querying for correlation based search.
 */
public class JSONCorrelationBasedSearchRequest extends JSONRelatedTablesRequest {

	/** The minimum density of the key column */
	private double minimumDensity = 0.6;
	/** The name of the column that can be used for correlation based search */
	private String correlationAttribute;
	/** The minimum correlation required */
	private double minimumCorrelation = 0.4;
	/** The minimum similarity of two instances of the key columns */
	private double minimumKeyColumnSimilarity = 0.6;
	/**
	 * The minimum similarity of two instances at the same index in two different
	 * columns
	 */
	private double minimumInstanceSimilarity = 0.9;

	/**
	 * Defaults are density 0.6, correlation 0.4, key column similarity 0.6 and instance similarity
	 * 0.9. None of the setters checks ranges.
	 */
	public double getMinimumDensity() {
		return this.minimumDensity;
	}

	public void setMinimumDensity(double minimumDensity) {
		this.minimumDensity = minimumDensity;
	}

	/**
	 * Null until set; there is no default attribute.
	 */
	public String getCorrelationAttribute() {
		return this.correlationAttribute;
	}

	public void setCorrelationAttribute(String correlationAttribute) {
		this.correlationAttribute = correlationAttribute;
	}

	public double getMinimumCorrelation() {
		return this.minimumCorrelation;
	}

	public void setMinimumCorrelation(double minimumCorrelation) {
		this.minimumCorrelation = minimumCorrelation;
	}

	public double getMinimumKeyColumnSimilarity() {
		return this.minimumKeyColumnSimilarity;
	}

	public void setMinimumKeyColumnSimilarity(double minimumKeyColumnSimilarity) {
		this.minimumKeyColumnSimilarity = minimumKeyColumnSimilarity;
	}

	public double getMinimumInstanceSimilarity() {
		return this.minimumInstanceSimilarity;
	}

	public void setMinimumInstanceSimilarity(double minimumInstanceSimilarity) {
		this.minimumInstanceSimilarity = minimumInstanceSimilarity;
	}
}
