/*
 * Operator that takes an example set and passes it unchanged to "ori". It fits a
 * MultivariateGaussianMixtureModel on it, delivers the model on "mod", and delivers the scored
 * example set on "exa". Transformation rules registered in the constructor predict the same
 * outputs before execution: input metadata for "ori", input plus a score attribute for "exa", and
 * model metadata for "mod". Parameters choose between a BIC-driven component count and a fixed
 * count with an optional diagonal covariance.
 */
package com.solrevex.extension.operator.anomaly;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.CapabilityCheck;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.Tools;

import java.util.List;

/**
 * Gaussian Mixture Model.
 *
 */
public class GaussianMixtureOperator extends Operator implements CapabilityProvider {

	public static final String PARAMETER_USE_BIC_OPTIMIZATION = "use_bic_optimization";
	public static final String PARAMETER_COMPONENTS = "number_of_components";
	public static final String PARAMETER_USE_DIAGONAL = "use_diagonal";

	/**
	 * Ports are field initializers, so they exist before the constructor body registers the
	 * transformation rules that reference them.
	 */
	InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
	OutputPort exaOutput = getOutputPorts().createPort("exa");
	OutputPort modOutput = getOutputPorts().createPort("mod");
	OutputPort oriPort = getOutputPorts().createPort("ori");

	public GaussianMixtureOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exaInput, oriPort);
		// SetRelation.EQUAL keeps the example count unchanged. Only the score attribute is added,
		// matching what the model's apply writes.
		getTransformer().addRule(new ExampleSetPassThroughRule(exaInput, exaOutput, SetRelation.EQUAL) {

			@Override
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
				AttributeMetaData scoreAttributeMetaData = new AttributeMetaData(AnomalyPredictionModel.ATTRIBUTE_NAME,
						Ontology.REAL, AnomalyPredictionModel.ATTRIBUTE_ROLE);
				metaData.addAttribute(scoreAttributeMetaData);
				return metaData;
			}

		});
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				// Model metadata is produced only when input is connected, because it is built
				// from the input port's example set metadata.
				if (exaInput.isConnected()) {
					modOutput.deliverMD(new AnomalyPredictionModelMetaData(MultivariateGaussianMixtureModel.class,
							(ExampleSetMetaData) exaInput.getMetaData()));
				}
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet inputSet = exaInput.getData(ExampleSet.class);
		// check capabilities against the input example set
		CapabilityCheck check = new CapabilityCheck(this,
				Tools.booleanValue(ParameterService.getParameterValue("solrevex.general.capabilities.warn"), true));
		// Capabilities are checked against supportsCapability before any fitting. The general warn
		// setting, with true as the default, is passed to the check.
		check.checkLearnerCapabilities(this, inputSet);

		// setup threads for smile
		SmileHelper.handleSmileThreads(this, false);
		// The finally block runs clearSmileThreads even when fitting or applying throws, pairing
		// it with the handleSmileThreads call above.
		try {
		oriPort.deliver(inputSet);

		// create model and fit it
		MultivariateGaussianMixtureModel gmm = new MultivariateGaussianMixtureModel(inputSet);
		// In the BIC branch the model only stores the training data. The component count is left
		// to the mixture constructor that apply calls.
		if (getParameterAsBoolean(PARAMETER_USE_BIC_OPTIMIZATION)) {
			gmm.fit(inputSet);
		} else {
			// The fixed branch records k and the diagonal flag on the model before storing the
			// data, so apply builds the mixture with those settings.
			gmm.fit(inputSet, getParameterAsInt(PARAMETER_COMPONENTS), getParameterAsBoolean(PARAMETER_USE_DIAGONAL));
		}

		// deliver fitted model and apply
		modOutput.deliver(gmm);
		// apply scores each example with the mixture's density p for that row.
		exaOutput.deliver(gmm.apply(inputSet));
		} finally {
			SmileHelper.clearSmileThreads();
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// BIC optimization is on by default, which hides the two parameters below until it is
		// switched off.
		ParameterType type = new ParameterTypeBoolean(PARAMETER_USE_BIC_OPTIMIZATION, "Optimize components on BIC.",
				true, false);
		types.add(type);
		// The component count ranges from 2 upward with a default of 5. It is shown only while
		// use_bic_optimization is false.
		type = new ParameterTypeInt(PARAMETER_COMPONENTS, "Number of components.", 2, Integer.MAX_VALUE, 5, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION, false,
				false));
		types.add(type);
		// The diagonal flag defaults to true and, like the component count, applies only when BIC
		// optimization is off.
		type = new ParameterTypeBoolean(PARAMETER_USE_DIAGONAL, "Use diagonal.", true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION, false,
				false));
		types.add(type);
		return types;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only numerical attributes are accepted, together with no label or a binominal or
		// polynominal label. Every other capability, such as nominal attributes or missing values,
		// falls to the default branch and is reported as unsupported.
		switch (capability) {
			case NUMERICAL_ATTRIBUTES:
			case NO_LABEL:
			case POLYNOMINAL_LABEL:
			case BINOMINAL_LABEL:
				return true;
			default:
				return false;
		}
	}

}
