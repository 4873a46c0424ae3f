// Stand-in for the SolreVex Studio core: the operators an operator context menu is opened for.
package com.solrevex.gui.actions;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;

public class OperatorActionContext {

	private final List<Operator> operators;

	public OperatorActionContext(List<Operator> operators) {
		this.operators = new ArrayList<>(operators);
	}

	public List<Operator> getOperators() {
		return operators;
	}
}
