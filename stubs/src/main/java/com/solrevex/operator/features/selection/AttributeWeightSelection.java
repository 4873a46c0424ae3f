// Stand-in for the SolreVex Studio core: keeps the attributes whose weight is at least the parameter weight.
package com.solrevex.operator.features.selection;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

public class AttributeWeightSelection extends Operator {

	public static final String PARAMETER_WEIGHT = "weight";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final InputPort weightsInput = getInputPorts().createPort("weights", AttributeWeights.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public AttributeWeightSelection(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class).clone();
		AttributeWeights weights = weightsInput.getData(AttributeWeights.class);
		double minimum = getParameterAsDouble(PARAMETER_WEIGHT);
		List<Attribute> dropped = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			double weight = weights.getWeight(attribute.getName());
			if (Double.isNaN(weight) || weight < minimum) {
				dropped.add(attribute);
			}
		}
		dropped.forEach(exampleSet.getAttributes()::remove);
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_WEIGHT, "The smallest weight of a kept attribute.", Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, 1.0));
		return types;
	}
}
