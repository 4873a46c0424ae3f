// Stand-in for the SolreVex Studio core: the data view of an example set, a plain table of its rows.
package com.solrevex.gui.viewer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.ExampleSet;

public class DataViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The example set's rows; the second argument (whether to offer filtering) is not used here. */
	public DataViewer(ExampleSet exampleSet, boolean providedFilter) {
		super(new BorderLayout());
		DataTable table = new DataTableExampleSetAdapter(exampleSet, null);
		String[] columns = new String[table.getNumberOfColumns()];
		Object[][] rows = new Object[table.getNumberOfRows()][columns.length];
		for (int c = 0; c < columns.length; c++) {
			columns[c] = table.getColumnName(c);
			for (int r = 0; r < rows.length; r++) {
				rows[r][c] = table.getValueAsString(table.getRow(r), c);
			}
		}
		add(new JScrollPane(new JTable(rows, columns)), BorderLayout.CENTER);
	}
}
