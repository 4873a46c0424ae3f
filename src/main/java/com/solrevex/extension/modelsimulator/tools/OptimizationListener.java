package com.solrevex.extension.modelsimulator.tools;

/**
 * Follows an optimizer's run; the best individual so far is read from the optimizer itself.
 */
public interface OptimizationListener {

	void optimizationStarted(int maxGenerations);

	void nextGeneration(int generation);

	void optimizationFinished();
}
