/*
 * Holds a table's name with its schema, catalog, type and comment, as built from database table
 * metadata. Equality and hash code use only name, schema and catalog, so two values that differ
 * only in type or comment count as the same table, and a map keyed by them keeps one entry.
 */
package com.solrevex.extension.jdbc.tools.jdbc;

import java.util.Objects;

/** The name of a database table with its schema and catalog (either may be null), its type and comment. */
public class TableName {

	private final String tableName;
	private final String schema;
	private final String catalog;
	private final String tableType;
	private final String comment;

	public TableName(String tableName, String schema, String catalog, String tableType, String comment) {
		this.tableName = tableName;
		this.schema = schema;
		this.catalog = catalog;
		this.tableType = tableType;
		this.comment = comment;
	}

	public String getTableName() {
		return tableName;
	}

	public String getSchema() {
		return schema;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getTableType() {
		return tableType;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TableName t && Objects.equals(tableName, t.tableName) && Objects.equals(schema, t.schema)
				&& Objects.equals(catalog, t.catalog);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, schema, catalog);
	}

	@Override
	public String toString() {
		// Schema "sales" and table "orders" give "sales.orders"; the catalog never appears.
		return schema != null ? schema + "." + tableName : tableName;
	}
}
