// Stand-in for the SolreVex Studio core: the factory of operators under the name most parts use; it is com.solrevex.operator.OperatorService.
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;

public final class OperatorService {

	private OperatorService() {
	}

	/** Rebuilds the operators' descriptions; the stand-in's descriptions do not change while it runs, so there is nothing to do. */
	public static void refreshOperatorDescriptions() {
		// nothing to rebuild
	}

	public static com.solrevex.operator.OperatorDescription[] getOperatorDescriptions(Class<?> clazz) {
		return com.solrevex.operator.OperatorService.getOperatorDescriptions(clazz);
	}

	public static <T extends Operator> T createOperator(Class<T> clazz) throws OperatorCreationException {
		return com.solrevex.operator.OperatorService.createOperator(clazz);
	}
}
