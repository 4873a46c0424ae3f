// Stand-in for com.altair.ks_engine, which no registry serves: a stored column's name, type and number of distinct
// values (missing values not counted).
package com.altair.ks_engine.dto;

import com.solrevex.belt.column.Column;

public class ColumnCardinality {

	private final String columnName;
	private final Column.TypeId columnType;
	private final int cardinality;

	public ColumnCardinality(String columnName, Column.TypeId columnType, int cardinality) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.cardinality = cardinality;
	}

	public String getColumnName() {
		return columnName;
	}

	public Column.TypeId getColumnType() {
		return columnType;
	}

	public int getCardinality() {
		return cardinality;
	}
}
