/*
 * Builds a projection that keeps only the input columns whose names are in the subset chosen
 * through the AbstractFilteredProcessing base. The output follows the input's column order, not
 * the subset's, and names missing from the input are ignored.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.Set;
import java.util.stream.Collectors;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.operator.OperatorDescription;

/**
 * Keeps the selected columns, in their order.
 */
public class SelectOperator extends AbstractFilteredProcessing {

	public SelectOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public DbStep buildDbStepOnFilteredColumns(Set<String> attributeSubset, DbStep inputStep)
			throws UserOrSetupError, NestNotFoundException {
		return Select.builder().from(inputStep).columns(inputStep.getColumnRefs(getProvider()).stream()
				.filter(c -> attributeSubset.contains(c.getDestCol())).collect(Collectors.toList())).build();
	}
}
