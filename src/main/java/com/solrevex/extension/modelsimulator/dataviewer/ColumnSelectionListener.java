package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;

import java.util.List;

/**
 * Is told which columns of a data table are selected after each change of the selection.
 */
@FunctionalInterface
public interface ColumnSelectionListener {

	void columnSelectionChanged(List<SelectedColumn> selectedColumns);
}
