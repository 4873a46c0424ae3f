package com.solrevex.extension.indatabase.operator;

import java.util.List;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

/**
 * The rows of both inputs (which have the same columns), duplicates kept unless removed.
 */
public class UnionOperator extends AbstractNestedOperator {

	public static final String PARAMETER_REMOVE_DUPLICATES = "remove_duplicates";

	public UnionOperator(OperatorDescription description) {
		super(description, false);
		InputPort left = createInputPortWithPrecondition("left");
		createInputPortWithPrecondition("right");
		OutputPort output = getOutputPorts().createPort("union");
		addDefaultTransformationRule(left, output);
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) {
		// at design time only the left input's step is handed in: its columns are the union's
		DbStep right = inputs.length > 1 ? inputs[1] : inputs[0];
		return Union.builder().left(inputs[0]).right(right).all(!getParameterAsBoolean(PARAMETER_REMOVE_DUPLICATES)).build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_DUPLICATES, "Remove rows that stand more than once.", false, false));
		return types;
	}
}
