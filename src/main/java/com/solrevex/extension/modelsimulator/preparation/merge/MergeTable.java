package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.modelsimulator.dataviewer.SimpleExampleSetTableModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.Colors;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableColumn;

/**
 * Table for merges that highlights the join attributes
 *
 */
public class MergeTable extends ModelSimulatorJTable {

	private static final long serialVersionUID = -9137744987436526929L;
	private final MergeTableHeaderRenderer tableHeaderRenderer = new MergeTableHeaderRenderer(this);
	private ExampleSet exampleSet;

	/**
	 * Constructs a new table.
	 */
	MergeTable() {
		super(null, true, false);
		getTableHeader().setDefaultRenderer(tableHeaderRenderer);
	}

	/**
	 * @return the current example set
	 */
	ExampleSet getExampleSet() {
		return exampleSet;
	}

	/**
	 * Sets the example set
	 * @param exampleSet the example set
	 * @param mergeMode the merge mode
	 * @param firstDataSetSize the size of the first data set
	 * @param joinKeys the attributes used as join keys
	 * @param firstAttributes the attributes coming from the first example set
	 */
	void setExampleSet(ExampleSet exampleSet, MergeViewer.MergeMode mergeMode, int firstDataSetSize, Set<String> joinKeys, Set<String> firstAttributes) {
		// Stored before the model is installed, because the header renderer looks attributes up
		// through getExampleSet.
		this.exampleSet = exampleSet;
		// Join highlighting applies only in JOIN mode. Other modes clear both sets so the header
		// falls back to the plain header color.
		if (MergeViewer.MergeMode.JOIN.equals(mergeMode)) {
			tableHeaderRenderer.setJoinAttributeSets(joinKeys, firstAttributes);
		} else  {
			tableHeaderRenderer.setJoinAttributeSets(null, null);
		}
		SimpleExampleSetTableModel dvTableModel = new SimpleExampleSetTableModel(exampleSet);
		this.setModel(dvTableModel);
		Attributes attributes = exampleSet.getAttributes();
		this.setDateColumns(attributes, attributes.allSize());
		// In APPEND mode the view row is mapped through the sorter to the model row, so colors
		// follow rows after sorting. For example, with firstDataSetSize 100, a view row mapped to
		// model row 150 gets the second color.
		setCellColorProvider((row, column) -> {
			if (MergeViewer.MergeMode.APPEND.equals(mergeMode)) {
				int realRow = row;
				if (getTableSorter() != null) {
					realRow = getTableSorter().modelIndex(row);
				}
				if (realRow < firstDataSetSize) {
					return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE1_COLOR_LIGHT);
				}
				return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE2_COLOR_LIGHT);
			} else if (MergeViewer.MergeMode.JOIN.equals(mergeMode)) {
				String columnHeaderName = getColumnName(column);
				if (joinKeys.contains(columnHeaderName)) {
					return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE3_COLOR_LIGHT);
				} else if (firstAttributes.contains(columnHeaderName)) {
					return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE1_COLOR_LIGHT);
				}
				return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE2_COLOR_LIGHT);
			}
			// Any other mode uses plain white.
			return getHighlightedColor(column, Color.WHITE);
		});
		setGridColor(Colors.TABLE_CELL_BORDER);
		finalizeSet();
	}

	/**
	 * @param widths in Map column name to column width
	 */
	void setColumnWidths(Map<String, Integer> widths) {
		// Null leaves the current widths untouched.
		if (widths == null) {
			return;
		}
		for (Map.Entry<String, Integer> w : widths.entrySet()) {
			try {
				// JTable.getColumn throws IllegalArgumentException for an unknown identifier.
				// Stored names that are not in this table are skipped.
				TableColumn column = getColumn(w.getKey());
				column.setPreferredWidth(w.getValue());
			} catch (IllegalArgumentException e) {
				// column does not exist, which is fine
			}
		}
	}

	@Override
	protected void createPopupMenuForColumn(MouseEvent e, int columnNumber) {
		// The column popup is offered only when the table is sortable.
		if (!checkIfSortable()) {
			return;
		}
		super.createPopupMenuForColumn(e, columnNumber);
	}

	/**
	 * @return column widths
	 */
	@Override
	protected Map<String, Integer> getColumnWidths() {
		// Overridden only to make it callable from this package.
		return super.getColumnWidths();
	}

	/**
	 * Highlights the cell, very light colors
	 * @param column the current column index
	 * @param color the default color
	 * @return a color slightly highlighted
	 */
	@Override
	protected Color getHighlightedColor(int column, Color color) {
		// Overridden only so classes in this package, such as the header renderer, can call it.
		return super.getHighlightedColor(column, color);
	}

}
