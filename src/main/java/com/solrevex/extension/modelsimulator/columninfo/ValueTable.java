package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.gui.tools.ExtendedJTable;

import java.awt.Color;

import javax.swing.table.TableModel;

/**
 * A table of a column's values or statistics, made anew from the statistics for each column shown.
 */
abstract class ValueTable extends ExtendedJTable {

	private static final long serialVersionUID = 1L;

	ValueTable() {
		super(true, false, true);
		setBackground(Color.WHITE);
		ColoredTableCellRenderer renderer = getCustomRenderer();
		if (renderer != null) {
			setColoredTableCellRenderer(renderer);
		}
	}

	/** The table's content for the attribute. */
	abstract TableModel createTableModel(PreparationStatistics statistics, String attributeName);

	/** The renderer of the cells, or null for the default one. */
	protected ColoredTableCellRenderer getCustomRenderer() {
		return null;
	}

	void updateInfo(PreparationStatistics statistics, String attributeName) {
		setModel(createTableModel(statistics, attributeName));
	}
}
