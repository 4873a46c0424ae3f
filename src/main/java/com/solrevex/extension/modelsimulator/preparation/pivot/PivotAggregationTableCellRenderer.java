package com.solrevex.extension.modelsimulator.preparation.pivot;

/**
 * The cells of the aggregation table, shown as those of the pivot table.
 */
public class PivotAggregationTableCellRenderer extends PivotTableCellRenderer {

	private static final long serialVersionUID = 1L;

	PivotAggregationTableCellRenderer(PivotAggregationTable table) {
		super(table);
	}
}
