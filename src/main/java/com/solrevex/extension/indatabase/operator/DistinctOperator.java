/*
 * Builds a step that removes duplicate rows from its single input, keeping all of the input's
 * columns in their input order.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Distinct;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.operator.OperatorDescription;

/**
 * Removes duplicate rows.
 */
public class DistinctOperator extends AbstractNestedOperator {

	public DistinctOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws UserOrSetupError, NestNotFoundException {
		// Every column reference is passed on, so two rows count as duplicates only when they
		// agree in every column.
		return Distinct.builder().from(inputs[0]).columns(inputs[0].getColumnRefs(getProvider())).build();
	}
}
