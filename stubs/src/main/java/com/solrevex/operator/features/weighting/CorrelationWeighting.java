// Stand-in for the SolreVex Studio core: weights each regular numerical attribute by the absolute Pearson correlation of its values with the label.
package com.solrevex.operator.features.weighting;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

public class CorrelationWeighting extends Operator {

	private final com.solrevex.operator.ports.InputPort exampleSetInput = getInputPorts().createPort("example set");
	private final com.solrevex.operator.ports.OutputPort weightsOutput = getOutputPorts().createPort("weights");

	public CorrelationWeighting(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		weightsOutput.deliver(calculateWeights(exampleSetInput.getData(ExampleSet.class)));
	}

	/** The weights of the regular numerical attributes (NaN where a column or the label is constant). */
	public AttributeWeights calculateWeights(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getAttributes().getLabel();
		AttributeWeights weights = new AttributeWeights(exampleSet);
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (!attribute.isNumerical() || label == null) {
				continue;
			}
			double r = com.solrevex.operator.visualization.dependencies.CorrelationMatrixOperator.correlation(exampleSet, attribute, label);
			weights.setWeight(attribute.getName(), Math.abs(r));
		}
		return weights;
	}
}
