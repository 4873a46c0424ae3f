/*
 * Bundles everything the classification output needs for one row into a single immutable object,
 * which is filled by one constructor call and then read through getters. The datasets and the list
 * are stored as passed and not copied, so they stay shared with the code that built them.
 */
package com.solrevex.extension.modelsimulator.simulator;

import java.util.List;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.HistogramDataset;

import com.solrevex.extension.modelsimulator.tools.KeyAndValue;


/**
 * What the simulator's classification output shows for one input row: the predicted class and its confidence, the
 * confidences as bars (the predicted class highlighted), their distribution on the test data and the local
 * explanation.
 */
class PredictionResultsClassification {

	private final String predictedClass;
	private final double predictedConfidence;
	private final CategoryDataset confidenceBarData;
	/**
	 * Index of the column in confidenceBarData that is drawn highlighted, meaning the predicted
	 * class.
	 */
	private final int highlightColumn;
	/**
	 * Distribution of the confidences over the test data, drawn as a histogram.
	 */
	private final HistogramDataset confidenceChartData;
	private final CategoryDataset localExplanationsBarData;
	/**
	 * Order is set by the builder; this class does no sorting.
	 */
	private final List<KeyAndValue> sortedLocalExplanationWeights;

	PredictionResultsClassification(String predictedClass, double predictedConfidence, CategoryDataset confidenceBarData,
			int highlightColumn, HistogramDataset confidenceChartData, CategoryDataset localExplanationsBarData,
			List<KeyAndValue> sortedLocalExplanationWeights) {
		this.predictedClass = predictedClass;
		this.predictedConfidence = predictedConfidence;
		this.confidenceBarData = confidenceBarData;
		this.highlightColumn = highlightColumn;
		this.confidenceChartData = confidenceChartData;
		this.localExplanationsBarData = localExplanationsBarData;
		this.sortedLocalExplanationWeights = sortedLocalExplanationWeights;
	}

	String getPredictedClass() {
		return predictedClass;
	}

	double getPredictedConfidence() {
		return predictedConfidence;
	}

	CategoryDataset getConfidenceBarData() {
		return confidenceBarData;
	}

	int getHighlightColumn() {
		return highlightColumn;
	}

	HistogramDataset getConfidenceChartData() {
		return confidenceChartData;
	}

	CategoryDataset getLocalExplanationsBarData() {
		return localExplanationsBarData;
	}

	List<KeyAndValue> getSortedLocalExplanationWeights() {
		return sortedLocalExplanationWeights;
	}
}
