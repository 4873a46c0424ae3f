package com.solrevex.extension.datasearch.json;

import java.util.List;
import java.util.Map;

/**
 * Holder for one returned table. Boolean flags are false and all other fields are null until set.
 */
public class JSONTableResponse {

	/**
	 * the detected data type (column type) for each attribute in the table
	 */
	private Map<String, String> dataTypes;

	/** if the table has a header */
	private boolean hasHeader;

	/** if the table has a detected key column */
	private boolean hasKeyColumn;

	/** the row index of the header row */
	private String headerRowIndex;

	/** the index of the key column */
	private String keyColumnIndex;

	/** the name of the table */
	private String tableName;
	
	/** the metadata for the collected table */
	private MetaDataTable metaData;

	/** the table content */
	private List<List<String>> relation;

	public JSONTableResponse() {

	}

	// getter setter
	
	public Map<String, String> getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(Map<String, String> dataTypes) {
		this.dataTypes = dataTypes;
	}
	
	/**
	 * The isHas prefix gives the bean property name hasHeader.
	 */
	public boolean isHasHeader() {
		return hasHeader;
	}

	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	public boolean isHasKeyColumn() {
		return hasKeyColumn;
	}

	public void setHasKeyColumn(boolean hasKeyColumn) {
		this.hasKeyColumn = hasKeyColumn;
	}

	/**
	 * The header row and key column indexes are kept as strings.
	 */
	public String getHeaderRowIndex() {
		return headerRowIndex;
	}

	public void setHeaderRowIndex(String headerRowIndex) {
		this.headerRowIndex = headerRowIndex;
	}

	public String getKeyColumnIndex() {
		return keyColumnIndex;
	}

	public void setKeyColumnIndex(String keyColumnIndex) {
		this.keyColumnIndex = keyColumnIndex;
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public MetaDataTable getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaDataTable metaData) {
		this.metaData = metaData;
	}

	/**
	 * Row-wise or column-wise layout is not fixed by this class.
	 */
	public List<List<String>> getRelation() {
		return this.relation;
	}

	public void setRelation(List<List<String>> relation) {
		this.relation = relation;
	}
}
