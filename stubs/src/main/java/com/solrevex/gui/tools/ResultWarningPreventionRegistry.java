// Stand-in for the SolreVex Studio core: the operator classes whose processes need no result (writers), so no "no results" warning is given for them.
package com.solrevex.gui.tools;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.solrevex.operator.Operator;

public final class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> OPERATOR_CLASSES = new CopyOnWriteArraySet<>();

	private ResultWarningPreventionRegistry() {}

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		OPERATOR_CLASSES.add(operatorClass);
	}

	/** Whether a process ending in such an operator is exempt from the warning. */
	public static boolean isResultWarningSuppressed(Class<? extends Operator> operatorClass) {
		return OPERATOR_CLASSES.contains(operatorClass);
	}
}
