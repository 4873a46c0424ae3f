// Stand-in for the SolreVex Studio core: the confusion matrix as a table, true classes as columns, predictions as rows.
package com.solrevex.gui.viewer;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ConfusionMatrixViewerTable extends JTable {

	private static final long serialVersionUID = 1L;

	public ConfusionMatrixViewerTable(String[] classNames, double[][] counter) {
		DefaultTableModel model = new DefaultTableModel();
		model.addColumn("");
		for (String className : classNames) {
			model.addColumn("true " + className);
		}
		for (int prediction = 0; prediction < classNames.length; prediction++) {
			Object[] row = new Object[classNames.length + 1];
			row[0] = "pred. " + classNames[prediction];
			for (int label = 0; label < classNames.length; label++) {
				row[label + 1] = Math.round(counter[label][prediction]);
			}
			model.addRow(row);
		}
		setModel(model);
	}
}
