// Stand-in for the SolreVex Studio core: the buttons that extensions add to a data table's result tab, each made for the tab's table.
package com.solrevex.gui.processeditor.results;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;

import com.solrevex.adaption.belt.IOTable;

public enum ResultTabActionRegistry {
	INSTANCE;

	private final List<Function<Supplier<IOTable>, JButton>> tableActions = new CopyOnWriteArrayList<>();

	public void addTableAction(Function<Supplier<IOTable>, JButton> action) {
		tableActions.add(action);
	}

	/** The registered buttons for a tab showing the table. */
	public List<JButton> createTableButtons(Supplier<IOTable> table) {
		return tableActions.stream().map(action -> action.apply(table)).toList();
	}
}
