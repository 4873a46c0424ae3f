// Stand-in for the SolreVex Studio core: base of models that predict a label, keeping their training header.
package com.solrevex.operator.learner;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.ResultObjectAdapter;

public abstract class PredictionModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final ExampleSet trainingHeader;

	protected PredictionModel(ExampleSet trainingExampleSet) {
		this.trainingHeader = trainingExampleSet;
	}

	@Override
	public ExampleSet getTrainingHeader() {
		return trainingHeader;
	}
}
