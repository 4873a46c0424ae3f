/*
 * Draws each header of the pivot aggregation table. It first lets the superclass fill its panel,
 * then sets the border, background and subtitle from the grouping and aggregate columns of the
 * table's PivotViewer. A column index below the grouping count identifies a grouping column. The
 * index minus the grouping count, when it is within the aggregate list, identifies an aggregate.
 * Grouping headers show their filter, aggregate headers show their function and any filter, and
 * the tooltip names the function for aggregates.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.set.CustomFilter;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepTableCellRenderer;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTable;

/**
 * Header renderer of the pivot aggregation table that also provides the info on the filters applied and the functions
 * of the aggregated columns.
 *
 */
class PivotAggregationTableHeaderRenderer extends TurboPrepTableCellRenderer {

	private static final long serialVersionUID = 7198206297079253287L;

	/**
	 * Width in pixels of the white matte gap that separates the block of grouping headers from the
	 * block of aggregate headers.
	 */
	private static final int GAP = 7;
	private final PivotAggregationTable dataTable;


	/**
	 * Create a new table cell renderer
	 *
	 */
	PivotAggregationTableHeaderRenderer(PivotAggregationTable dataTable) {
		super(dataTable);
		this.dataTable = dataTable;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {

		// The superclass call fills headerPanel, typeOrFunctionLabel and mainPanel, and the code
		// below then overrides their border, background and text.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		int numberOfGroupingAttributes = dataTable.getPivotViewer().getGroupingColumns().size();
		int numberOfAggregationAttributes = dataTable.getPivotViewer().getAggregateColumns().size();

		// The last column has no right border. It gets the left gap only when it is also the first
		// aggregate column, directly after the grouping columns.
		if (column == dataTable.getColumnCount() - 1) {
			headerPanel.setBorder(null);

			if (numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes) {
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 0, Color.WHITE));
			}
		} else {
			// Example with 2 grouping and 3 aggregate columns: column 0 gets a 1-pixel right line,
			// column 1 a 7-pixel right gap, column 2 a 7-pixel left gap and a 1-pixel right line,
			// column 3 a 1-pixel right line, and column 4, being last, no border.
			if(numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes -1) {
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, GAP, Color.WHITE));
			} else if (numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes) {
				if (numberOfAggregationAttributes > 1) {
					headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 1, Color.WHITE));
				} else {
					headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 0, Color.WHITE));
				}
			} else {
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
			}
		}

		AggregationAttribute aggregationAttribute = null;
        List<AggregationAttribute> aggColumns = dataTable.getPivotViewer().getAggregateColumns();
        // aggColumn is negative for grouping columns, so the range check leaves
        // aggregationAttribute null for them.
        int aggColumn = column - numberOfGroupingAttributes;
        if (aggColumn >= 0 && aggColumn < aggColumns.size()) {
            aggregationAttribute = aggColumns.get(aggColumn);
        }

		if (aggregationAttribute != null) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, PivotViewer.AGGREGATE_COLOR));
		} else {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, PivotViewer.GROUPING_COLOR));
		}

		if (aggregationAttribute != null) {
			String subtitle = aggregationAttribute.getFunction();
			PivotFilter pivotFilter = dataTable.getPivotViewer().getAggregationFilter(aggregationAttribute);
			if (pivotFilter != null) {
				// The filter stores its type as a label, which is looked up to get the
				// CustomFilters entry whose label is displayed.
				CustomFilter.CustomFilters filter = CustomFilter.CustomFilters.getByLabel(pivotFilter.getFilterType());
				subtitle = subtitle + " | " + filter.getLabel() + " " + pivotFilter.getFilterText();
			}
			typeOrFunctionLabel.setText(subtitle);
		} else {
			SelectedColumn groupingColumn = null;
			// The index is checked first, so a column beyond the grouping list leaves the label as
			// set by the superclass.
			if (column < dataTable.getPivotViewer().getGroupingColumns().size()) {
				groupingColumn = dataTable.getPivotViewer().getGroupingColumns().get(column);
			}
			if (groupingColumn != null) {
				PivotFilter pivotFilter = dataTable.getPivotViewer().getGroupingFilter(groupingColumn);
				if (pivotFilter != null) {
					CustomFilter.CustomFilters filter = CustomFilter.CustomFilters.getByLabel(pivotFilter.getFilterType());
					typeOrFunctionLabel.setText(filter.getLabel() + " " + pivotFilter.getFilterText());
				} else {
					typeOrFunctionLabel.setText(" ");
				}
			}
		}

		// The returned component is the superclass's mainPanel, which contains the headerPanel
		// adjusted above.
		return mainPanel;
	}

	@Override
	protected String getAttributeName(Object value, int column) {
		// The header value itself is used as the attribute name, with no lookup.
		return value.toString();
	}

	@Override
	protected String getTypeOrFunctionToolTipText(Object value, int column) {
		int numberOfGroupingAttributes = dataTable.getPivotViewer().getGroupingColumns().size();
		AggregationAttribute aggregationAttribute = null;
		List<AggregationAttribute> aggColumns = dataTable.getPivotViewer().getAggregateColumns();
		int aggColumn = column - numberOfGroupingAttributes;
		if (aggColumn >= 0 && aggColumn < aggColumns.size()) {
			aggregationAttribute = aggColumns.get(aggColumn);
		}
		if (aggregationAttribute != null) {
			// The text starts with an HTML line break so the function appears on its own line in
			// the tooltip.
			return HTMLStringUtils.brTag() + I18N.getGUILabel("model_explorer.table.function", aggregationAttribute.getFunction());
		}
		// Grouping columns add no function text to the tooltip.
		return "";
	}
}
