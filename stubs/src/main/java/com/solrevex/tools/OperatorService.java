// Stand-in for the SolreVex Studio core: the factory of operators under the name most parts use; it is com.solrevex.operator.OperatorService.
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;

public final class OperatorService {

	private OperatorService() {
	}

	public static <T extends Operator> T createOperator(Class<T> clazz) throws OperatorCreationException {
		return com.solrevex.operator.OperatorService.createOperator(clazz);
	}
}
