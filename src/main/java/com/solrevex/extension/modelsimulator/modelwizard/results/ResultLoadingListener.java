package com.solrevex.extension.modelsimulator.modelwizard.results;

/**
 * Follows the loading of stored Auto Model results, one step per analytics process.
 */
public interface ResultLoadingListener {

	void startLoading(int numberOfSteps);

	void startStep(int step, String nameOfResult);

	void finishedStep(int step, String nameOfResult);

	void finishedLoading();
}
