// Stand-in for the SolreVex Studio core: the operator making a threshold at its "output" port: a confidence "threshold" between the "first_class" (below it) and the "second_class".
package com.solrevex.operator.postprocessing;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;

public class ThresholdCreator extends Operator {

	private final OutputPort output = getOutputPorts().createPort("output");

	public ThresholdCreator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(() -> output.deliverMD(new MetaData(Threshold.class)));
	}

	@Override
	public void doWork() throws OperatorException {
		output.deliver(new Threshold(getParameterAsDouble("threshold"), getParameterAsString("first_class"),
				getParameterAsString("second_class")));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble("threshold", "The confidence threshold of the second class.", 0, 1, 0.5));
		types.add(new ParameterTypeString("first_class", "The class below the threshold.", false));
		types.add(new ParameterTypeString("second_class", "The class at or above the threshold.", false));
		return types;
	}
}
