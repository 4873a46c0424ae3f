package com.solrevex.extension.modelsimulator.operator.scoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.repository.HostModelJson;
import com.solrevex.operator.Model;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

/**
 * IOOBject for Model Simulator.
 *
 */
public class ModelSimulatorIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = -1626013290169328755L;

	@JsonSerialize(using = HostModelJson.Serializer.class)
	@JsonDeserialize(using = HostModelJson.Deserializer.class)
	private Model model;
	private PreparationStatistics statistics;

	/**
	 * Excluded from JSON, so after a restore getTestData returns null even if test data was given
	 * originally.
	 */
	@JsonIgnore
	private ExampleSet testData;

	/**
	 * Null unless setPredictionStatistics is called.
	 */
	private PreparationStatistics predictionStatistics;

	/**
	 * These display flags start true, both for new objects and for deserialized ones, since field
	 * initializers also run in the private constructor.
	 */
	private boolean showPanelHeaders = true;

	private boolean showTestDataResults = true;

	private boolean showInterpretation = true;

	// may not be available
	private AttributeWeights globalWeights = null;

	/**
	 * Null means no class of interest has been set.
	 */
	private String classOfInterest = null;

	/**
	 * No-arg constructor for JSON deserialization.
	 */
	private ModelSimulatorIOObject() {
	}

	/**
	 * Creates a new Model Simulator IO object
	 *
	 * @param model
	 * 		the PM model, may or may not have a top-level PM pipeline
	 * @param statistics
	 * 		the preparation statistics of the top-level PM pipeline of the model
	 * @param testData
	 * 		the test data, not necessarily available
	 */
	public ModelSimulatorIOObject(Model model, PreparationStatistics statistics, ExampleSet testData) {
		this.model = model;
		this.statistics = statistics;
		this.testData = testData;
	}

	public Model getModel() {
		return model;
	}

	/**
	 * Returns the statistics passed to the constructor.
	 */
	public PreparationStatistics getTrainingStatistics() {
		return statistics;
	}

	/**
	 * Sets the optional statistics object that contains the preparations applied during scoring, not application.
	 *
	 * @param predictionStatistics
	 * 		the statistics
	 */
	public void setPredictionStatistics(PreparationStatistics predictionStatistics) {
		this.predictionStatistics = predictionStatistics;
	}

	public PreparationStatistics getPredictionStatistics() {
		return predictionStatistics;
	}

	public ExampleSet getTestData() {
		return testData;
	}

	public AttributeWeights getGlobalWeights() {
		return globalWeights;
	}

	/**
	 * Stores global attribute weights determined by a PM operator.
	 *
	 * @param globalWeights
	 * 		the weights
	 */
	public void setGlobalWeights(AttributeWeights globalWeights) {
		this.globalWeights = globalWeights;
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
		this.classOfInterest =classOfInterest;
	}

	public String getClassOfInterest() {
		return classOfInterest;
	}

	@Override
	public String toString() {
		// Requires a non-null model.
		return "Model simulator for model: " + model.getName();
	}
}
