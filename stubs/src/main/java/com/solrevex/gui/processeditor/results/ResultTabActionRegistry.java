// Stand-in for the SolreVex Studio core: the components that extensions add to a result tab showing data, each made from the tab's data (or, as buttons, for the tab's table).
package com.solrevex.gui.processeditor.results;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.ExampleSet;

public enum ResultTabActionRegistry {

	INSTANCE;

	private final List<Function<Supplier<ExampleSet>, ? extends Component>> actions = new CopyOnWriteArrayList<>();

	public void addAction(Function<Supplier<ExampleSet>, ? extends Component> action) {
		actions.add(action);
	}

	/** The registered components for a tab showing the data. */
	public List<Component> createActionComponents(Supplier<ExampleSet> exampleSetSupplier) {
		List<Component> components = new ArrayList<>();
		for (Function<Supplier<ExampleSet>, ? extends Component> action : actions) {
			components.add(action.apply(exampleSetSupplier));
		}
		return components;
	}

	private final List<Function<Supplier<IOTable>, JButton>> tableActions = new CopyOnWriteArrayList<>();

	public void addTableAction(Function<Supplier<IOTable>, JButton> action) {
		tableActions.add(action);
	}

	/** The registered buttons for a tab showing the table. */
	public List<JButton> createTableButtons(Supplier<IOTable> table) {
		return tableActions.stream().map(action -> action.apply(table)).toList();
	}
}
