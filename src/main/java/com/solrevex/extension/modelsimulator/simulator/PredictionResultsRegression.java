/*
 * Regression counterpart of the classification results: one predicted value takes the place of the
 * class, confidence and confidence charts. All values are stored as passed and read through
 * getters.
 */
package com.solrevex.extension.modelsimulator.simulator;

import java.util.List;

import org.jfree.data.category.CategoryDataset;

import com.solrevex.extension.modelsimulator.tools.KeyAndValue;


/**
 * What the simulator's regression output shows for one input row: the predicted value and the local explanation.
 */
class PredictionResultsRegression {

	private final double predictedValue;
	private final CategoryDataset localExplanationsBarData;
	/**
	 * Kept in the order the builder passed; this class does not sort it.
	 */
	private final List<KeyAndValue> sortedLocalExplanationWeights;

	PredictionResultsRegression(double predictedValue, CategoryDataset localExplanationsBarData,
			List<KeyAndValue> sortedLocalExplanationWeights) {
		this.predictedValue = predictedValue;
		this.localExplanationsBarData = localExplanationsBarData;
		this.sortedLocalExplanationWeights = sortedLocalExplanationWeights;
	}

	double getPredictedValue() {
		return predictedValue;
	}

	CategoryDataset getLocalExplanationsBarData() {
		return localExplanationsBarData;
	}

	List<KeyAndValue> getSortedLocalExplanationWeights() {
		return sortedLocalExplanationWeights;
	}
}
