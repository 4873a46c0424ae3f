/*
 * Data bean for a table's metadata, filled either by Jackson from JSON or by the ten-argument
 * constructor. Unknown JSON properties are ignored instead of failing deserialization. The text
 * fields start as empty strings, so a payload that omits them yields "" rather than null.
 */
package com.solrevex.extension.datasearch.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Holds the metaData of a table collected from relatedTablesSearch or simpleSearch
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDataTable implements Serializable {
	
	private double tableScore;
	/**
	 * The empty-string defaults apply only when a field is absent. An explicit JSON null or a null
	 * constructor argument still stores null.
	 */
	private String lastModified = "";
	private String URL = "";
	private String textBeforeTable = "";
	private String textAfterTable = "";
	private String title = "";
	private double coverage;
	private double ratio;
	private double trust;
	private double emptyValues;
	/**
	 * The ten-argument constructor does not set these three scores. They stay 0.0 unless their
	 * setters are called or the JSON supplies them.
	 */
	private double levensteinCrossDistanceDissimilarityMistrust; 
	private double jaroWinklerCrossDistanceSimilarityTrust; 
	private double fuzzyCrossDistanceSimilarityTrust;
	
	/**
	 * Jackson uses this no-argument constructor, because the other constructor carries no creator
	 * annotation. Removing it would break deserialization.
	 */
	public MetaDataTable() {
		
	}
	
	/**
	 * Assigns every field except the three cross-distance scores and stores each argument as
	 * given, with no range or null checks.
	 */
	public MetaDataTable(double tableScore, String lastModified, 
			String URL, String textBeforeTable, String textAfterTable, String title, 
			double coverage, double ratio, double trust, double emptyValues) {
		
		this.tableScore = tableScore;
		this.lastModified = lastModified;
		this.URL = URL;
		this.textBeforeTable = textBeforeTable;
		this.textAfterTable = textAfterTable;
		this.title = title;
		this.coverage = coverage;
		this.ratio = ratio;
		this.trust = trust;
		this.emptyValues = emptyValues;
	}

	public double getTableScore() {
		return tableScore;
	}

	public void setTableScore(double tableScore) {
		this.tableScore = tableScore;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getTextBeforeTable() {
		return textBeforeTable;
	}

	public void setTextBeforeTable(String textBeforeTable) {
		this.textBeforeTable = textBeforeTable;
	}

	public String getTextAfterTable() {
		return textAfterTable;
	}

	public void setTextAfterTable(String textAfterTable) {
		this.textAfterTable = textAfterTable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getCoverage() {
		return coverage;
	}

	public void setCoverage(double coverage) {
		this.coverage = coverage;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public double getTrust() {
		return trust;
	}

	public void setTrust(double trust) {
		this.trust = trust;
	}

	public double getEmptyValues() {
		return emptyValues;
	}

	public void setEmptyValues(double emptyValues) {
		this.emptyValues = emptyValues;
	}

	public double getLevensteinCrossDistanceDissimilarityMistrust() {
		return levensteinCrossDistanceDissimilarityMistrust;
	}

	public void setLevensteinCrossDistanceDissimilarityMistrust(double levensteinCrossDistanceDissimilarityMistrust) {
		this.levensteinCrossDistanceDissimilarityMistrust = levensteinCrossDistanceDissimilarityMistrust;
	}

	public double getJaroWinklerCrossDistanceSimilarityTrust() {
		return jaroWinklerCrossDistanceSimilarityTrust;
	}

	public void setJaroWinklerCrossDistanceSimilarityTrust(double jaroWinklerCrossDistanceSimilarityTrust) {
		this.jaroWinklerCrossDistanceSimilarityTrust = jaroWinklerCrossDistanceSimilarityTrust;
	}

	public double getFuzzyCrossDistanceSimilarityTrust() {
		return fuzzyCrossDistanceSimilarityTrust;
	}

	public void setFuzzyCrossDistanceSimilarityTrust(double fuzzyCrossDistanceSimilarityTrust) {
		this.fuzzyCrossDistanceSimilarityTrust = fuzzyCrossDistanceSimilarityTrust;
	}
	
	
}
