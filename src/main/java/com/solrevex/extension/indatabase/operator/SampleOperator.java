/*
 * Builds a step that keeps a contiguous range of rows, given as 1-based first and last positions,
 * by turning them into an offset and a row count.
 */
package com.solrevex.extension.indatabase.operator;

import java.util.List;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Keeps the rows from the first to the last given row (counted from 1).
 */
public class SampleOperator extends AbstractNestedOperator {

	public static final String PARAMETER_FIRST = "first_example";
	public static final String PARAMETER_LAST = "last_example";

	public SampleOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws UndefinedParameterError {
		int first = getParameterAsInt(PARAMETER_FIRST);
		int last = getParameterAsInt(PARAMETER_LAST);
		// First 1 and last 100 give offset 0 and limit 100. First 5 and last 3 give a count of -1,
		// clamped to 0, so no rows are kept. The offset is never negative because first is at
		// least 1 by its parameter range.
		return Sample.builder().from(inputs[0]).offset(first - 1L).limit(Math.max(0, last - first + 1L)).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_FIRST, "The first row to keep.", 1, Integer.MAX_VALUE, 1));
		types.add(new ParameterTypeInt(PARAMETER_LAST, "The last row to keep.", 1, Integer.MAX_VALUE, 100));
		return types;
	}
}
