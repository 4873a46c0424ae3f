/*
 * Adds a GUI action that opens the inner process of the selected operator. On each invocation it
 * reads the current selection from the injected Actions object and acts only when exactly one
 * operator is selected and that operator is an OpenableCustomOperator.
 */
package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;

import java.awt.event.ActionEvent;
import java.util.List;

public class OpenInnerProcessAction extends ResourceAction {

    private static final long serialVersionUID = 807011844800438620L;
    /**
     * Marked transient, so it is not serialized with the action.
     */
    private final transient Actions actions;

    public OpenInnerProcessAction(Actions actions) {
        super(true, "process_defined_operators.open_inner_process");
        setCondition(0, 1);
        setCondition(2, -1);
        this.actions = actions;
    }

    @Override
    public void loggedActionPerformed(ActionEvent e) {
        List<Operator> selectedOperators = actions.getSelectedOperators();
        // A null, empty or multiple selection does nothing.
        if (selectedOperators == null || selectedOperators.size() != 1) {
            return;
        }
        Operator selectedOperator = selectedOperators.get(0);
        // Any other operator type is ignored without feedback.
        if (!(selectedOperator instanceof OpenableCustomOperator)) {
            return;
        }
        ((OpenableCustomOperator) selectedOperator).openProcess();
    }

}
