// Stand-in for the SolreVex Studio core: a fix that inserts a new operator in front of an input port.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.I18N;

public abstract class OperatorInsertionQuickFix implements QuickFix {

	private final String message;
	private final int rating;
	private final InputPort inputPort;

	public OperatorInsertionQuickFix(String i18nKey, Object[] i18nArgs, int rating, InputPort inputPort) {
		this.message = I18N.getGUIMessage("gui.quickfix." + i18nKey + ".label", i18nArgs);
		this.rating = rating;
		this.inputPort = inputPort;
	}

	/** The operator to insert, or null to insert none. */
	public abstract Operator createOperator() throws OperatorCreationException;

	/** Inserts the created operator between the port and its source: source to its first input, its first output to the port. */
	@Override
	public void apply() {
		try {
			Operator operator = createOperator();
			if (operator == null) {
				return;
			}
			Operator owner = inputPort.getPorts().getOwner().getOperator();
			ExecutionUnit unit = owner.getExecutionUnit();
			if (unit != null) {
				unit.addOperator(operator, unit.getOperators().indexOf(owner));
			}
			OutputPort source = inputPort.getSource();
			if (source != null) {
				source.disconnect();
				source.connectTo(operator.getInputPorts().getPortByIndex(0));
			}
			operator.getOutputPorts().getPortByIndex(0).connectTo(inputPort);
		} catch (OperatorCreationException e) {
			throw new IllegalStateException("Cannot insert operator: " + e.getMessage(), e);
		}
	}

	@Override
	public int getRating() {
		return rating;
	}

	@Override
	public String toString() {
		return message;
	}
}
