// Stand-in for the SolreVex Studio core: the table view of a numerical matrix; a scroll pane over its cells.
package com.solrevex.gui.renderer.math;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.report.Reportable;

public class NumericalMatrixTableRenderer extends AbstractRenderer {

	@Override
	public String getName() {
		return "Table View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		NumericalMatrix matrix = (NumericalMatrix) renderable;
		DefaultTableModel model = new DefaultTableModel();
		model.addColumn("");
		for (int column = 0; column < matrix.getNumberOfColumns(); column++) {
			model.addColumn(matrix.getColumnName(column));
		}
		for (int row = 0; row < matrix.getNumberOfRows(); row++) {
			Object[] values = new Object[matrix.getNumberOfColumns() + 1];
			values[0] = matrix.getRowName(row);
			for (int column = 0; column < matrix.getNumberOfColumns(); column++) {
				values[column + 1] = matrix.getValue(row, column);
			}
			model.addRow(values);
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		return panel;
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
