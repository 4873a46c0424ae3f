/*
 * Applies a prediction model to labelled test data and delivers the scored data with a target
 * class as a LiftChartIOObject. An empty target class parameter falls back to the class chosen by
 * PositiveClassHeuristic, or to the first label value when its index is negative. The run stops
 * with a user error if the data has no label or the scored data has no confidence for the target
 * class. The constructor adds the label precondition and the output rule used to check meta data
 * before execution.
 */
package com.solrevex.extension.modelsimulator.operator.lift;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.operator.meta.LiftChartOutputRule;
import com.solrevex.extension.modelsimulator.operator.meta.TrainingDataPrecondition;
import com.solrevex.extension.modelsimulator.tools.PositiveClassHeuristic;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;


/**
 * Scores the labelled test data with the model and delivers the lift chart of the target class: the test cases in
 * bins of falling confidence for that class, with the share of the class in each bin.
 */
public class LiftChartOperator extends Operator {

	public static final String MODEL_INPUT_PORT_NAME = "model";
	public static final String TEST_DATA_INPUT_PORT_NAME = "test data";
	public static final String LIFT_CHART_OUTPUT_PORT_NAME = "lift chart";
	public static final String PARAMETER_TARGET_CLASS = "target class";

	private final InputPort modelInputPort = getInputPorts().createPort(MODEL_INPUT_PORT_NAME, PredictionModel.class);
	private final InputPort testDataInputPort = getInputPorts().createPort(TEST_DATA_INPUT_PORT_NAME, ExampleSet.class);
	private final OutputPort liftChartOutputPort = getOutputPorts().createPort(LIFT_CHART_OUTPUT_PORT_NAME);

	public LiftChartOperator(OperatorDescription description) {
		super(description);
		testDataInputPort.addPrecondition(new TrainingDataPrecondition(testDataInputPort));
		getTransformer().addRule(new LiftChartOutputRule(modelInputPort, testDataInputPort, liftChartOutputPort));
	}

	@Override
	public void doWork() throws OperatorException {
		PredictionModel model = modelInputPort.getData(PredictionModel.class);
		ExampleSet testData = testDataInputPort.getData(ExampleSet.class);
		// Error 105 is raised for data without a label.
		if (testData.getAttributes().getLabel() == null) {
			throw new UserError(this, 105);
		}
		String targetClass = getParameterAsString(PARAMETER_TARGET_CLASS);
		if (targetClass == null || targetClass.isEmpty()) {
			List<String> classes = testData.getAttributes().getLabel().getMapping().getValues();
			// Math.max turns a negative heuristic index into 0, so the first label value is used;
			// the label needs at least one value here.
			targetClass = classes.get(Math.max(0, PositiveClassHeuristic.getPositiveClassIndex(classes)));
		}
		// The model is applied to an in-memory materialized form of the test data rather than to
		// the data as delivered.
		ExampleSet scored = model.apply(MaterializeDataInMemory.materializeExampleSet(testData));
		// Guards against a target class the model gives no confidence for, such as a misspelled
		// parameter value; error 111 names the expected confidence attribute.
		if (scored.getAttributes().getConfidence(targetClass) == null) {
			throw new UserError(this, 111, "confidence(" + targetClass + ")");
		}
		liftChartOutputPort.deliver(new LiftChartIOObject(scored, targetClass));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_TARGET_CLASS, "The class whose confidences the lift chart orders the test cases by; by default the positive class (yes, true, ...) or the first.", true));
		return types;
	}
}
