package com.solrevex.extension.modelsimulator.modelwizard.results;

/**
 * The outcome of a model under the cost matrix, against the best constant prediction: the gain is
 * the model's outcome minus the outcome of always predicting the best class.
 */
class GainValue {

	private final String bestClass;
	private final double outcomeForBestClass;
	private final double modelOutcome;
	/** the number of examples counted */
	private final long count;

	GainValue(String bestClass, double outcomeForBestClass, double modelOutcome, long count) {
		this.bestClass = bestClass;
		this.outcomeForBestClass = outcomeForBestClass;
		this.modelOutcome = modelOutcome;
		this.count = count;
	}

	String getBestClass() {
		return bestClass;
	}

	double getOutcomeForBestClass() {
		return outcomeForBestClass;
	}

	double getModelOutcome() {
		return modelOutcome;
	}

	double getGain() {
		return modelOutcome - outcomeForBestClass;
	}
}
