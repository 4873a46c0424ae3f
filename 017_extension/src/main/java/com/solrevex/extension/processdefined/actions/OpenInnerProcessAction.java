package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.operator.ProcessDefinedOperator;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * An action that opens an inner process of a process defined operator
 */
public class OpenInnerProcessAction extends ResourceAction {

	private static final long serialVersionUID = 807011844800438620L;

	/** the actions **/
	private final transient Actions actions;

	/**
	 * Creates a new Action for the selected operator
	 *
	 * @param actions the actions
	 */
	public OpenInnerProcessAction(Actions actions) {
		super(true, "process_defined_operators.open_inner_process");
		// an operator must be selected, the root operator must not
		setCondition(0, 1);
		setCondition(2, -1);
		this.actions = actions;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		// Only an action on exactly one selected operator does anything. A null list or a
		// multi-selection is ignored without any message.
		List<Operator> selectedOperators = actions.getSelectedOperators();
		if (selectedOperators == null || selectedOperators.size() != 1) {
			return;
		}
		Operator selectedOperator = selectedOperators.get(0);
		// The action can be enabled for any non-root operator, so other operator types are skipped
		// silently here.
		if (!(selectedOperator instanceof ProcessDefinedOperator)) {
			return;
		}
		((ProcessDefinedOperator) selectedOperator).openProcess();
	}
}
