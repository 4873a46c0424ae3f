/*
 * Renders each pivot table header cell by letting the inherited renderer fill its panel and
 * labels, then adjusting border, background and subtitle from the table's viewer and model.
 * Columns before the viewer's grouping count are grouping columns and the rest are index or
 * aggregation columns. White matte borders widen the gap at the boundary between the two groups.
 * For aggregation columns the name label, subtitle and tooltip show the aggregation name, function
 * and any aggregation filter; for grouping columns the subtitle shows the grouping filter.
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
 * The {@code PivotTableHeaderRenderer} renders the header for the pivot table.
 *
 */
class PivotTableHeaderRenderer extends TurboPrepTableCellRenderer {

	private static final long serialVersionUID = 7198206297079253287L;

	/**
	 * Width in pixels of the white border that separates grouping columns from the index and
	 * aggregation columns.
	 */
	private static final int GAP = 7;

	private final PivotTable dataTable;

	/**
	 * Creates a new pivot table header renderer.
	 *
	 * @param dataTable
	 * 		the data table
	 */
	PivotTableHeaderRenderer(PivotTable dataTable) {
		super(dataTable);
		this.dataTable = dataTable;
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// apply the default table styling first
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		List<SelectedColumn> groupingColumns = dataTable.getPivotViewer().getGroupingColumns();
		// A missing grouping list counts as zero grouping columns, so every border and background
		// choice then treats all columns as non-grouping.
		int numberOfGroupingAttributes = groupingColumns == null ? 0 : groupingColumns.size();
		// adapt border for grouping and index columns
		if (column == dataTable.getColumnCount() - 1) {
			headerPanel.setBorder(null);
			if (numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes) { // only index column
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 0, Color.WHITE));
			}
		} else if (numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes - 1) { // only grouping column
			headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, GAP, Color.WHITE));
		} else if (numberOfGroupingAttributes > 0 && column == numberOfGroupingAttributes) { // first index column
			if (dataTable.getModel().getColumnCount() - numberOfGroupingAttributes > 1) { // more than one index column
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 1, Color.WHITE));
			} else {
				headerPanel.setBorder(BorderFactory.createMatteBorder(0, GAP, 0, 0, Color.WHITE));
			}
		} else {
			headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
		}

		// select background
		if (column < numberOfGroupingAttributes) {
			// Both kinds pass through the table's getHighlightedColor, with the grouping or index
			// base color.
			headerPanel.setBackground(dataTable.getHighlightedColor(column, PivotViewer.GROUPING_COLOR));
		} else {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, PivotViewer.INDEX_COLOR));
		}

		// we overwrite the attribute and type labels for aggregation columns containing filter information and the selected function
		if (dataTable.getPivotTableModel() != null) {
			AggregationAttribute aggregationAttribute = dataTable.getPivotTableModel().getAggregationAttribute(column);
			// Non-aggregation grouping columns show the grouping filter as its label followed by
			// its text when one exists; every other non-aggregation column gets a single space.
			if (aggregationAttribute == null) {
				if (column < numberOfGroupingAttributes) {
					SelectedColumn groupingColumn = dataTable.getPivotViewer().getGroupingColumns().get(column);
					PivotFilter pivotFilter = dataTable.getPivotViewer().getGroupingFilter(groupingColumn);
					if (pivotFilter != null) {
						CustomFilter.CustomFilters filter = CustomFilter.CustomFilters.getByLabel(pivotFilter.getFilterType());
						typeOrFunctionLabel.setText(filter.getLabel() + " " + pivotFilter.getFilterText());
					} else {
						typeOrFunctionLabel.setText(" ");
					}
				} else {
					typeOrFunctionLabel.setText(" ");
				}

			} else {
				// The subtitle is replaced only when the header text contains an underscore. It is
				// the function name, followed by " | ", the filter label and the filter text when
				// an aggregation filter exists.
				int underscoreIndex = value.toString().lastIndexOf('_');
				if (underscoreIndex != -1) {
					String subtitle = aggregationAttribute.getFunction();
					PivotFilter aggregationFilter = dataTable.getPivotViewer().getAggregationFilter(aggregationAttribute);
					if (aggregationFilter != null) {
						CustomFilter.CustomFilters filter = CustomFilter.CustomFilters.getByLabel(aggregationFilter.getFilterType());
						subtitle += " | " + filter.getLabel() + " " + aggregationFilter.getFilterText();
					}
					typeOrFunctionLabel.setText(subtitle);
				}
			}
		}

		// Returns the inherited panel that the super call filled, not a single label.
		return mainPanel;
	}

	@Override
	protected String getAttributeName(Object value, int column) {
		// we overwrite the attribute label for aggregation columns to only display the name
		if (dataTable.getPivotTableModel() != null) {
			AggregationAttribute aggregationAttribute = dataTable.getPivotTableModel().getAggregationAttribute(column);
			if (aggregationAttribute == null) {
				return value.toString();
			} else {
				// The text after the last underscore of the header is passed with the aggregation
				// name to the label; for example "a_b" yields "b". Text without an underscore
				// falls back to the raw value below.
				int underscoreIndex = value.toString().lastIndexOf('_');
				if (underscoreIndex != -1) {
					return I18N.getGUILabel("model_explorer.table.for", aggregationAttribute.getName(), value.toString().substring(underscoreIndex + 1));
				}
			}
		}
		return value.toString();
	}

	@Override
	protected String getTypeOrFunctionToolTipText(Object value, int column) {
		// we overwrite the type label for aggregation columns, to also display the selected function in the tooltip
		if (dataTable.getPivotTableModel() != null) {
			AggregationAttribute aggregationAttribute = dataTable.getPivotTableModel().getAggregationAttribute(column);
			// Aggregation columns get a tooltip part that starts with an HTML line break tag and
			// names the function; other columns get an empty string.
			if (aggregationAttribute != null) {
				return HTMLStringUtils.brTag() + I18N.getGUILabel("model_explorer.table.function", aggregationAttribute.getFunction());
			}
		}
		return "";
	}

}
