package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.operator.AbstractProcessDefinedOperator;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Adds a right click action to open the inner process of a process defined operator.
 *
 *
 *
 */
public class OpenInnerProcessAction extends ResourceAction {

	private static final long serialVersionUID = 807011844800438620L;

	/**
	 * Transient, so the actions reference is not serialized with the action.
	 */
	private final transient Actions actions;

	/**
	 * Creates the action working on the selection of the given actions.
	 *
	 * @param actions
	 * 		the actions
	 */
	public OpenInnerProcessAction(final Actions actions) {
		super(true, "process_defined_operators.open_inner_process");
		setCondition(0, 1);
		setCondition(2, -1);
		this.actions = actions;
	}

	/**
	 * This method is called by the logging ResourceMenu when the button for the respective
	 * ResourceAction has been pressed.
	 *
	 * The method assumes that it is run in the GUI thread. Thus this method should only
	 * perform computation intensive operations in other threads. Thus one should usually
	 * start another thread.
	 */
	@Override
	public void loggedActionPerformed(ActionEvent actionEvent) {
		final List<Operator> selectedOperators = actions.getSelectedOperators();
		// Acts only on exactly one selected operator. A null list or a multi-selection does
		// nothing.
		if (selectedOperators == null || selectedOperators.size() != 1) {
			return;
		}
		final Operator selectedOperator = selectedOperators.get(0);
		// Operators that are not process defined are ignored silently.
		if (!(selectedOperator instanceof AbstractProcessDefinedOperator)){
			return;
		}
		((AbstractProcessDefinedOperator) selectedOperator).openProcess();

	}

}
