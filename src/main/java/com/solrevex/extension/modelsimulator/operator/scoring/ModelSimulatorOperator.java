/*
 * Checks a model against its training data and optional test data, packages all three into a
 * ModelSimulatorIOObject, and passes the model on unchanged through a second port. Training data
 * is required and must pass TrainingDataPrecondition. Test data is optional, declared by a
 * non-mandatory precondition, and is only checked when present. Each check compares attribute sets
 * and types for equality with the model's training header before anything is delivered.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.operator.meta.ModelSimulatorOutputRule;
import com.solrevex.extension.modelsimulator.operator.meta.TrainingDataPrecondition;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

/**
 * Simulate the models behavior with a simulatable model for insights and interpretation.
 *
 *
 */
@LicenseLevel(productId = "solrevex-.+", precedence = 30, i18nKey = "auto_model")
public class ModelSimulatorOperator extends Operator {

	public static final String MODEL_INPUT_PORT_NAME = "model";
	public static final String TRAINING_DATA_INPUT_PORT_NAME = "training data";
	public static final String TEST_DATA_INPUT_PORT_NAME = "test data";
	public static final String SIMULATOR_OUTPUT_PORT_NAME = "simulator output";
	public static final String MODEL_OUTPUT_PORT_NAME = "model output";

	/**
	 * These ports are created in field initializers, ahead of the test-data port made in the
	 * constructor.
	 */
	private InputPort modelInputPort = getInputPorts().createPort(MODEL_INPUT_PORT_NAME, PredictionModel.class);
	private InputPort trainingDataInputPort = getInputPorts().createPort(TRAINING_DATA_INPUT_PORT_NAME,
			ExampleSet.class);
	private InputPort testDataInputPort;
	private OutputPort modelSimulatorOutputPort;
	private OutputPort modelOutputPort;

	static {
		// Runs once at class load, before any instance exists.
		PluginInitModelSimulator.verifyInstallation();
	}

	public ModelSimulatorOperator(OperatorDescription description) {
		super(description);

		// training data input port
		trainingDataInputPort.addPrecondition(new TrainingDataPrecondition(trainingDataInputPort));

		// test data input port
		testDataInputPort = getInputPorts().createPort(TEST_DATA_INPUT_PORT_NAME);
		// The false flag makes this precondition optional, so a process may leave the test data
		// unconnected.
		testDataInputPort
				.addPrecondition(new SimplePrecondition(testDataInputPort, new MetaData(ExampleSet.class), false));

		// model simulator output port
		modelSimulatorOutputPort = getOutputPorts().createPort(SIMULATOR_OUTPUT_PORT_NAME);
		// The simulator rule sees only the model and the training data, not the test data.
		ModelSimulatorOutputRule modelSimulatorRule = new ModelSimulatorOutputRule(modelInputPort,
				trainingDataInputPort, modelSimulatorOutputPort);
		getTransformer().addRule(modelSimulatorRule);

		// pass through model output port
		modelOutputPort = getOutputPorts().createPort(MODEL_OUTPUT_PORT_NAME);
		// The model output carries the input model's metadata and, in doWork, the same model
		// object.
		getTransformer().addPassThroughRule(modelInputPort, modelOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {

		// get input data
		PredictionModel model = modelInputPort.getData(PredictionModel.class);
		ExampleSet trainingData = trainingDataInputPort.getData(ExampleSet.class);
		// getDataOrNull yields null for an unconnected test port; the check below skips it, and
		// the result object stores the null.
		ExampleSet testData = testDataInputPort.getDataOrNull(ExampleSet.class);

		// check consistency for training data
		ExampleSetUtilities.checkAttributesMatching(this, trainingData.getAttributes(),
				model.getTrainingHeader().getAttributes(), ExampleSetUtilities.SetsCompareOption.EQUAL,
				ExampleSetUtilities.TypesCompareOption.EQUAL);

		// check consistency for data to simulate
		if (testData != null) {
			// Both checks run before any port is delivered.
			ExampleSetUtilities.checkAttributesMatching(this, testData.getAttributes(),
					model.getTrainingHeader().getAttributes(), ExampleSetUtilities.SetsCompareOption.EQUAL,
					ExampleSetUtilities.TypesCompareOption.EQUAL);
		}

		// deliver output
		modelSimulatorOutputPort.deliver(new ModelSimulatorIOObject(model, new PreparationStatistics(trainingData), testData));
		modelOutputPort.deliver(model);
	}

}
