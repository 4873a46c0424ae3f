// Stand-in for the SolreVex Studio core: the H2O gradient boosted trees model; no learner here builds one, views only look into its trees.
package com.solrevex.h2o.model;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.learner.PredictionModel;

public abstract class GradientBoostedModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	protected GradientBoostedModel(ExampleSet trainingExampleSet) {
		super(trainingExampleSet);
	}

	/** The trees, one list entry per tree. */
	public abstract List<? extends Model> getModels();

	/** The names of the trees, in the order of getModels. */
	public abstract List<String> getModelNames();
}
