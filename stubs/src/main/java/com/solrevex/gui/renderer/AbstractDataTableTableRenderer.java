// Stand-in for the SolreVex Studio core: a renderer that shows the data table of a result as a Swing table.
package com.solrevex.gui.renderer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.solrevex.datatable.DataTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public abstract class AbstractDataTableTableRenderer extends AbstractRenderer {

	public abstract DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering);

	/** The renderer's parameters for the data at the port (none by default). */
	public java.util.List<com.solrevex.parameter.ParameterType> getParameterTypes(com.solrevex.operator.ports.InputPort inputPort) {
		return new java.util.ArrayList<>();
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		DataTable table = getDataTable(renderable, ioContainer, false);
		return new JScrollPane(new JTable(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return table.getNumberOfRows();
			}

			@Override
			public int getColumnCount() {
				return table.getNumberOfColumns();
			}

			@Override
			public String getColumnName(int column) {
				return table.getColumnName(column);
			}

			@Override
			public Object getValueAt(int row, int column) {
				return table.getValueAsString(table.getRow(row), column);
			}
		}));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return null;
	}
}
