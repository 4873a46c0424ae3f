// Stand-in for the SolreVex Studio core: a preprocessing operator that discretizes numerical attributes.
package com.solrevex.operator.preprocessing.discretization;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.preprocessing.PreprocessingOperator;

public abstract class AbstractDiscretizationOperator extends PreprocessingOperator {

	private static final Set<Class<? extends Operator>> DISCRETIZATION_OPERATORS = new CopyOnWriteArraySet<>();

	public AbstractDiscretizationOperator(OperatorDescription description) {
		super(description);
	}

	/** Makes the operator class known as a discretization. */
	protected static void registerDiscretizationOperator(Class<? extends Operator> operatorClass) {
		DISCRETIZATION_OPERATORS.add(operatorClass);
	}
}
