// Stand-in for com.altair.ks_engine, which no registry serves: the columns of a tree model, in the order added, and its
// target.
package com.altair.ks_engine.models;

import java.util.ArrayList;
import java.util.List;

import com.altair.ks_engine.dto.ColumnCardinality;

public class KSTreeModelColumnQuerySectionBuilder {

	private final List<String> columns = new ArrayList<>();
	private String target;

	/** Adds a column; the type name (null: the column's own) is kept by the stand-in engine only as given. */
	public KSTreeModelColumnQuerySectionBuilder addColumn(ColumnCardinality column, boolean isTarget, String typeName) {
		columns.add(column.getColumnName());
		if (isTarget) {
			target = column.getColumnName();
		}
		return this;
	}

	public List<String> getColumns() {
		return columns;
	}

	public String getTarget() {
		return target;
	}
}
