package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Output rule for an explain predictions operator.
 *
 */
public class ExplainPredictionsOutputRule implements MDTransformationRule {

	/** The model input port. */
	private InputPort modelInput;

	/** The training data input port. */
	private InputPort trainingDataInput;

	/** The test data input port. */
	private InputPort testDataInput;

	/** The outputPort port to deliver. */
	private OutputPort outputPort;

	/** The output class. */
	private Class outputClass;

	/**
	 * Instantiates a new explain predictions outputRule.
	 *
	 * @param modelInput
	 *            the model input
	 * @param trainingDataInput
	 *            the training data input
	 * @param testDataInput
	 *            the test data input
	 * @param outputPort
	 *            the outputPort instance
	 * @param outputClass
	 *            the output class
	 *
	 */
	public ExplainPredictionsOutputRule(final InputPort modelInput, final InputPort trainingDataInput,
			final InputPort testDataInput, final OutputPort outputPort, final Class outputClass) {
		this.modelInput = modelInput;
		this.trainingDataInput = trainingDataInput;
		this.testDataInput = testDataInput;
		this.outputPort = outputPort;
		this.outputClass = outputClass;
	}

	@Override
	public void transformMD() {

		// All three ports must be connected, with a PredictionModel as the model and ExampleSets
		// as training and test data. Each isConnected test short-circuits before the matching
		// getMetaData.
		if ((modelInput.isConnected() && modelInput.getMetaData() != null && PredictionModel.class
				.isAssignableFrom(modelInput.getMetaData().getObjectClass())) && (trainingDataInput.isConnected()
						&& trainingDataInput.getMetaData() != null
						&& ExampleSet.class.isAssignableFrom(trainingDataInput.getMetaData().getObjectClass()))
				&& (testDataInput.isConnected() && testDataInput.getMetaData() != null
						&& ExampleSet.class.isAssignableFrom(testDataInput.getMetaData().getObjectClass()))) {
			// The delivered type is whatever class the caller passed to the constructor, not a
			// fixed one.
			MetaData outputMD = new MetaData(outputClass);
			outputMD.addToHistory(outputPort);
			outputPort.deliverMD(outputMD);
		} else {
			// If any port is unconnected or of the wrong type, null is delivered.
			outputPort.deliverMD(null);
		}
	}

	/**
	 * @return the outputPort
	 */
	public OutputPort getOutputPort() {
		return outputPort;
	}
}
