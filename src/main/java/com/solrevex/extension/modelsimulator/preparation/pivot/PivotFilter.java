package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.set.CustomFilter.CustomFilters;

/**
 * A filter of a pivot column: the kind of condition (by its label) and the value it compares with.
 */
public class PivotFilter {

	private final String filterType;
	private final String filterText;

	public PivotFilter(String filterType, String filterText) {
		this.filterType = filterType;
		this.filterText = filterText == null ? "" : filterText;
	}

	/** The label of the condition. */
	public String getFilterType() {
		return filterType;
	}

	public String getFilterText() {
		return filterText;
	}

	/** The condition of the example filter on the named column ("column.symbol.value"). */
	String toCondition(String columnName) {
		return columnName + "." + CustomFilters.getByLabel(filterType).getSymbol() + "." + filterText;
	}
}
