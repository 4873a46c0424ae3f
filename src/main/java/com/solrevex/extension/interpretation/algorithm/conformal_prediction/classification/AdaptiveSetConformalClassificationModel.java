package com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification;

import com.solrevex.operator.learner.IOTablePredictionModel;

/**
 * Adaptive sets: the score of a class is the summed confidence of the classes at least as confident as it, so a set
 * takes the most confident classes until their mass reaches the threshold.
 */
public class AdaptiveSetConformalClassificationModel extends ConformalClassificationModel {

	private static final long serialVersionUID = 1L;

	private AdaptiveSetConformalClassificationModel() {
	}

	public AdaptiveSetConformalClassificationModel(IOTablePredictionModel model) {
		super(model);
	}

	@Override
	double score(double own, double[] confidences) {
		double mass = 0;
		for (double confidence : confidences) {
			if (confidence >= own) {
				mass += confidence;
			}
		}
		return mass;
	}
}
