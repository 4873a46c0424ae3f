package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObject;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Output rule for a lift chart operator
 *
 */
public class LiftChartOutputRule implements MDTransformationRule {

	/** The model input port. */
	private InputPort modelInput;

	/** The test data input port. */
	private InputPort testDataInput;

	/** The output port to deliver. */
	private OutputPort outputPort;

	/**
	 * Instantiates a new lift chart outputRule.
	 *
	 * @param modelInput
	 *            the model input
	 * @param testDataInput
	 *            the test data input
	 * @param outputPort
	 *            the output port
	 */
	public LiftChartOutputRule(final InputPort modelInput, final InputPort testDataInput, final OutputPort outputPort) {
		this.modelInput = modelInput;
		this.testDataInput = testDataInput;
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		// The model must be a connected PredictionModel and the test data a connected ExampleSet.
		// Each isConnected test guards the getMetaData read after it.
		if ((modelInput.isConnected() && modelInput.getMetaData() != null
				&& PredictionModel.class.isAssignableFrom(modelInput.getMetaData().getObjectClass()))
				&& (testDataInput.isConnected() && testDataInput.getMetaData() != null
						&& ExampleSet.class.isAssignableFrom(testDataInput.getMetaData().getObjectClass()))) {
			// Only the object class is described, with no details about the chart content.
			MetaData outputMD = new MetaData(LiftChartIOObject.class);
			outputMD.addToHistory(outputPort);
			outputPort.deliverMD(outputMD);
		} else {
			// If either condition fails, null is delivered instead of chart metadata.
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
