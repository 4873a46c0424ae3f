// Stand-in for the SolreVex Studio core: operators whose empty or missing results raise no warning.
package com.solrevex.gui.tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.operator.Operator;

public final class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> CLASSES = ConcurrentHashMap.newKeySet();

	private ResultWarningPreventionRegistry() {}

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		CLASSES.add(operatorClass);
	}

	public static boolean isResultWarningSuppressed(Operator operator) {
		return CLASSES.contains(operator.getClass());
	}
}
