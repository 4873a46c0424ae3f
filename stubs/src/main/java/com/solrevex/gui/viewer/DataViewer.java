// Stand-in for the SolreVex Studio core: a table of an example set's rows, one column per attribute.
package com.solrevex.gui.viewer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class DataViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTable table;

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

	public JTable getTable() {
		return table;
	}
}
