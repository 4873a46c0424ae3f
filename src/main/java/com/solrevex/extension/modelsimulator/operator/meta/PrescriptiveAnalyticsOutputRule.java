package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Output rule for a prescriptive analytics operator
 *
 */
public class PrescriptiveAnalyticsOutputRule implements MDTransformationRule {

	/** The model input port. */
	private InputPort modelInput;

	/** The training data input port. */
	private InputPort trainingDataInput;

	/** The outputPort. */
	private OutputPort outputPort;

	/**
	 * Instantiates a new prescriptive analytics outputRule.
	 *
	 * @param modelInput
	 *            the model input
	 * @param trainingDataInput
	 *            the training data input
	 * @param output
	 *            the outputPort
	 */
	public PrescriptiveAnalyticsOutputRule(final InputPort modelInput, final InputPort trainingDataInput,
			final OutputPort output) {
		this.modelInput = modelInput;
		this.trainingDataInput = trainingDataInput;
		this.outputPort = output;
	}

	@Override
	public void transformMD() {

		// The model must be a connected PredictionModel and the training data a connected
		// ExampleSet. Metadata is read only after isConnected succeeds.
		if ((modelInput.isConnected() && modelInput.getMetaData() != null
				&& PredictionModel.class.isAssignableFrom(modelInput.getMetaData().getObjectClass()))
				&& (trainingDataInput.isConnected() && trainingDataInput.getMetaData() != null
						&& ExampleSet.class.isAssignableFrom(trainingDataInput.getMetaData().getObjectClass()))) {
			// This delivers plain ExampleSet metadata without any attribute details, so downstream
			// checks see no columns.
			MetaData outputMD = new MetaData(ExampleSet.class);
			outputMD.addToHistory(outputPort);
			outputPort.deliverMD(outputMD);
		} else {
			// If either condition fails, null is delivered.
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
