package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel to show the user data in table view.
 */
public class InteractiveDataViewer extends JPanel {

	private DataInfoLine dataInfoLine;
	private SelectionDataTable dataTable;

	/**
	 * Creates a {@link InteractiveDataViewer} using a callback to notify about column selections
	 *
	 * @param targetSelectionCallback
	 * 		callback to inform about column selections
	 */
	public InteractiveDataViewer(Consumer<String> targetSelectionCallback) {
		// The table is created in initGUI, so the listener can only be attached after it has run.
		initGUI();
		dataTable.addColumnSelectionListener(targetSelectionCallback::accept);
	}

	private void initGUI() {
		setLayout(new BorderLayout());

		setOpaque(true);
		setBackground(Color.WHITE);
		dataTable = new SelectionDataTable(Color.WHITE);
		dataTable.setRowHeight(32);
		JScrollPane tableScrollPane = new ExtendedJScrollPane(dataTable);
		tableScrollPane.setBackground(Color.WHITE);
		tableScrollPane.getViewport().setBackground(Color.WHITE);
		tableScrollPane.setOpaque(true);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 12, 0, 12));
		add(tableScrollPane, BorderLayout.CENTER);

		dataInfoLine = new DataInfoLine();
		add(dataInfoLine, BorderLayout.SOUTH);
	}

	/**
	 * Update target label selection
	 *
	 * @param targetName
	 * 		the name of the target column
	 */
	public void updateTarget(String targetName) {
		// Selection is cleared first, so a null target or a name with no matching column leaves no
		// column selected.
		dataTable.clearSelection();
		if (targetName == null) {
			return;
		}
		Supplier<Table> tableSupplier = dataTable.getDataTableSupplier();
		Table table = tableSupplier.get();
		if (table != null) {
			// The predicate's second argument is the column label, so the selection is only set
			// when a column with exactly this name exists.
			List<Column> columns = table.select().matchesPredicate((col, target) -> target.equals(targetName)).columns();
			if (!columns.isEmpty()) {
				dataTable.setColumnSelection(targetName);
			}
		}
		dataTable.repaint();
	}

	/**
	 * The data table supplier to populate the ui widgets
	 *
	 * @param tableSupplier
	 * 		the Supplier of the {@link Table}
	 */
	public void setDataTable(Supplier<Table> tableSupplier) {
		// The info line and the table read the same supplier.
		dataInfoLine.updateDataInfo(tableSupplier);
		dataTable.setDataTable(tableSupplier);
	}

}
