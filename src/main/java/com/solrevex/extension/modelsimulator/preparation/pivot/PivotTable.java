/*
 * Displays a pivot result as a table whose leading columns are the grouping columns and whose
 * remaining columns are index or aggregation columns. The split point is the size of the viewer's
 * grouping column list. setPivotTableModel installs each new model, chooses where date formats
 * come from, and sets a cell renderer and a color provider that tint the two column kinds
 * differently. The context menu built for each column calls back into the PivotViewer and its
 * pivot panel to remove groupings, the index column or aggregates, to add or delete filters and to
 * change aggregation functions.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The {@code PivotTable} shows the pivot table.
 *
 */
class PivotTable extends ModelSimulatorJTable {

	private static final long serialVersionUID = -6004559751938181565L;

	/**
	 * When true, getDateFormat derives formats from the grouping attributes of the original
	 * example set instead of the inherited date column setup; it is set only while the viewer has
	 * no current example set.
	 */
	private boolean useCustomDateColumns;

	/**
	 * Source of the grouping, index, aggregation and filter state read by the menu, the color
	 * provider and the header renderer.
	 */
	private final PivotViewer pivotViewer;
	private PivotTableModel pivotTableModel;

	/**
	 * Creates a new pivot table.
	 *
	 * @param pivotViewer
	 * 		the pivot viewer
	 */
	PivotTable(PivotViewer pivotViewer) {
		super(null, true, false);
		this.setShowGrid(false);
		this.pivotViewer = pivotViewer;
		// The header renderer reads back through this table's viewer and model, so it is bound to
		// this instance.
		getTableHeader().setDefaultRenderer(new PivotTableHeaderRenderer(this));
		this.setIntercellSpacing(new Dimension(0, 0));
	}

	void setPivotTableModel(PivotTableModel pivotTableModel) {
		this.pivotTableModel = pivotTableModel;
		setModel(pivotTableModel);
		// Reset for every model so that a flag left by an earlier model without a current example
		// set does not carry over.
		useCustomDateColumns = false;

		// With a current example set, the inherited date column handling receives the current
		// attributes; otherwise getDateFormat falls back to the grouping attributes.
		if (pivotViewer.getCurrentExampleSet() != null) {
			Attribute[] currentAttributes = pivotViewer.getCurrentAttributes();
			Iterable<Attribute> attributes = Arrays.asList(currentAttributes);
			setDateColumns(attributes, currentAttributes.length);
		} else {
			useCustomDateColumns = true;
		}
		setColoredTableCellRenderer(new PivotTableCellRenderer(this));
		// Columns whose index is below the grouping count get the first alternative color and all
		// others the second; with no grouping list every column gets the second. For example, with
		// two grouping columns, columns 0 and 1 use the first color and column 2 onward the
		// second.
		setCellColorProvider((r, c) -> {
			List<SelectedColumn> groupingColumns = pivotViewer.getGroupingColumns();
			if (groupingColumns == null || c >= groupingColumns.size()) {
				return getHighlightedColor(c, ChartTools.TABLE_ALTERNATIVE2_COLOR_LIGHT);
			}
			return getHighlightedColor(c, ChartTools.TABLE_ALTERNATIVE1_COLOR_LIGHT);
		});

		// Drops any selection left from the previous model before the inherited finalizeSet step
		// runs.
		clearSelection();
		finalizeSet();
	}

	PivotTableModel getPivotTableModel() {
		return pivotTableModel;
	}

	PivotViewer getPivotViewer() {
		return pivotViewer;
	}

	@Override
	public int getDateFormat(int rowIndex, int columnIndex) {
		if (useCustomDateColumns) {
			// date formats of grouping columns are derived from the original attribute types
			List<SelectedColumn> groupingColumns = pivotViewer.getGroupingColumns();
			// Only grouping columns get a format here. The type checks run in order and the first
			// match wins, giving 0 for date, 1 for time, 2 for date-time, and -1 for any other
			// type or any non-grouping column.
			if (groupingColumns != null && columnIndex < groupingColumns.size()) {
				Attribute groupingAttribute;
				groupingAttribute = pivotViewer.getOriginalExampleSet().getAttributes().get(groupingColumns.get(columnIndex).getAttributeName());
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(groupingAttribute.getValueType(), Ontology.DATE)) {
					return 0;
				} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(groupingAttribute.getValueType(), Ontology.TIME)) {
					return 1;
				} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(groupingAttribute.getValueType(), Ontology.DATE_TIME)) {
					return 2;
				}
			}
			return -1;
		} else {
			return super.getDateFormat(rowIndex, columnIndex);
		}
	}

	@Override
	protected void addItemsToPopupMenu(JPopupMenu popupMenu, int columnNumber) {
		// Columns below the grouping count are grouping columns and get a remove-grouping entry;
		// the rest are index or aggregation columns. For example, with two grouping columns, a
		// click on column 1 offers removing that grouping, and a click on column 3 the index and
		// aggregate entries.
		List<SelectedColumn> groupingColumns = pivotViewer.getGroupingColumns();
		if (groupingColumns != null && columnNumber < groupingColumns.size()) {
			class RemoveGroupingAction extends AbstractAction {

				private RemoveGroupingAction() {
					super(I18N.getGUILabel("turbo_prep.pivot.table.action.remove.group_by.label",
							groupingColumns.get(columnNumber).getAttributeName()));
					putValue(SHORT_DESCRIPTION,
							I18N.getGUILabel("turbo_prep.pivot.table.action.remove.group_by.tip"));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					// The list and column number are captured when the menu is built, so the
					// action removes the grouping that was under the mouse then, first from the
					// panel's drop target and then from the viewer.
					pivotViewer.getPivotPanel().removeGroupingColumnFromDropTarget(groupingColumns.get(columnNumber));
					pivotViewer.removeGroupingColumn(groupingColumns.get(columnNumber));
				}
			}
			JMenuItem removeColumnItem = addActionToPopupMenu(new RemoveGroupingAction(), popupMenu, true);
			removeColumnItem.setFont(removeColumnItem.getFont().deriveFont(Font.BOLD));
		}


		// Adds the grouping filter add or delete entry; it does nothing for non-grouping columns.
		PivotUtility.addFilterActions(popupMenu, columnNumber, pivotViewer);

		// Skipped whenever the viewer has no grouping list, so in that case no index, aggregate or
		// filter entries appear.
		if (groupingColumns != null && columnNumber >= groupingColumns.size()) {
			class RemoveIndexAction extends AbstractAction {

				private RemoveIndexAction() {
					super(I18N.getGUILabel("turbo_prep.pivot.table.action.remove.column_header.label",
							pivotViewer.getIndexColumn().getAttributeName()));
					putValue(SHORT_DESCRIPTION,
							I18N.getGUILabel("turbo_prep.pivot.table.action.remove.column_header.tip"));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					pivotViewer.getPivotPanel().removeIndexColumn();
					pivotViewer.removeIndexColumn();
				}
			}
			// add index removal
			if (pivotViewer.getIndexColumn() != null) {
				JMenuItem removeIndexItem = addActionToPopupMenu(new RemoveIndexAction(), popupMenu, true);
				removeIndexItem.setFont(removeIndexItem.getFont().deriveFont(Font.BOLD));
			}

			// Null for columns not backed by an aggregation, and then no remove-aggregate entry is
			// added.
			AggregationAttribute aggregationAttribute = pivotTableModel.getAggregationAttribute(columnNumber);

			if (aggregationAttribute != null) {
				class RemoveAggregateAction extends AbstractAction {

					private static final long serialVersionUID = -4275414237982917733L;

					private RemoveAggregateAction() {
						super(I18N.getGUILabel("turbo_prep.pivot.table.action.remove.aggregation.label",
								aggregationAttribute.getName(), aggregationAttribute.getFunction()));
						putValue(SHORT_DESCRIPTION,
								I18N.getGUILabel("turbo_prep.pivot.table.action.remove.aggregation.tip"));
					}

					@Override
					public void actionPerformed(ActionEvent e) {
						pivotViewer.removeAggregateColumn(aggregationAttribute);
						pivotViewer.getPivotPanel().removeAggregateColumnFromDropTarget(aggregationAttribute);
					}
				}
				// add aggregate removal
				JMenuItem removeAggregateItem = addActionToPopupMenu(new RemoveAggregateAction(), popupMenu, true);
				removeAggregateItem.setFont(removeAggregateItem.getFont().deriveFont(Font.BOLD));
			}
		}

		// add filter menu entries
		if (groupingColumns != null && columnNumber >= groupingColumns.size()) {
			// separate the elements from the aggregation parts
			popupMenu.addSeparator();
			SelectedColumn indexColumn = pivotViewer.getIndexColumn();
			// Each filter entry toggles. Add opens the filter dialog against the original example
			// set and statistics; delete removes the existing filter and hides the menu itself,
			// because addFilterAction attaches no listener that closes it.
			if (indexColumn != null) {
				// index filters
				if (pivotViewer.getIndexFilter() == null) {
					PivotUtility.addFilterAction(popupMenu, "model_explorer.action.add_filter_for", indexColumn.getAttributeName(),
							event -> PivotPanel.createAddFilterDialog(indexColumn.getAttributeName(), pivotViewer::addIndexFilter, pivotViewer.getOriginalExampleSet(), pivotViewer.getOriginalStatistics()));
				} else {
					PivotUtility.addFilterAction(popupMenu, "model_explorer.action.delete_filter_for", indexColumn.getAttributeName(),
							event -> {
								pivotViewer.removeIndexFilter();
								popupMenu.setVisible(false);
							});
				}
			}
			// aggregation filter
			AggregationAttribute aggregationAttribute = pivotTableModel.getAggregationAttribute(columnNumber);
			if (aggregationAttribute != null) {
				if (pivotViewer.getAggregationFilter(aggregationAttribute) == null) {
					PivotUtility.addFilterAction(popupMenu, "model_explorer.action.add_filter_for", aggregationAttribute.getName(),
							event -> PivotPanel.createAddFilterDialog(aggregationAttribute.getName(),
									(pivotFilter) -> pivotViewer.addAggregateFilter(aggregationAttribute, pivotFilter),
									pivotViewer.getOriginalExampleSet(), pivotViewer.getOriginalStatistics()));
				} else {
					PivotUtility.addFilterAction(popupMenu, "model_explorer.action.delete_filter_for", aggregationAttribute.getName(),
							event -> {
								pivotViewer.removeAggregationFilter(aggregationAttribute);
								popupMenu.setVisible(false);
							});
				}
			}
		}


		//change function
		if (columnNumber > 0 && pivotTableModel != null) {
			// Column 0 never gets function entries, and addAggregationFunctionActions adds nothing
			// when the column has no aggregation attribute.
			AggregationAttribute aggregationAttribute = pivotTableModel.getAggregationAttribute(columnNumber);
			PivotUtility.addAggregationFunctionActions(popupMenu, aggregationAttribute, pivotViewer);
		}


		popupMenu.addSeparator();

	}

	/**
	 * Delegates unchanged; declaring it in this class makes the protected method reachable from
	 * other classes of this package.
	 */
	@Override
	protected Map<String, Integer> getColumnWidths() {
		return super.getColumnWidths();
	}

	/**
	 * Delegates unchanged so that the header renderer, in the same package, can call it under
	 * protected access rules.
	 */
	@Override
	protected Color getHighlightedColor(int column, Color darkBgndColor) {
		return super.getHighlightedColor(column, darkBgndColor);
	}

}
