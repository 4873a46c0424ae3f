/*
 * Builds a projection that wraps each column of the filtered subset in NULLIF against one literal,
 * so cells holding that value read as NULL. Other columns pass through unchanged. The subset comes
 * from the AbstractFilteredProcessing base, and column names, types and order stay as in the
 * input.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Declares a value of the selected columns missing (NULL).
 */
public class DeclareMissing extends AbstractFilteredProcessing {

	public static final String PARAMETER_MISSING_VALUE = "missing_value";

	public DeclareMissing(OperatorDescription description) {
		super(description);
	}

	@Override
	public DbStep buildDbStepOnFilteredColumns(Set<String> attributeSubset, DbStep inputStep)
			throws UserOrSetupError, NestNotFoundException, UndefinedParameterError {
		DatabaseProvider provider = getProvider();
		// The value is made into an SQL literal by the provider once and reused for every selected
		// column.
		String value = provider.literal(getParameterAsString(PARAMETER_MISSING_VALUE));
		return Select.builder().from(inputStep).columns(inputStep.getColumnRefs(provider).stream()
				.map(c -> attributeSubset.contains(c.getDestCol())
						? new ColumnExpr(String.format("NULLIF(%s, %s)", c.toSql(provider), value), c.getDestCol(), c.getType())
						: c)
				.collect(Collectors.toList())).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_MISSING_VALUE, "The value to declare missing.", false));
		return types;
	}
}
