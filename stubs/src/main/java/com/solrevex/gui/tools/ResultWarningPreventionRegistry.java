// Stand-in for the SolreVex Studio core: operators whose unconnected outputs raise no "results not used" warning (writers, triggers).
package com.solrevex.gui.tools;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.solrevex.operator.Operator;

public final class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> CLASSES = new CopyOnWriteArraySet<>();

	private ResultWarningPreventionRegistry() {}

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		CLASSES.add(operatorClass);
	}

	/** Whether the operator's class (or a superclass) is exempt. */
	public static boolean isResultWarningSuppressed(Operator operator) {
		return CLASSES.stream().anyMatch(c -> c.isInstance(operator));
	}
}
