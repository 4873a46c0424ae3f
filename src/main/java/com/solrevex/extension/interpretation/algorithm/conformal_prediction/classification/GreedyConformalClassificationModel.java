package com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification;

import com.solrevex.operator.learner.IOTablePredictionModel;

/** Greedy sets: the score of a class is 1 minus its confidence, so a set holds every class confident enough. */
public class GreedyConformalClassificationModel extends ConformalClassificationModel {

	private static final long serialVersionUID = 1L;

	private GreedyConformalClassificationModel() {
	}

	public GreedyConformalClassificationModel(IOTablePredictionModel model) {
		super(model);
	}

	@Override
	double score(double own, double[] confidences) {
		return 1 - own;
	}
}
