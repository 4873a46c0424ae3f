/*
 * Searches for input values that push a trained prediction model toward a chosen goal, then
 * outputs the best values found together with the model's predictions for them. The constructor
 * wires two inputs, a model and its training set, and one output. doWork checks the training set
 * against the model's training header and reads the parameters. It then sets up an Optimizer with
 * the goal, a stopping limit, range constraints and fixed attribute values, and runs it on
 * statistics taken from the training set. The operator registers itself as the optimizer's
 * listener, so nextGeneration and optimizationFinished are called back during the run and use the
 * updateProgress and optimizer fields that doWork prepared.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.operator.meta.PrescriptiveAnalyticsOutputRule;
import com.solrevex.extension.modelsimulator.operator.meta.TrainingDataPrecondition;
import com.solrevex.extension.modelsimulator.optimizer.Individual;
import com.solrevex.extension.modelsimulator.optimizer.OptimizationListener;
import com.solrevex.extension.modelsimulator.optimizer.Optimizer;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorRenderer;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.List;

@LicenseLevel(productId = "solrevex-.+", precedence = 30, i18nKey="auto_model")
public class PrescriptiveAnalyticsOperator extends Operator implements OptimizationListener {

	public static final String MODEL_INPUT_PORT_NAME = "model";
	public static final String TRAINING_DATA_INPUT_PORT_NAME = "training data";
	public static final String OPTIMAL_DATA_OUTPUT_PORT_NAME = "optimal data";

	/**
	 * Parameter keys are registered in getParameterTypes and read back by the same constant in
	 * doWork, so each key must stay identical in both places.
	 */
	public static final String PARAMETER_CLASSIFICATION = "classification";
	public static final String PARAMETER_CLASS_NAME = "class name";
	public static final String PARAMETER_OPTIMIZATION_DIRECTION = "optimization direction";
	public static final String PARAMETER_SPECIFIC_VALUE = "value to reach";
	public static final String PARAMETER_STAY_AROUND_AVERAGE = "stay around average (numerical)";
	public static final String PARAMETER_STANDARD_DEVIATIONS_AROUND_AVERAGE = "standard deviations around average";
	public static final String PARAMETER_STAY_ABOVE_GLOBAL_MINIMUM = "stay above global minimum (numerical)";
	public static final String PARAMETER_STAY_BELOW_GLOBAL_MAXIMUM = "stay below global maximum (numerical)";
	public static final String PARAMETER_STAY_ABOVE_VALUE = "stay above value (numerical)";
	public static final String PARAMETER_STAY_BELOW_VALUE = "stay below value (numerical)";
	public static final String PARAMETER_MINIMUM_VALUE = "minimum value";
	public static final String PARAMETER_MAXIMUM_VALUE = "maximum value";
	public static final String PARAMETER_CONSTANT_ATTRIBUTE_VALUES = "constant attribute values";
	public static final String PARAMETER_CONSTANT_ATTRIBUTE_NAME = "attribute name";
	public static final String PARAMETER_CONSTANT_ATTRIBUTE_VALUE = "attribute value";

	public static final String PARAMETER_LIMIT_TYPE = "limit type";
	public static final String PARAMETER_MAX_GENERATIONS = "maximum generations";
	public static final String PARAMETER_POPULATION_SIZE = "population size";
	public static final String PARAMETER_TIME_LIMIT = "time limit (in seconds)";

	static {
		// Runs once when the class is loaded, before any operator instance is constructed.
		PluginInitModelSimulator.verifyInstallation();
	}

	/**
	 * Category parameters return the position of the selected entry in this array, so the three
	 * index constants below must stay in the same order as the labels.
	 */
	public static final String[] LIMIT_TYPES = { "no limit", "time limit", "generations and population size" };
	public static final int LIMIT_TYPE_NO_LIMIT = 0;
	public static final int LIMIT_TYPE_TIME_LIMIT = 1;
	public static final int LIMIT_TYPE_GENERATIONS_LIMIT = 2;

	/**
	 * The literal 2 used in getParameterTypes also refers to the third entry here, so reordering
	 * this array would break that condition as well.
	 */
	public static final String[] OPTIMIZATION_DIRECTIONS = { "maximize", "minimize", "specific value" };
	public static final int OPTIMIZATION_DIRECTION_MAXIMIZE = 0;
	public static final int OPTIMIZATION_DIRECTION_MINIMIZE = 1;
	public static final int OPTIMIZATION_DIRECTION_SPECIFIC_VALUE = 2;



	private InputPort modelInputPort;
	private InputPort trainingDataInputPort;
	private OutputPort dataOutputPort;
	/**
	 * Set only when a positive generation limit gives the progress display a known total, and
	 * reset at the start of every doWork so a previous run's value does not carry over.
	 */
	private boolean updateProgress = false;
	/**
	 * Kept as a field so that the listener callback nextGeneration can reach the running optimizer
	 * and ask it to stop.
	 */
	private Optimizer optimizer;


	public PrescriptiveAnalyticsOperator(OperatorDescription description) {
		super(description);

		modelInputPort = getInputPorts().createPort(MODEL_INPUT_PORT_NAME, PredictionModel.class);
		trainingDataInputPort = getInputPorts().createPort(TRAINING_DATA_INPUT_PORT_NAME, ExampleSet.class);
		// Adds a precondition to the training-data port, and the runtime checks in doWork still
		// apply on their own.
		trainingDataInputPort.addPrecondition(new TrainingDataPrecondition(trainingDataInputPort));
		dataOutputPort = getOutputPorts().createPort(OPTIMAL_DATA_OUTPUT_PORT_NAME);

		// The rule is built from both input ports and the output port and added to the
		// transformer, so metadata for the optimal data output is derived from the inputs.
		PrescriptiveAnalyticsOutputRule prescriptiveAnalyticsRule = new PrescriptiveAnalyticsOutputRule(modelInputPort,
				trainingDataInputPort, dataOutputPort);

		getTransformer().addRule(prescriptiveAnalyticsRule);
	}


	@Override
	public void doWork() throws OperatorException {

		// information from input ports
		PredictionModel model = modelInputPort.getData(PredictionModel.class);
		ExampleSet trainingSet = trainingDataInputPort.getData(ExampleSet.class);
		// Statistics are recomputed on the incoming set before it is checked and before
		// PreparationStatistics is built from it further down.
		trainingSet.recalculateAllAttributeStatistics();

		// check that the training set matches the training header of the model
		ExampleSetUtilities.checkAttributesMatching(this, trainingSet.getAttributes(), model.getTrainingHeader().getAttributes(),
				ExampleSetUtilities.SetsCompareOption.EQUAL, ExampleSetUtilities.TypesCompareOption.EQUAL);

		// A label is required; without one the run stops with error 105 before any optimizer is
		// built.
		if (trainingSet.getAttributes().getLabel() == null) {
			throw new UserError(this, 105); // no valid label attribute given
		}
		// check if the label type fits the classification setting
		boolean classificationSetting = getParameterAsBoolean(PARAMETER_CLASSIFICATION);
		// The optimizer's classification flag comes from the label's type, not from the checkbox.
		// The checkbox only adds the nominal check below and decides whether a class name is read.
		// For example, with the checkbox off and a nominal label, classification is still true
		// while className stays null.
		boolean classification = trainingSet.getAttributes().getLabel().isNominal();

		if (classificationSetting) {
			if (!trainingSet.getAttributes().getLabel().isNominal()) {
				// Error 101 names the label and the unsupported purpose when confidence
				// optimization is requested for a non-nominal label.
				throw new UserError(this, 101, new Object[] { trainingSet.getAttributes().getLabel(),
				"the optimization of a class confidence." });
			}
		}


		Optimizer.Direction direction = null;
		String className = null;
		// This value is passed to the optimizer unchanged for maximize and minimize; only the
		// specific-value branch replaces it with the user's value.
		double valueToReach = 100;

		// determine class name (if label is nominal) for confidence optimization
		if (classificationSetting) {
			className = getParameterAsString(PARAMETER_CLASS_NAME);
		}

		// determine direction for optimization
		int directionSetting = getParameterAsInt(PARAMETER_OPTIMIZATION_DIRECTION);
		if (directionSetting == OPTIMIZATION_DIRECTION_MAXIMIZE){
			direction = Optimizer.Direction.MAXIMIZE;
		} else if (directionSetting == OPTIMIZATION_DIRECTION_MINIMIZE){
			direction = Optimizer.Direction.MINIMIZE;
		} else {
			// Any index other than 0 or 1 ends up here, so the specific-value branch also serves
			// as the fallback.
			direction = Optimizer.Direction.SPECIFIC_VALUE;
			valueToReach = getParameterAsDouble(PARAMETER_SPECIFIC_VALUE);
		}

		// initialize optimizer
		optimizer = new Optimizer(classification, direction, className, valueToReach);
		// Registering before run means each generation calls back into nextGeneration on this
		// operator.
		optimizer.addOptimizationListener(this);
		// This call sets the default; for the no-limit choice the switch below makes no further
		// limit call.
		optimizer.setNoLimit();

		// set optimization technique parameters
		updateProgress = false;
		int limitType = getParameterAsInt(PARAMETER_LIMIT_TYPE);
		switch(limitType){
		case LIMIT_TYPE_TIME_LIMIT:
			optimizer.setTimeLimit(getParameterAsInt(PARAMETER_TIME_LIMIT));
			break;
		case LIMIT_TYPE_GENERATIONS_LIMIT:
			int maxGenerations = getParameterAsInt(PARAMETER_MAX_GENERATIONS);
			// Progress only gets a total when the generation count is known and positive, while
			// time and no-limit runs leave updateProgress false. For example, 100 generations sets
			// a total of 100, and each callback then reports its generation number as completed.
			if (maxGenerations > 0) {
				updateProgress = true;
				getProgress().setTotal(maxGenerations);
			}
			// Population size is read only in this branch, which matches the dependency condition
			// that ties it to this limit type.
			optimizer.setGenerationsLimit(maxGenerations, getParameterAsInt(PARAMETER_POPULATION_SIZE));
			break;
		default:
			break;
		}


		// check if values should stay around average
		boolean stayAroundAverage = getParameterAsBoolean(PARAMETER_STAY_AROUND_AVERAGE);
		if (stayAroundAverage) {
			double sdAroundAverage = getParameterAsDouble(PARAMETER_STANDARD_DEVIATIONS_AROUND_AVERAGE);
			optimizer.setStandardDeviationGlobalConstraint(sdAroundAverage);
		} else {
			// -1 is passed when the option is off; the parameter's lower bound is 0, so a value
			// entered by the user is never negative.
			optimizer.setStandardDeviationGlobalConstraint(-1);
		}

		// check if values should stay above a defined minimum
		boolean stayAboveDefinedMinimum = getParameterAsBoolean(PARAMETER_STAY_ABOVE_VALUE);
		if (stayAboveDefinedMinimum) {
			optimizer.setMinimumValueGlobalConstraint(getParameterAsDouble(PARAMETER_MINIMUM_VALUE));
		} else {
			// NaN is passed when no fixed minimum is wanted, and the maximum below follows the
			// same pattern.
			optimizer.setMinimumValueGlobalConstraint(Double.NaN);
		}

		// check if values should stay below a defined maximum
		boolean stayBelowDefinedMaximum = getParameterAsBoolean(PARAMETER_STAY_BELOW_VALUE);
		if (stayBelowDefinedMaximum) {
			optimizer.setMaximumValueGlobalConstraint(getParameterAsDouble(PARAMETER_MAXIMUM_VALUE));
		} else {
			optimizer.setMaximumValueGlobalConstraint(Double.NaN);
		}

		// check if values should stay above the global minimum of the corresponding attribute
		optimizer.setStayAboveAttributeMinGlobalConstraint(getParameterAsBoolean(PARAMETER_STAY_ABOVE_GLOBAL_MINIMUM));

		// check if values should stay below the global maximum of the corresponding attribute
		optimizer.setStayBelowAttributeMaxGlobalConstraint(getParameterAsBoolean(PARAMETER_STAY_BELOW_GLOBAL_MAXIMUM));

		// check if some attributes should stay constant
		List<String[]> constantValues = getParameterList(PARAMETER_CONSTANT_ATTRIBUTE_VALUES);
		// Each list row holds a name and a value. An unknown name fails with error 164, and a
		// nominal attribute takes the value string unchanged. A numerical attribute's value must
		// parse as a double, so "3.5" becomes 3.5 while "abc" fails with error 946. Any other
		// value type fails with error 120, which names the type.
		for (String[] nameAndValue : constantValues) {
			// get the constant value
			String attributeName = nameAndValue[0];

			//check if attribute really exists
			Attribute constantAttribute = trainingSet.getAttributes().get(attributeName);
			if (constantAttribute == null) {
				throw new UserError(this, 164, new Object[] { attributeName });
			}

			// nominal values
			if (constantAttribute.isNominal()) {
				optimizer.addNominalConstantConstraint(attributeName, nameAndValue[1]);

				// numerical values
			} else if (constantAttribute.isNumerical()) {
				//check if value is indeed numeric
				try {
					double constantValue = Double.parseDouble(nameAndValue[1]);
					optimizer.addNumericalConstantConstraint(attributeName, constantValue);
				} catch (NumberFormatException e) {
					throw new UserError(this, 946, new Object[] { nameAndValue[1] });
				}

				// other types for which no constant value can be chosen
			} else {
				throw new UserError(this, 120,
						new Object[] { Ontology.VALUE_TYPE_NAMES[constantAttribute.getValueType()], "nominal or numerical" });
			}
		}

		// get random generator
		RandomGenerator rng = null;
		// With a local seed, a generator created from that seed is used; otherwise the global
		// generator shared with the rest of the process is used.
		if (getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED)) {
			int localRandomSeed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);
			rng = RandomGenerator.getRandomGenerator(true, localRandomSeed);
		} else {
			rng = RandomGenerator.getGlobalRandomGenerator();
		}
		
		// start optimization
		PreparationStatistics statistics = new PreparationStatistics(trainingSet);
		ExampleSet predictionSet = ModelSimulatorRenderer.createPredictionData(statistics);
		Individual best = optimizer.run(model, statistics, predictionSet, rng);
		
		//build output data sets by applying the model to the optimized example set of the best individual
		ExampleSet bestInput = best.getExampleSet();
		// Applying the model to the best individual's example set adds the model's predictions, so
		// the delivered data carries both the chosen inputs and the outcome the model gives for
		// them.
		bestInput = model.apply(bestInput);
		
		// deliver optimized example set
		dataOutputPort.deliver(bestInput);

	}


	/**
	 * Called by the optimizer once per generation. A ProcessStoppedException from the progress
	 * update is ignored because the stop check that follows handles it. This method declares no
	 * checked exceptions, so a stop request becomes a call to shouldStop instead of an exception.
	 */
	@Override
	public void nextGeneration(Individual best, int generation) {
		if (updateProgress) {
			try {
				getProgress().setCompleted(generation);
			} catch (ProcessStoppedException e) {
				// ignore
			}
		}

		try {
			checkForStop();
		} catch (ProcessStoppedException e) {
			optimizer.shouldStop();
		}
	}


	/**
	 * Completes the progress display only when doWork gave it a total, mirroring the guard in
	 * nextGeneration.
	 */
	@Override
	public void optimizationFinished(Individual best) {
		if (updateProgress) {
			getProgress().complete();
		}
	}


	/**
	 * Builds on the base operator's parameters and ties dependent parameters to the setting that
	 * controls them. The class name depends on classification, and the value to reach depends on
	 * the third direction. The fixed minimum and maximum depend on their checkboxes, and the time
	 * limit, population size and generation count depend on the matching limit type.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_CLASSIFICATION,
				"Indicates if the model is a classification model or a regression model.", true, false));

		ParameterType type = new ParameterTypeString(PARAMETER_CLASS_NAME,
				"The class for which the confidence should be optimized.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CLASSIFICATION, true, true));
		types.add(type);

		types.add(new ParameterTypeCategory(PARAMETER_OPTIMIZATION_DIRECTION,
				"The direction into which the confidence of the selected class should be optimized.", OPTIMIZATION_DIRECTIONS, 0, false));
		
		type = new ParameterTypeDouble(PARAMETER_SPECIFIC_VALUE,
				"Specifies a specific class confidence or regression value which should be reached.", Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, 0.0, false);
		// The literal 2 is the index of the specific-value entry in OPTIMIZATION_DIRECTIONS, the
		// same value as OPTIMIZATION_DIRECTION_SPECIFIC_VALUE.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_OPTIMIZATION_DIRECTION, OPTIMIZATION_DIRECTIONS, true, new int[] { 2 } ));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_STAY_AROUND_AVERAGE,
				"Indicates if numerical values should stay in a specified range around the average value which helps to prevent extremes.", true,
				false));

		// The range starts at 0 and defaults to 2, and doWork reads this value only when the
		// stay-around-average option is on.
		type = new ParameterTypeDouble(
				PARAMETER_STANDARD_DEVIATIONS_AROUND_AVERAGE,
				"Defines the number of standard deviations the values can move away from the numerical average.", 0, Double.POSITIVE_INFINITY, 2, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_STAY_AROUND_AVERAGE, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_STAY_ABOVE_GLOBAL_MINIMUM,
				"Indicates if numerical values should stay above the minimum value of the corresponding attribute.", true, false));

		types.add(new ParameterTypeBoolean(PARAMETER_STAY_BELOW_GLOBAL_MAXIMUM,
				"Indicates if numerical values should stay below the maximum value of the corresponding attribute.", true, false));

		types.add(new ParameterTypeBoolean(PARAMETER_STAY_ABOVE_VALUE,
				"Indicates if numerical values should stay above a specified value.", false, true));

		type = new ParameterTypeDouble(PARAMETER_MINIMUM_VALUE,
				"Attribute values during optimization should stay above this value.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_STAY_ABOVE_VALUE, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_STAY_BELOW_VALUE,
				"Indicates if numerical values should stay below a specified value.", false, true));

		type = new ParameterTypeDouble(PARAMETER_MAXIMUM_VALUE,
				"Attribute values during optimization should stay below this value.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_STAY_BELOW_VALUE, false, true));
		types.add(type);

		// Each entry becomes a two-element row, name first and value second, which doWork reads as
		// nameAndValue[0] and nameAndValue[1].
		types.add(new ParameterTypeList(PARAMETER_CONSTANT_ATTRIBUTE_VALUES,
				"A list of attributes which should be kept at constant values.",
				new ParameterTypeString(PARAMETER_CONSTANT_ATTRIBUTE_NAME,
						"The name of the attribute which should be kept constant.", false, false),
						new ParameterTypeString(PARAMETER_CONSTANT_ATTRIBUTE_VALUE,
								"The value of the attribute which should be kept constant.", false, false), true));

		types.add(new ParameterTypeCategory(
				PARAMETER_LIMIT_TYPE,
				"Defines when the optimization ends (no limit: heuristics to detect optimum; time limit: stops after specified time; generations: stops after the specified number of generations is reached).",
				LIMIT_TYPES, 0, true));
		// The time limit in seconds is at least 1, defaults to 60 and is passed to the optimizer
		// unchanged.
		type = new ParameterTypeInt(PARAMETER_TIME_LIMIT,
				"The maximum number of seconds this optimization is running.", 1, Integer.MAX_VALUE, 60, true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LIMIT_TYPE, LIMIT_TYPES, false, new int[] {LIMIT_TYPE_TIME_LIMIT}));
		types.add(type);

		// Population size starts at 2 and defaults to 20, and both it and the generation count
		// below are read only for the generations limit type.
		type = new ParameterTypeInt(PARAMETER_POPULATION_SIZE,
				"The number of individuals in the population of the evolutionary optimization algorithm.", 2, Integer.MAX_VALUE, 20, true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LIMIT_TYPE, LIMIT_TYPES, false, new int[] {LIMIT_TYPE_GENERATIONS_LIMIT}));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_MAX_GENERATIONS,
				"The maximum number of generations for the evolutionary optimization algorithm.", 1, Integer.MAX_VALUE, 100, true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LIMIT_TYPE, LIMIT_TYPES, false, new int[] {LIMIT_TYPE_GENERATIONS_LIMIT}));
		types.add(type);

		// Adds the random seed parameters that doWork reads when choosing between a local and the
		// global generator.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
}
