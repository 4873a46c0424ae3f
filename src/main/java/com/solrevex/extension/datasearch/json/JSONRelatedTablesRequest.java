package com.solrevex.extension.datasearch.json;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import java.util.LinkedList;
import java.util.List;

/**
 * The JSON object used when querying for related tables, e.g. using the
 * correlation based search.
 */

public class JSONRelatedTablesRequest {

	/**
	 * the attribute names (header) of the tables that are related to the input
	 * query table
	 */
	private List<String> extensionAttributes;

	/**
	 * the key column index, i.e., the index of the key column in the query table
	 * (starting at 0)
	 */
	private String keyColumnIndex;

	/**
	 * the maximal number of related tables in the list of results
	 */
	private int maximalNumberOfTables;

	/**
	 * the ranking policy used for ranking these results, i.e., prioritise tables
	 * whose content has high data value overlap over tables whose schema is highly
	 * similar
	 * 
	 */
	private String rankingPolicy;

	/** the query table */
	private List<List<String>> queryTable;

	/**
	 * All fields stay null or 0 until set.
	 */
	public JSONRelatedTablesRequest() {
	}

	// getter setter

	public List<String> getExtensionAttributes() {
		// Created lazily so this getter never returns null, and callers can add to the returned
		// list.
		if (this.extensionAttributes == null) {
			this.extensionAttributes = new LinkedList<String>();
		}
		return extensionAttributes;
	}

	public void setExtensionAttributes(List<String> extensionAttributes) {
		this.extensionAttributes = extensionAttributes;
	}

	/**
	 * Only the first element of the array is added. An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addExtensionAttribute(String[] extensionAttribute) {
		if (this.extensionAttributes == null) {
			this.extensionAttributes = new LinkedList<String>();
		}
		this.extensionAttributes.add(extensionAttribute[0]);
	}

	/**
	 * The index is kept as a string, not a number.
	 */
	public String getKeyColumnIndex() {
		return keyColumnIndex;
	}

	public void setKeyColumnIndex(String keyColumnIndex) {
		this.keyColumnIndex = keyColumnIndex;
	}

	/**
	 * Null until setQueryTable is called.
	 */
	public List<List<String>> getQueryTable() {
		return queryTable;
	}

	/**
	 * Stored column by column: each inner list is the attribute name followed by one value per
	 * example in iteration order. For example, 2 attributes and 3 rows give 2 lists of 4 strings.
	 */
	public void setQueryTable(ExampleSet queryTable) {
		List<List<String>> queryList = new LinkedList<List<String>>();
		for (Attribute attribute : queryTable.getAttributes()) {
			List<String> attributeList = new LinkedList<String>();
			attributeList.add(attribute.getName());
			for (Example e : queryTable) {
				// An attribute that is none of nominal, date-time or numerical gets a list holding
				// only its name.
				if (attribute.isNominal()) {
					attributeList.add(e.getNominalValue(attribute));
				} else if (attribute.isDateTime()) {
					attributeList.add(e.getDateValue(attribute).toString());
				} else if (attribute.isNumerical()) {
					// Numbers are written in double form, so 3 becomes "3.0".
					attributeList.add(e.getNumericalValue(attribute) + "");
				}
			}
			queryList.add(attributeList);
		}
		this.queryTable = queryList;
	}

	public int getMaximalNumberOfTables() {
		return maximalNumberOfTables;
	}

	public void setMaximalNumberOfTables(int maximalNumberOfTables) {
		this.maximalNumberOfTables = maximalNumberOfTables;
	}

	public String getRankingPolicy() {
		return rankingPolicy;
	}

	public void setRankingPolicy(String rankingPolicy) {
		this.rankingPolicy = rankingPolicy;
	}

}
