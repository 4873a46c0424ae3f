// Stand-in for the SolreVex Studio core: delivers the meta data of a prediction model learned from the training set's meta data.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class GeneratePredictionModelTransformationRule implements MDTransformationRule {

	private final InputPort exampleSetInput;
	private final OutputPort modelOutput;
	private final Class<? extends PredictionModel> modelClass;

	public GeneratePredictionModelTransformationRule(InputPort exampleSetInput, OutputPort modelOutput,
			Class<? extends PredictionModel> modelClass) {
		this.exampleSetInput = exampleSetInput;
		this.modelOutput = modelOutput;
		this.modelClass = modelClass;
	}

	@Override
	public void transformMD() {
		MetaData input = exampleSetInput.getMetaData();
		modelOutput.deliverMD(new PredictionModelMetaData(modelClass,
				input instanceof ExampleSetMetaData ? (ExampleSetMetaData) input : null));
	}
}
