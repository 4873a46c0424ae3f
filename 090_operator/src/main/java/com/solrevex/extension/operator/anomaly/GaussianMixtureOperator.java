/*
 * Fits a multivariate Gaussian mixture to an incoming example set and scores that same set with
 * the fitted model. The constructor registers metadata rules so the process can be checked before
 * it runs: the input passes through unchanged to "ori", the "exa" output gains a real "score"
 * attribute, and "mod" announces an anomaly model built from the input metadata. At run time
 * doWork delivers the original set first, fits with either a fixed component count and covariance
 * shape or the BIC-based overload, then delivers the model and the scored set. Smile thread setup
 * is paired with clearing in a finally block.
 */
package com.solrevex.extension.operator.anomaly;

import com.solrevex.SolreVex;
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

public class GaussianMixtureOperator extends Operator implements CapabilityProvider {

    /**
     * Parameter keys. Component count and diagonal flag are read only when BIC optimization is
     * off, which matches the dependency conditions registered in getParameterTypes.
     */
    public final static String PARAMETER_USE_BIC_OPTIMIZATION = "use_bic_optimization";
    public final static String PARAMETER_COMPONENTS = "number_of_components";
    public final static String PARAMETER_USE_DIAGONAL = "use_diagonal";

    /**
     * Ports are created in field initializers, which run before the constructor body, so the
     * transformation rules below can already refer to them.
     */
    InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
    OutputPort exaOutput = getOutputPorts().createPort("exa");
    OutputPort modOutput = getOutputPorts().createPort("mod");
    OutputPort oriPort = getOutputPorts().createPort("ori");

    public GaussianMixtureOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exaInput, oriPort);
        getTransformer().addRule(new ExampleSetPassThroughRule(exaInput, exaOutput, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                // Declares the real-valued "score" column at design time so downstream operators
                // can see it before the process runs.
                metaData.addAttribute(new AttributeMetaData("score", Ontology.REAL, "score"));
                return metaData;
            }
        });

        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // Model metadata is delivered only while the input is connected. The cast assumes
                // that the connected input carries example set metadata.
                if (exaInput.isConnected()) {
                    modOutput.deliverMD(new AnomalyPredictionModelMetaData(MultivariateGaussianMixtureModel.class, (ExampleSetMetaData) exaInput.getMetaData()));
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet inputSet = (ExampleSet) exaInput.getData(ExampleSet.class);
        // The capability warn flag comes from a global property, with true as the fallback. The
        // check runs before any thread setup or fitting, so an unsupported input fails early.
        CapabilityCheck check = new CapabilityCheck(this, Tools.booleanValue(ParameterService.getParameterValue(SolreVex.PROPERTY_SOLREVEX_GENERAL_CAPABILITIES_WARN), true));
        check.checkLearnerCapabilities(this, inputSet);
        // Configures Smile threading for the fit. The try/finally guarantees clearSmileThreads
        // runs even when fitting or scoring throws.
        SmileHelper.handleSmileThreads(this, false);
        try {
        // The untouched input is delivered before fitting, so it is already on "ori" if the fit
        // later fails.
        oriPort.deliver(inputSet);
        MultivariateGaussianMixtureModel gmm = new MultivariateGaussianMixtureModel(inputSet);
        // With BIC off, the explicit overload gets the user's component count (at least 2 by the
        // parameter range) and the diagonal flag. Otherwise the one-argument overload is used.
        if (!getParameterAsBoolean(PARAMETER_USE_BIC_OPTIMIZATION)) {
            gmm.fit(inputSet,
                    getParameterAsInt(PARAMETER_COMPONENTS),
                    getParameterAsBoolean(PARAMETER_USE_DIAGONAL));
        } else {
            gmm.fit(inputSet);
        }
        modOutput.deliver(gmm);
        // Scores the same set the model was just trained on.
        exaOutput.deliver(gmm.apply(inputSet));
        } finally {
            SmileHelper.clearSmileThreads();
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Defaults to true, so the two parameters below stay hidden until the user turns BIC
        // optimization off.
        types.add(new ParameterTypeBoolean(PARAMETER_USE_BIC_OPTIMIZATION, "Optimize components on BIC.", true, false));

        // Allowed range is 2 to Integer.MAX_VALUE, with a default of 5.
        ParameterType type = new ParameterTypeInt(PARAMETER_COMPONENTS, "Number of components.",
                2, Integer.MAX_VALUE, 5, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION, false, false));
        types.add(type);

        // Defaults to true and is shown only when BIC optimization is off.
        type = new ParameterTypeBoolean(PARAMETER_USE_DIAGONAL, "Use diagonal.", true, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_BIC_OPTIMIZATION, false, false));
        types.add(type);

        return types;
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        // Accepts numerical attributes with any label kind, including no label. Every other
        // capability returns false, for example nominal attributes, so CapabilityCheck rejects
        // inputs that need them.
        switch (capability) {
            case NUMERICAL_ATTRIBUTES:
            case POLYNOMINAL_LABEL:
            case BINOMINAL_LABEL:
            case ONE_CLASS_LABEL:
            case NO_LABEL:
                return true;
            default:
                return false;
        }
    }
}
