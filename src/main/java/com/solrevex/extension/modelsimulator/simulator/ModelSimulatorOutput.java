package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;

/**
 * Common interface for the output panels of the simulator
 * 
 */
public interface ModelSimulatorOutput {

	/**
	 * Use the inputs to calculate and update the settings of the UI components of the simulator
	 *
	 * @param predictionData
	 *            the examples to be predicted
	 * @param testData
	 *            the test set
	 * @param predictionModel
	 *            the model
	 * @param updateLocalExplanations
	 *            if TRUE -> the local explanations will be updated
	 */
	public abstract void updateInputSettings(ExampleSet predictionData, ExampleSet testData,
			Model predictionModel, boolean updateLocalExplanations);

}
