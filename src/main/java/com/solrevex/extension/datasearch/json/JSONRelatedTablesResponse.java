package com.solrevex.extension.datasearch.json;

import java.util.List;
import java.util.Map;

/**
 * Holder for the related-tables search reply. Every field is null until set, and getters return
 * the stored references directly.
 */
public class JSONRelatedTablesResponse {

	/**
	 * the schema of the virtual table, i.e., the schema of the result of the
	 * related tables search
	 * 
	 */
	private List<String> targetSchema;

	/**
	 * the data types of the attributes in the target schema
	 */
	private Map<String, String> dataTypes;

	/**
	 * A mapping between the attribute names (header) in the query table to the
	 * attribute names in the target schema of the virtual table
	 * 
	 */
	private Map<String, String> queryTable2TargetSchema;

	/**
	 * A mapping from the attribute names (header) in the extension query table to
	 * the attribute names in the target schema in the virtual table
	 */
	private Map<String, String> extensionAttributes2TargetSchema;

	/**
	 * a list of tables that would extend the query table, i.e., that share the same
	 * target schema
	 */
	private List<TableInformation> relatedTables;

	public JSONRelatedTablesResponse() {

	}

	// getter setter

	public List<String> getTargetSchema() {
		return this.targetSchema;
	}

	public void setTargetSchema(List<String> targetSchema) {
		this.targetSchema = targetSchema;
	}

	/**
	 * Keyed by attribute name of the target schema.
	 */
	public Map<String, String> getDataTypes() {
		return this.dataTypes;
	}

	public void setDataTypes(Map<String, String> dataTypes) {
		this.dataTypes = dataTypes;
	}

	/**
	 * Maps query table attribute names to target schema names; may be null.
	 */
	public Map<String, String> getQueryTable2TargetSchema() {
		return this.queryTable2TargetSchema;
	}

	public void setQueryTable2TargetSchema(Map<String, String> queryTable2TargetSchema) {
		this.queryTable2TargetSchema = queryTable2TargetSchema;
	}

	public Map<String, String> getExtensionAttributes2TargetSchema() {
		return this.extensionAttributes2TargetSchema;
	}

	public void setExtensionAttributes2TargetSchema(Map<String, String> extensionAttributes2TargetSchema) {
		this.extensionAttributes2TargetSchema = extensionAttributes2TargetSchema;
	}

	/**
	 * Null rather than empty when not set.
	 */
	public List<TableInformation> getRelatedTables() {
		return this.relatedTables;
	}

	public void setRelatedTables(List<TableInformation> relatedTables) {
		this.relatedTables = relatedTables;
	}

}
