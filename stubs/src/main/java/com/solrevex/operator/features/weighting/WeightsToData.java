// Stand-in for the SolreVex Studio core: attribute weights as data, one row per attribute with its name and weight.
package com.solrevex.operator.features.weighting;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

public class WeightsToData extends Operator {

	private final InputPort weightsInput = getInputPorts().createPort("attribute weights");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public WeightsToData(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		AttributeWeights weights = weightsInput.getData(AttributeWeights.class);
		Attribute name = AttributeFactory.createAttribute("Attribute", Ontology.NOMINAL);
		Attribute weight = AttributeFactory.createAttribute("Weight", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(name, weight);
		for (String attribute : weights.getAttributeNames()) {
			builder.addRow(new double[] { name.getMapping().mapString(attribute), weights.getWeight(attribute) });
		}
		exampleSetOutput.deliver(builder.build());
	}
}
