// Stand-in for the SolreVex Studio core: the operator classes whose unconnected results raise no warning.
package com.solrevex.gui.tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.operator.Operator;

public final class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> OPERATOR_CLASSES = ConcurrentHashMap.newKeySet();

	private ResultWarningPreventionRegistry() {}

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		OPERATOR_CLASSES.add(operatorClass);
	}

	/** Whether a process ending in such an operator is exempt from the warning. */
	public static boolean isResultWarningSuppressed(Class<? extends Operator> operatorClass) {
		return OPERATOR_CLASSES.contains(operatorClass);
	}

	public static boolean isResultWarningSuppressed(Operator operator) {
		return isResultWarningSuppressed(operator.getClass());
	}
}
