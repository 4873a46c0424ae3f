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
}
