// Stand-in for the SolreVex Studio core: an attribute named in a parameter is missing from the data.
package com.solrevex.operator.error;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class AttributeNotFoundError extends UserError {

	private static final long serialVersionUID = 1L;

	public static final int ATTRIBUTE_NOT_FOUND = 160;

	public AttributeNotFoundError(Operator operator, String key, String attributeName) {
		super(operator, ATTRIBUTE_NOT_FOUND, attributeName, key);
	}

	public AttributeNotFoundError(Operator operator, int code, String key, String attributeName) {
		super(operator, code, attributeName, key);
	}
}
