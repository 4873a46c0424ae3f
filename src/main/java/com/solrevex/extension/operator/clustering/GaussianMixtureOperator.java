/*
 * Operator that fits a multivariate Gaussian mixture model to an example set. It outputs the
 * model, the scored example set, the untouched input and a performance vector holding the model's
 * BIC. At design time, a transformer rule builds GaussianMixtureModelMetaData from the current
 * parameters so that downstream operators see the added cluster, confidence and score attributes.
 * At run time, doWork materializes the data and checks capabilities. It then fits and applies the
 * model between the Smile reproducibility setup and the thread cleanup.
 */
package com.solrevex.extension.operator.clustering;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.CapabilityCheck;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.Tools;

import java.util.List;

public class GaussianMixtureOperator extends Operator implements CapabilityProvider {
	
	public static final String PARAMETER_USE_BIC_OPTIMIZATION = "use_bic_optimization";
	public static final String PARAMETER_COMPONENTS = "number_of_components";
	public static final String PARAMETER_NORMALIZE = "normalize_data";
	public static final String PARAMETER_USE_DIAGONAL = "use_diagonal";
	public static final String PARAMETER_ADD_SCORE = "add_outlier_score";
	public static final String PARAMETER_ADD_INDIVIDUAL_SCORES = "add_individual_outlier_scores";
	public static final String PARAMETER_SCORE_CALCULATION = "score_calculation";
	public static final String[] PARAMETER_AVAILABLE_SCORING_METHODS = { "inverted_likelihood","likelihood","negative_log_likelihood" };
	
	
	/**
	 * The exa input feeds every output. ori passes the input on unchanged, exa carries the input
	 * with model results added, and performance carries the BIC.
	 */
	InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
	OutputPort exaOutput = getOutputPorts().createPort("exa");
	OutputPort modOutput = getOutputPorts().createPort("mod");
	OutputPort oriPort = getOutputPorts().createPort("ori");
	OutputPort perfOutput = getOutputPorts().createPort("performance");
	

	public GaussianMixtureOperator(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(exaInput, oriPort);
		getTransformer().addGenerationRule(perfOutput, PerformanceVector.class);
		// Metadata is produced only when the input is connected. In that case the model and result
		// metadata come from the same gmmd object.
		getTransformer().addRule(() -> {
            if (exaInput.isConnected()) {
            	GaussianMixtureModelMetaData gmmd = new GaussianMixtureModelMetaData(MultivariateGaussianMixtureModel.class, (ExampleSetMetaData) exaInput.getMetaData());
               
                try {
                	// Under BIC optimization the final component count is not known in advance, so
                	// the count stays 0 and the metadata uses "?" placeholders.
                	if(!getParameterAsBoolean(PARAMETER_USE_BIC_OPTIMIZATION)) {
                		gmmd.setNumberOfClusters(getParameterAsInt(PARAMETER_COMPONENTS));
                	}
					gmmd.setAddScore(getParameterAsBoolean(PARAMETER_ADD_SCORE));
					gmmd.setAddIndividualScores(getParameterAsBoolean(PARAMETER_ADD_INDIVIDUAL_SCORES));	
				} catch (UndefinedParameterError undefinedParameterError) {
					// If a parameter is undefined, the error is printed and the metadata is still
					// delivered with whatever was set up to that point.
					undefinedParameterError.printStackTrace();				} 
                modOutput.deliverMD(gmmd);
                exaOutput.deliverMD(gmmd.applyEffects((ExampleSetMetaData) exaInput.getMetaData(), exaInput));
            }
        });
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet inputSet = exaInput.getData(ExampleSet.class);

		// The original is delivered before materialization, so ori gets the input set as it
		// arrived.
		oriPort.deliver(inputSet);

		inputSet = MaterializeDataInMemory.materializeExampleSet(inputSet);

		// The warn flag comes from the global capability setting and defaults to true when that
		// setting is absent.
		CapabilityCheck check = new CapabilityCheck(this,
				Tools.booleanValue(ParameterService.getParameterValue("solrevex.general.capabilities.warn"), true));
		check.checkLearnerCapabilities(this, inputSet);

		// Reproducibility is set up before the model is built. The finally block clears the Smile
		// threads even if fitting or applying fails.
		SmileHelper.handleReproducible(this);
		try {

		MultivariateGaussianMixtureModel gmm = new MultivariateGaussianMixtureModel(inputSet,
				getParameterAsInt(PARAMETER_COMPONENTS), getParameterAsBoolean(PARAMETER_USE_DIAGONAL),
				getParameterAsBoolean(PARAMETER_USE_BIC_OPTIMIZATION), getParameterAsBoolean(PARAMETER_ADD_SCORE), 
				getParameterAsBoolean(PARAMETER_ADD_INDIVIDUAL_SCORES), getParameterAsString(PARAMETER_SCORE_CALCULATION), 
				getParameterAsBoolean(PARAMETER_NORMALIZE));

		gmm.fit(inputSet);

		EstimatedPerformance performance = new EstimatedPerformance("BIC", gmm.getBIC(), 1, true);
		PerformanceVector performanceVector = new PerformanceVector();
		performanceVector.addCriterion(performance);

		modOutput.deliver(gmm);
		// The scored set is produced by applying the fitted model to the same materialized data it
		// was trained on.
		exaOutput.deliver(gmm.apply(inputSet));
		perfOutput.deliver(performanceVector);
		} finally {
			SmileHelper.clearSmileThreads();
		}
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_USE_BIC_OPTIMIZATION,
				"Optimize components on BIC.", true, false));
		
		// The component count ranges from 2 upward, defaults to 5, and is shown only while BIC
		// optimization is off, matching the metadata rule above.
		ParameterType type = new ParameterTypeInt(PARAMETER_COMPONENTS,
				"Number of components.", 2, Integer.MAX_VALUE, 5, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION,
				false, false));
		types.add(type);
		
		types.add(new ParameterTypeBoolean(PARAMETER_NORMALIZE,
				"if set to true, data is normalized to [0,1]", true, false));
		
		// Like the component count, use_diagonal is shown only when BIC optimization is off.
		type = new ParameterTypeBoolean(PARAMETER_USE_DIAGONAL,
				"Use diagonal.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION,
				false, false));
		types.add(type);
		
		ParameterTypeBoolean addScore = new ParameterTypeBoolean(PARAMETER_ADD_SCORE, "add an outlier score", true);
		ParameterTypeBoolean addDetailed = new ParameterTypeBoolean(PARAMETER_ADD_INDIVIDUAL_SCORES, "add an outlier score for each component", false);
		addDetailed.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ADD_SCORE, true, true));
		
		// Default index 2 selects "negative_log_likelihood" from
		// PARAMETER_AVAILABLE_SCORING_METHODS.
		ParameterType scoreCalculation = new ParameterTypeCategory(PARAMETER_SCORE_CALCULATION,
				"Defines what method to use to calculate the anomaly score", PARAMETER_AVAILABLE_SCORING_METHODS, 2, false);
		scoreCalculation.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ADD_SCORE, true, true));
				
		// The add order places score_calculation before the individual-score switch in the
		// parameter list; both appear only when add_outlier_score is true.
		types.add(addScore);
		types.add(scoreCalculation);
		types.add(addDetailed);
		
		types.addAll(SmileHelper.getReproducibleParameter(this));

		return types;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only numerical attributes are accepted, but any label kind, or no label at all, is
		// allowed. Every other capability, such as nominal attributes, reports false and is
		// flagged by the capability check in doWork.
		switch (capability) {
		case NUMERICAL_ATTRIBUTES:
			return true;
		case POLYNOMINAL_LABEL:
			return true;
		case BINOMINAL_LABEL:
			return true;
		case ONE_CLASS_LABEL:
			return true;
		case NO_LABEL:
			return true;
		default:
			return false;
		}
	}
}
