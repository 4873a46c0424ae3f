/*
 * Bundles a prediction model with its training data and optional test data for a model simulator
 * view, together with display settings the view can read and change after construction. The flags
 * for panel headers, test-data results and interpretation all start as true, and the class of
 * interest stays null until it is set. Its text form names the model, counts the training
 * attributes and appends the training data.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.Tools;

/**
 * SolreVex result object the simulate models.
 *
 *
 */
public class ModelSimulatorIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = -1626013290169328755L;
	private PredictionModel model;
	private ExampleSet trainingData;
	private ExampleSet testData;
	private boolean showPanelHeaders = true;
	private boolean showTestDataResults = true;
	private boolean showInterpretation = true;
	private String classOfInterest = null;

	public ModelSimulatorIOObject(PredictionModel model, ExampleSet trainingData, ExampleSet testData) {
		this.model = model;
		this.trainingData = trainingData;
		// Test data may be null, because ModelSimulatorOperator passes null when its test-data
		// port has no input.
		this.testData = testData;
	}

	/**
	 * @return the model
	 */
	public PredictionModel getModel() {
		return model;
	}

	/**
	 * @return the trainingData
	 */
	public ExampleSet getTrainingData() {
		return trainingData;
	}

	/**
	 * @return the testData
	 */
	public ExampleSet getTestData() {
		return testData;
	}

	public void setShowTestDataResults(boolean showTestDataResults) {
		this.showTestDataResults = showTestDataResults;
	}

	public boolean showTestDataResults() {
		return showTestDataResults;
	}

	public boolean showPanelHeaders() {
		return showPanelHeaders;
	}

	public void setShowPanelHeaders(boolean showPanelHeaders) {
		this.showPanelHeaders = showPanelHeaders;
	}

	public boolean showInterpretation() {
		return showInterpretation;
	}

	public void setShowInterpretation(boolean showInterpretation) {
		this.showInterpretation = showInterpretation;
	}

	public void setClassOfInterest(String classOfInterest) {
		this.classOfInterest = classOfInterest;
	}

	public String getClassOfInterest() {
		return classOfInterest;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Model simulator for model: " + model.getName() + ".\n");
		// The simulated-attribute count is the size of the training data's attribute set; the
		// model's own header is not consulted here.
		builder.append(Tools.formatIntegerIfPossible(trainingData.getAttributes().size(), 0, true) + " simulated attributes.\n\n");
		builder.append("Training data:\n");
		builder.append(trainingData.toResultString());
		return builder.toString();
	}
	

}
