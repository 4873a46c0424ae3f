package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.Attributes;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.tools.Ontology;

/**
 * The training data of a model to explain or simulate: an example set with a label.
 */
public class TrainingDataPrecondition extends ExampleSetPrecondition {

	public TrainingDataPrecondition(InputPort inputPort) {
		super(inputPort, Ontology.ATTRIBUTE_VALUE, Attributes.LABEL_NAME);
	}
}
