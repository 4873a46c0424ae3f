// Stand-in for the SolreVex Studio core: a model that predicts with a tree.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.SimplePredictionModel;

public abstract class TreePredictionModel extends SimplePredictionModel {

	private static final long serialVersionUID = 1L;

	protected TreePredictionModel(ExampleSet exampleSet) {
		super(exampleSet);
	}
}
