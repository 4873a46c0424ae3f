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

	/** The description of a key; a key without an extension prefix names a core operator (registered as core:key). */
	public static com.solrevex.operator.OperatorDescription getOperatorDescription(String key) {
		com.solrevex.operator.OperatorDescription description = com.solrevex.operator.OperatorService.getOperatorDescription(key);
		return description != null || key.contains(":") ? description
				: com.solrevex.operator.OperatorService.getOperatorDescription("core:" + key);
	}

	public static <T extends Operator> T createOperator(Class<T> clazz) throws OperatorCreationException {
		return com.solrevex.operator.OperatorService.createOperator(clazz);
	}
}
