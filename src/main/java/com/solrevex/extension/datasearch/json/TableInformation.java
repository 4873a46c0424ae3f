package com.solrevex.extension.datasearch.json;

import java.util.Map;

/**
 * A class that bundles the information corresponding to a table's name, 
 * its instances correspondences to the query table, and its table schema correspondence 
 * to the target schema of the virtual table.
 * 
 */
public class TableInformation {
	
	/** the correspondence of its attribute m to attribute n of the query table */
	private Map<String, Correspondence> instancesCorrespondences2QueryTable;

	/** the correspondence detected between its attribute m to the attribute p in the target schema */
	private Map<String, Correspondence> tableSchema2TargetSchema;

	/** the name of the table */
	private String tableName;
	
	/**
	 * The argument order differs from the field order: the table name comes second, between the
	 * two maps.
	 */
	public TableInformation(
			Map<String, Correspondence> instancesCorrespondences2QueryTable,
			String tableName,
			Map<String, Correspondence> tableSchema2TargetSchema
			) {
		this.instancesCorrespondences2QueryTable = instancesCorrespondences2QueryTable;
		this.tableSchema2TargetSchema = tableSchema2TargetSchema;
		this.tableName = tableName;
	}

	/**
	 * For JSON mapping; both maps and the name stay null until set.
	 */
	public TableInformation() {
		
	}

	//getter setter
	
	public Map<String, Correspondence> getInstancesCorrespondences2QueryTable() {
		return instancesCorrespondences2QueryTable;
	}

	public void setInstancesCorrespondences2QueryTable(Map<String, Correspondence> instancesCorrespondences2QueryTable) {
		this.instancesCorrespondences2QueryTable = instancesCorrespondences2QueryTable;
	}

	/**
	 * Keyed by attribute name of this table; each value names the target schema attribute and its
	 * confidence.
	 */
	public Map<String, Correspondence> getTableSchema2TargetSchema() {
		return tableSchema2TargetSchema;
	}

	public void setTableSchema2TargetSchema(Map<String, Correspondence> tableSchema2TargetSchema) {
		this.tableSchema2TargetSchema = tableSchema2TargetSchema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
