// Stand-in for the SolreVex Studio core: weights each regular numerical attribute by the absolute Pearson correlation of its values with the label.
package com.solrevex.operator.features.weighting;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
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
			double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
			for (Example example : exampleSet) {
				double x = example.getValue(attribute);
				double y = example.getValue(label);
				if (!Double.isNaN(x) && !Double.isNaN(y)) {
					n++;
					sx += x;
					sy += y;
					sxx += x * x;
					syy += y * y;
					sxy += x * y;
				}
			}
			double r = (n * sxy - sx * sy) / Math.sqrt((n * sxx - sx * sx) * (n * syy - sy * sy));
			weights.setWeight(attribute.getName(), Math.abs(r));
		}
		return weights;
	}
}
