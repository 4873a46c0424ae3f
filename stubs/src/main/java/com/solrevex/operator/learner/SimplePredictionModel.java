// Stand-in for the SolreVex Studio core: a prediction model that predicts one example at a time.
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;

public abstract class SimplePredictionModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	protected SimplePredictionModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	/** Predicts the example (setting its confidences where it has confidence attributes) and returns the prediction. */
	public abstract double predict(Example example) throws OperatorException;

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		for (Example example : exampleSet) {
			example.setValue(predictedLabel, predict(example));
		}
		return exampleSet;
	}
}
