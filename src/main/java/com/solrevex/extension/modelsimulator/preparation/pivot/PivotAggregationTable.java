/*
 * Shows the pivot result example set as a table in which the first columns are the grouping
 * columns and the remaining columns are the aggregates, both read from the owning PivotViewer.
 * setExampleSet swaps in a new model, rebuilds the per-column date formats and installs the cell
 * renderer and color provider. Mouse handling and getDateFormat read the fields it sets. A mouse
 * release on a column whose header names an attribute opens a popup. Its actions change the view
 * through the PivotViewer, mapping column c to grouping column c, or to aggregate column c minus
 * the grouping count.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.modelsimulator.dataviewer.SimpleExampleSetTableModel;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

/**
 * The aggregation table of the pivot panel.
 *
 */
class PivotAggregationTable extends ModelSimulatorJTable {

	private static final long serialVersionUID = -6004559751938181565L;

	private ExampleSet exampleSet;
	private int[] dateColumns;
	private final PivotViewer pivotViewer;

	/**
	 * Creates a new pivot table
	 */
	PivotAggregationTable(PivotViewer pivotViewer) {
		super(null, true, false);
		setShowGrid(false);
		this.pivotViewer = pivotViewer;

		// The header renderer gets this table so it can ask the PivotViewer for the grouping and
		// aggregate columns when it draws each header.
		getTableHeader().setDefaultRenderer(new PivotAggregationTableHeaderRenderer(this));

		setIntercellSpacing(new Dimension(0, 0));
	}

	/**
	 * Updates the viewer with the given example set and sets it as default for further updates.
	 *
	 */
	public void setExampleSet(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
		SimpleExampleSetTableModel dvTableModel = new SimpleExampleSetTableModel(exampleSet);
		setModel(dvTableModel);
		Attributes attributes = exampleSet.getAttributes();
		// dateColumns is indexed by view column in getDateFormat. It is built from allSize, so it
		// covers special attributes as well as regular ones.
		dateColumns = setDateColumns(attributes, attributes.allSize());

		setColoredTableCellRenderer(new PivotAggregationTableCellRenderer(this));

		// Columns before the grouping count get the first alternative color and the rest get the
		// second. For example, with 2 grouping columns, columns 0 and 1 use color 1 and column 2
		// onward use color 2. If getGroupingColumns returns null, every column uses color 2.
		setCellColorProvider((row, column) -> {
			List<SelectedColumn> groupingColumns = pivotViewer.getGroupingColumns();
			if (groupingColumns != null && column < groupingColumns.size()) {
				return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE1_COLOR_LIGHT);
			} else {
				return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE2_COLOR_LIGHT);
			}
		});

		// Selection indices from the previous model do not apply to the new one, so they are
		// cleared.
		clearSelection();
		finalizeSet();
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	PivotViewer getPivotViewer() {
		return pivotViewer;
	}

	@Override
	public int getDateFormat(int row, int column) {
		// The row is ignored, because the date format depends only on the column.
		return dateColumns[column];
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// don't delegate to super, just open the column actions menu
		Point p = e.getPoint();
		int c = columnAtPoint(p);
		// columnAtPoint returns -1 when the point is outside every column.
		if (c < 0 || c >= getColumnCount()) {
			return;
		}

		TableColumn column = this.columnModel.getColumn(c);
		// A header value that matches no attribute of the current example set gets no popup.
		String attributeName = (String) column.getHeaderValue();
		Attribute selectedAttribute = exampleSet.getAttributes().get(attributeName);
		if (selectedAttribute == null) {
			return;
		}
		createPopupMenuForColumn(e, c);
		// Consuming the event keeps other listeners from handling the same release.
		e.consume();
	}

	@Override
	protected void addItemsToPopupMenu(JPopupMenu popupMenu, int columnNumber) {
		class RemoveColumnAction extends AbstractAction {

			private RemoveColumnAction() {
				super(I18N.getGUILabel("model_explorer.action.remove.label"));
				putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.remove.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Removing a grouping column updates both the panel's drop target and the viewer,
				// so the two stay in step.
				if (columnNumber < pivotViewer.getGroupingColumns().size()) {
					SelectedColumn groupingColumn = pivotViewer.getGroupingColumns().get(columnNumber);
					pivotViewer.getPivotPanel().removeGroupingColumnFromDropTarget(groupingColumn);
					pivotViewer.removeGroupingColumn(groupingColumn);
				} else {
					// For example, with 2 grouping columns, view column 3 maps to aggregate index
					// 1.
					AggregationAttribute aggregationAttribute =
							pivotViewer.getAggregateColumns().get(columnNumber - pivotViewer.getGroupingColumns().size());
					pivotViewer.getPivotPanel().removeAggregateColumnFromDropTarget(aggregationAttribute);
					pivotViewer.removeAggregateColumn(aggregationAttribute);
				}

			}
		}
		JMenuItem removeColumnItem = addActionToPopupMenu(new RemoveColumnAction(), popupMenu, true);
		// The remove item is bolded to set it apart as the main action of the menu.
		removeColumnItem.setFont(removeColumnItem.getFont().deriveFont(Font.BOLD));

		// Filter actions are added for every column, grouping or aggregate.
		PivotUtility.addFilterActions(popupMenu, columnNumber, pivotViewer);

		// if it's an aggregated attribute, add its filter and aggregation function actions
		if (columnNumber >= pivotViewer.getGroupingColumns().size()) {
			// Same index mapping as in the remove action: the grouping count is subtracted from
			// the view column.
			AggregationAttribute aggregationAttribute =
					pivotViewer.getAggregateColumns().get(columnNumber - pivotViewer.getGroupingColumns().size());
			popupMenu.addSeparator();

			// The menu offers either an add-filter or a delete-filter entry, depending on whether
			// this aggregate already has a filter.
			if (pivotViewer.getAggregationFilter(aggregationAttribute) == null) {
				// The filter dialog is built from the original example set and its statistics, and
				// its callback attaches the chosen filter to this aggregate.
				PivotUtility.addFilterAction(popupMenu, "model_explorer.action.add_filter", event -> PivotPanel.createAddFilterDialog(aggregationAttribute.getName(), filter -> pivotViewer.addAggregateFilter(aggregationAttribute, filter), pivotViewer.getOriginalExampleSet(), pivotViewer.getOriginalStatistics()));
			} else {
				PivotUtility.addFilterAction(popupMenu, "model_explorer.action.delete_filter", event -> {
					pivotViewer.removeAggregationFilter(aggregationAttribute);
					// The popup is hidden after deletion, because no dialog follows that would
					// close it.
					popupMenu.setVisible(false);
				});
			}

			PivotUtility.addAggregationFunctionActions(popupMenu, aggregationAttribute, pivotViewer);
		}

		popupMenu.addSeparator();
	}

	/**
	 * This override and the next one only delegate to super. Overriding them in this package makes
	 * them callable from the header renderer, which uses getHighlightedColor.
	 */
	@Override
	protected Map<String, Integer> getColumnWidths() {
		return super.getColumnWidths();
	}

	@Override
	protected Color getHighlightedColor(int column, Color color) {
		return super.getHighlightedColor(column, color);
	}
}
