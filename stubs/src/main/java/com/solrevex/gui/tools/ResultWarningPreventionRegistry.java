// Stand-in for the SolreVex Studio core: the operators whose unconnected outputs raise no "results are not used" warning.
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

	public static boolean isResultWarningSuppressed(Operator operator) {
		return CLASSES.stream().anyMatch(c -> c.isInstance(operator));
	}
}
