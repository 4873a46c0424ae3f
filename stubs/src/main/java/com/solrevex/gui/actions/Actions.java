// Stand-in for the SolreVex Studio core: the main window's actions and the operators they act on.
package com.solrevex.gui.actions;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;

public class Actions {

	private final List<Operator> selectedOperators = new ArrayList<>();

	/** The operators selected in the main window (the list itself, changed by its callers). */
	public List<Operator> getSelectedOperators() {
		return selectedOperators;
	}

	private final List<OperatorActionFactory> operatorActionFactories = new ArrayList<>();

	/** Adds the factory's actions to the context menu of the selected operators. */
	public void register(OperatorActionFactory factory) {
		operatorActionFactories.add(factory);
	}

	/** The actions that the registered factories offer for the selected operators. */
	public List<OperatorActionFactory.ResourceEntry> getOperatorActions() {
		List<OperatorActionFactory.ResourceEntry> entries = new ArrayList<>();
		OperatorActionContext context = new OperatorActionContext(selectedOperators);
		operatorActionFactories.forEach(f -> entries.addAll(f.create(context)));
		return entries;
	}
}
