/*
 * User error for an in-database operator placed outside any Nest; the operator's class name fills
 * the indb_operator_outside_nest message.
 */
package com.solrevex.extension.indatabase.exceptions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/** An in-database operator stands outside every Nest. */
public class NestNotFoundException extends UserError {

	private static final long serialVersionUID = 6190915806018867286L;

	public NestNotFoundException(Operator operator) {
		super(operator, "indb_operator_outside_nest", operator.getOperatorClassName());
	}
}
