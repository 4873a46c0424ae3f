// Stand-in for the SolreVex Studio core: the data view of an example set, a plain table of its rows.
package com.solrevex.gui.viewer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class DataViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTable table;

	/** The example set's rows, one column per regular attribute. */
	public DataViewer(ExampleSet exampleSet) {
		super(new BorderLayout());
		DefaultTableModel model = new DefaultTableModel();
		for (Attribute attribute : exampleSet.getAttributes()) {
			model.addColumn(attribute.getName());
		}
		for (Example example : exampleSet) {
			Object[] row = new Object[model.getColumnCount()];
			int i = 0;
			for (Attribute attribute : exampleSet.getAttributes()) {
				row[i++] = example.getValueAsString(attribute);
			}
			model.addRow(row);
		}
		table = new JTable(model);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** The example set's rows, special attributes included; the second argument (whether to offer filtering) is not used here. */
	public DataViewer(ExampleSet exampleSet, boolean providedFilter) {
		super(new BorderLayout());
		DataTable data = new DataTableExampleSetAdapter(exampleSet, null);
		String[] columns = new String[data.getNumberOfColumns()];
		Object[][] rows = new Object[data.getNumberOfRows()][columns.length];
		for (int c = 0; c < columns.length; c++) {
			columns[c] = data.getColumnName(c);
			for (int r = 0; r < rows.length; r++) {
				rows[r][c] = data.getValueAsString(data.getRow(r), c);
			}
		}
		table = new JTable(rows, columns);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public JTable getTable() {
		return table;
	}
}
