// Stand-in for the SolreVex Studio core: the main window's result area: one tab per result, shown by its renderers.
package com.solrevex.gui;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObject;

public class ResultDisplay extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public void showResults(IOContainer results) {
		for (IOObject result : results.asList()) {
			showResult(result, results);
		}
	}

	/** Adds a tab for the result, with a sub-tab per renderer (or its text where none is registered). */
	public Component showResult(IOObject result, IOContainer container) {
		String title = result instanceof ResultObject ? ((ResultObject) result).getName() : result.getClass().getSimpleName();
		Component view = com.solrevex.gui.processeditor.results.ResultDisplayTools.createVisualizationComponent(result, container, title);
		if (result instanceof com.solrevex.example.ExampleSet) {
			// the components that extensions add to a tab showing data, above the data
			java.util.List<Component> actions = com.solrevex.gui.processeditor.results.ResultTabActionRegistry.INSTANCE
					.createActionComponents(() -> (com.solrevex.example.ExampleSet) result);
			if (!actions.isEmpty()) {
				javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
				javax.swing.JPanel bar = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
				actions.forEach(bar::add);
				panel.add(bar, java.awt.BorderLayout.NORTH);
				panel.add(view, java.awt.BorderLayout.CENTER);
				view = panel;
			}
		}
		addTab(title, view);
		setSelectedComponent(view);
		return view;
	}

	/** Shows the results under a name (each result in a tab of its own). */
	public void showData(IOContainer results, String name) {
		showResults(results);
	}

	public Component showResult(ResultObject result) {
		return showResult(result, new IOContainer(result));
	}

	/** Adds a tab showing the data table. */
	public Component addDataTable(com.solrevex.datatable.DataTable table) {
		String[] columns = new String[table.getNumberOfColumns()];
		for (int c = 0; c < columns.length; c++) {
			columns[c] = table.getColumnName(c);
		}
		Object[][] rows = new Object[table.getNumberOfRows()][columns.length];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < columns.length; c++) {
				rows[r][c] = table.getValueAsString(table.getRow(r), c);
			}
		}
		Component view = new JScrollPane(new javax.swing.JTable(rows, columns));
		addTab(table.getName(), view);
		setSelectedComponent(view);
		return view;
	}
}
