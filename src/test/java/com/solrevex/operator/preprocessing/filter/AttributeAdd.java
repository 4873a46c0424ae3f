package com.solrevex.operator.preprocessing.filter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

/** An operator under the name of the studio's attribute constructor, which OperatorMap maps to an in-database one. */
public class AttributeAdd extends Operator {

	public AttributeAdd(OperatorDescription description) {
		super(description);
	}
}
