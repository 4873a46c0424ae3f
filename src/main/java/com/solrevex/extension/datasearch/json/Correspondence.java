package com.solrevex.extension.datasearch.json;

/**
 * A class that provides information of correspondences
 * linking two columns (attributes) or two tables (e.g., from query table or integration result to target schema)
 */
public class Correspondence {

	/** column name or table name */
	private String matching;
	/** correspondence confidence, i.e., score based on which the linking column or table was chosen */
	private double confidence;

	// constructors
	public Correspondence() {
	}

	/**
	 * The confidence is stored as given; no range is checked.
	 */
	public Correspondence(String matching, double confidence) {
		this.matching = matching;
		this.confidence = confidence;
	}

	// getter setter
	/**
	 * 
	 * @return the column name or table name
	 */
	public String getMatching() {
		return matching;
	}

	/**
	 * Sets the matched column or table name, despite the parameter's name.
	 */
	public void setMatching(String table) {
		this.matching = table;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double score) {
		this.confidence = score;
	}

}
